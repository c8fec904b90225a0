/*
 * Shows cover-and-discount items in a list that appears endless. getItemCount reports
 * Int.MAX_VALUE whenever data exists, and getItem maps every position back onto the real list by
 * remainder. setData replaces the list and refreshes everything. A click on a cover passes the raw
 * adapter position to the listener, which should resolve it through getItem rather than indexing
 * items directly. Each bound row carries its item and its holder as view tags.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent

class SeriesStoreChannelTypeH6ListAdapter :
    RecyclerView.Adapter<SeriesStoreChannelTypeH6ListAdapter.SeriesStoreChannelTypeH6ViewHolder>() {

    /**
     * The listener is read at click time, so setting it after holders exist still affects their
     * clicks.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Assigning items directly, instead of calling setData, does not notify the RecyclerView of
     * the change.
     */
    var items = ArrayList<SeriesStoreChannelItemContent>()

    /**
     * This is recomputed on each access, so it follows any reassignment of items.
     */
    private val dataSize
        get() = items.size

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Null input becomes an empty list. No positions are then reported.
     */
    fun setData(newData: ArrayList<SeriesStoreChannelItemContent>?) {
        // The given list is stored as is. If the caller later changes it, the shown data changes
        // without any notification.
        items = newData ?: ArrayList()
        notifyDataSetChanged()
    }

    // Reports an effectively endless list when there is data; positions wrap around the real data.
    override fun getItemCount(): Int {
        return if (dataSize == 0) 0 else Int.MAX_VALUE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SeriesStoreChannelTypeH6ViewHolder {
        return SeriesStoreChannelTypeH6ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.series_store_channel_type_h6_list_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SeriesStoreChannelTypeH6ViewHolder, position: Int) {
        // A position that cannot be resolved leaves the holder unbound.
        val item = getItem(position) ?: return
        holder.bind(item)
    }

    fun getItem(position: Int): SeriesStoreChannelItemContent? {
        try {
            // With 3 items, position 7 gives 7 % 3 = 1, which is items[1]. With no items, % 0
            // throws ArithmeticException, and the catch turns that into null.
            return items[position % dataSize]
        } catch (e: Exception) {
            return null
        }
    }

    inner class SeriesStoreChannelTypeH6ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val coverRootView: View = itemView.findViewById(R.id.coverRootView)
        val coverView: ImageView = itemView.findViewById(R.id.coverView)
        val discountView: TextView = itemView.findViewById(R.id.discountView)

        init {
            coverRootView.setOnClickListener {
                // adapterPosition is the raw position, which can be far beyond items.size. It can
                // also be -1 when the holder is not bound; getItem(-1) then gives -1 % 3 = -1, the
                // index throws, and null is returned.
                listener?.onItemClick(this@SeriesStoreChannelTypeH6ListAdapter, it, adapterPosition)
            }
        }

        fun bind(item: SeriesStoreChannelItemContent) {
            itemView.setTag(R.id.view_tag_series_store_channel_item, item)
            // Stores the holder on the row so code that has only the view can reach its bound
            // holder.
            itemView.setTag(R.id.view_tag_series_store_channel_type_h6_view_holder, this)
            coverView.loadImage(item.seriesEntity.coverUrl)
            if (item.seriesEntity.discountText.isNullOrBlank()) {
                discountView.setInvisible()
            } else {
                discountView.text = item.seriesEntity.discountText
                discountView.makeVisible()
            }
        }
    }

    /**
     * Receives this adapter, the clicked cover view and the unwrapped adapter position.
     */
    interface OnItemClickListener {
        fun onItemClick(adapter: SeriesStoreChannelTypeH6ListAdapter, view: View, position: Int)
    }
}
