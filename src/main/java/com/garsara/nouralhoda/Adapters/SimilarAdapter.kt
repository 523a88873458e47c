/*
 * Shows SimilarClass items as rows in a RecyclerView with an image loaded by URL, a title and a
 * background that changes with focus; taps go to the caller as positions in array.
 */
package com.garsara.nouralhoda.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.DataClasses.SimilarClass
import com.garsara.nouralhoda.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * select is called with the position of the tapped row within array.
 */
class SimilarAdapter(
    val array: ArrayList<SimilarClass>,
    val select: (Int) -> Unit,
) : RecyclerView.Adapter<SimilarAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimilarAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_similar, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: SimilarAdapter.ViewHolder, position: Int) {

        val sc = this.array[position]

        // Called on each bind, replacing the focus listener a recycled row carried.
        setFocus(holder.relativeLayout)

        // Picasso fetches and sets the image asynchronously; rows whose imageURL is empty make no
        // request.
        if (sc.imageURL.isNotEmpty()) {
            Picasso.get().load(sc.imageURL).into(holder.imageView)
        }

        holder.titleTextView.text = sc.title

        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    /**
     * Uses the generic view_drawable pair: the focused variant while the row has focus, the plain
     * one otherwise.
     */
    fun setFocus(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            when (hasFocus) {
                true -> {
                    view.setBackgroundResource(R.drawable.view_drawable_focused)
                }
                else -> {
                    view.setBackgroundResource(R.drawable.view_drawable)
                }
            }
        }
    }

    /**
     * Views are looked up once at creation, so each bind only updates them.
     */
    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val relativeLayout : RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView : ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView : TextView = itemView.findViewById(R.id.id_title_text_view)

    }

}
