/*
 * Shows a list of image URL strings as icons, one item per string, loading each into the item's
 * ImageView through loadImage. Assigning a new list redraws every item.
 */
package com.tormelin.moboshort.ui.play.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage

class SeriesLevelAdapter : RecyclerView.Adapter<SeriesLevelAdapter.ViewHolder>() {

    /**
     * Only assigning a new list calls notifyDataSetChanged; adding to or removing from the current
     * list in place does not refresh the view.
     */
    var items: ArrayList<String> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.series_level_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getOrNull returns null for a position past the end of the list, and the holder then
        // keeps whatever image it showed before.
        val item = items.getOrNull(position) ?: return
        holder.loadIcon(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iconView)

        fun loadIcon(data: String) {
            iconView.loadImage(data)
        }
    }
}
