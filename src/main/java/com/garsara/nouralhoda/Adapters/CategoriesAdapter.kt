/*
 * Shows CategoryClass items as rows in a RecyclerView, each a title whose background and text
 * colour depend on the item's isSelected flag and on whether the row has focus. Tapping a row
 * passes its position to select; nothing here changes isSelected, so the caller must update the
 * list and rebind for a new selection to appear.
 */
package com.garsara.nouralhoda.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.DataClasses.CategoryClass
import com.garsara.nouralhoda.R

import java.util.ArrayList

/**
 * select receives the adapter position of the tapped row; context is used only to resolve text
 * colours.
 */
class CategoriesAdapter(
    val array: ArrayList<CategoryClass>,
    val context: Context,
    val select: (Int) -> Unit,
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>(){

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_category, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: CategoriesAdapter.ViewHolder, position: Int) {

        val cc = this.array[position]
        // Runs on every bind, so a recycled row's old focus listener is replaced by one that uses
        // this item's isSelected.
        setFocus(holder.relativeLayout, cc.isSelected)

        holder.titleTextView.text = cc.title

        // Selected rows get the selected drawable with white text, others the plain drawable with
        // primary-colour text; both branches set both values because holders are reused across
        // items.
        when (cc.isSelected) {
            true -> {
                holder.relativeLayout.setBackgroundResource(R.drawable.view_drawable_selected)
                holder.titleTextView.setTextColor(context.getColor(R.color.white))
            }
            else -> {
                holder.relativeLayout.setBackgroundResource(R.drawable.view_drawable_layout)
                holder.titleTextView.setTextColor(context.getColor(R.color.color_primary))
            }
        }

        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    /**
     * Picks one of four drawables from focus and the isSelected value captured when the listener
     * is set, e.g. focused and unselected gives layout_focused; losing focus restores the drawable
     * onBindViewHolder chose.
     */
    fun setFocus(view: View, isSelected: Boolean) {
        view.setOnFocusChangeListener { v, hasFocus ->
            when (hasFocus) {
                true -> {
                    when (isSelected) {
                        true -> {
                            view.setBackgroundResource(R.drawable.view_drawable_selected_focused)
                        }
                        else -> {
                            view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                        }
                    }
                }
                else -> {
                    when (isSelected) {
                        true -> {
                            view.setBackgroundResource(R.drawable.view_drawable_selected)
                        }
                        else -> {
                            view.setBackgroundResource(R.drawable.view_drawable_layout)
                        }
                    }
                }
            }
        }
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val relativeLayout : RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val titleTextView : TextView = itemView.findViewById(R.id.id_title_text_view)

    }

}
