/*
 * Shows QuranClass items as title-only rows in a RecyclerView whose background switches between
 * the plain and focused quran drawables with focus, and forwards row taps to the caller as a
 * position in array.
 */
package com.garsara.nouralhoda.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.DataClasses.QuranClass
import com.garsara.nouralhoda.R

import java.util.ArrayList

/**
 * select receives the bound position, which indexes the same array the rows were built from.
 */
class QuranAdapter(
    val array: ArrayList<QuranClass>,
    val select: (Int) -> Unit,
) : RecyclerView.Adapter<QuranAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuranAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_quran, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: QuranAdapter.ViewHolder, position: Int) {

        val qc = this.array[position]

        // Reset on every bind because a recycled row keeps the listener from its earlier item.
        setFocus(holder.relativeLayout)

        holder.titleTextView.text = qc.title

        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    /**
     * Uses the quran-specific drawables and, unlike CategoriesAdapter, has no selected state to
     * take into account.
     */
    fun setFocus(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            when (hasFocus) {
                true -> {
                    view.setBackgroundResource(R.drawable.view_drawable_quran_focused)
                }
                else -> {
                    view.setBackgroundResource(R.drawable.view_drawable_quran)
                }
            }
        }
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val relativeLayout : RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val titleTextView : TextView = itemView.findViewById(R.id.id_title_text_view)

    }

}
