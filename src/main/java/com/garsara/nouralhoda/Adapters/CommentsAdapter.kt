/*
 * Shows CommentClass items as read-only rows in a RecyclerView, each with a name followed by a
 * colon and then the comment text; rows have no click or focus handling.
 */
package com.garsara.nouralhoda.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.DataClasses.CommentClass
import com.garsara.nouralhoda.R

import java.util.ArrayList

class CommentsAdapter(val array: ArrayList<CommentClass>) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>(){

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentsAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_comment, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: CommentsAdapter.ViewHolder, position: Int) {

        val cc = this.array[position]

        // The colon is appended here, so name should hold the bare name, e.g. "abc" displays as
        // "abc:".
        holder.nameTextView.text = cc.name + ":"
        holder.commentTextView.text = cc.comment
    }

    /**
     * Both TextViews are looked up once per inflated row, so binding only has to set their text.
     */
    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val nameTextView : TextView = itemView.findViewById(R.id.id_name_text_view)
        val commentTextView : TextView = itemView.findViewById(R.id.id_comment_text_view)

    }

}
