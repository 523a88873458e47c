/*
 * Shows a list of plain strings as single-title rows in a RecyclerView, with no click or focus
 * handling; each string is shown unchanged.
 */
package com.garsara.nouralhoda.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.R

import java.util.ArrayList

class NotificationsAdapter(val array: ArrayList<String>, val context: Context) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>(){

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_notification, parent, false), viewType)
    }

    /**
     * Rows are reused, so the text is overwritten on every bind; an empty string shows a blank
     * row.
     */
    override fun onBindViewHolder(holder: NotificationsAdapter.ViewHolder, position: Int) {

        val s = this.array[position]

        holder.titleTextView.text = s
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        /**
         * Found once when the row is inflated.
         */
        val titleTextView : TextView = itemView.findViewById(R.id.id_title_text_view)

    }

}
