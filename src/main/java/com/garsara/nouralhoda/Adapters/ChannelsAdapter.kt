/*
 * Shows ChannelClass items as rows in a RecyclerView with an image loaded from a URL, a title and
 * a background that changes with focus, and reports taps to the caller by position.
 */
package com.garsara.nouralhoda.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsara.nouralhoda.DataClasses.ChannelClass
import com.garsara.nouralhoda.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * select is called with the tapped row's adapter position; the caller maps it back into array.
 */
class ChannelsAdapter(
    val array: ArrayList<ChannelClass>,
    val select: (Int) -> Unit,
) : RecyclerView.Adapter<ChannelsAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelsAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_layout_channel, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: ChannelsAdapter.ViewHolder, position: Int) {

        val cc = this.array[position]
        // Replaces any focus listener left from a previous bind, since ViewHolders are recycled.
        setFocus(holder.relativeLayout)

        // Picasso loads the image asynchronously into the ImageView; an empty imageURL skips the
        // request entirely.
        if (cc.imageURL.isNotEmpty()) {
            Picasso.get().load(cc.imageURL).into(holder.imageView)
        }

        holder.titleTextView.text = cc.title

        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    /**
     * Toggles between the focused and plain layout drawables as the row gains or loses focus, so
     * focus navigation shows which row is current.
     */
    fun setFocus(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            when (hasFocus) {
                true -> {
                    view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                }
                else -> {
                    view.setBackgroundResource(R.drawable.view_drawable_layout)
                }
            }
        }
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val relativeLayout : RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView : ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView : TextView = itemView.findViewById(R.id.id_title_text_view)

    }

}
