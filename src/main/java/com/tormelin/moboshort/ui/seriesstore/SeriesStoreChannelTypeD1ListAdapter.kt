/*
 * Feeds a RecyclerView an endless, looping row of series covers: getItemCount reports
 * Int.MAX_VALUE and getItem maps any position back into items with a modulo. setData replaces the
 * whole list and calls notifyDataSetChanged, and clicks on a cover go to the single listener
 * registered with setOnItemClickListener. Each bind stores both the item and the holder as view
 * tags, so other code can reach them from the view.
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

class SeriesStoreChannelTypeD1ListAdapter :
    RecyclerView.Adapter<SeriesStoreChannelTypeD1ListAdapter.SeriesStoreChannelTypeD1ViewHolder>() {

    /**
     * Nullable; clicks are ignored while no listener is set.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(adapter: SeriesStoreChannelTypeD1ListAdapter, view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.onItemClickListener = listener
    }

    var items: ArrayList<SeriesStoreChannelItemContent> = ArrayList()

    /**
     * A null list becomes an empty one, and every row is redrawn because no diff is computed.
     */
    fun setData(newData: ArrayList<SeriesStoreChannelItemContent>?) {
        this.items = newData ?: ArrayList()
        notifyDataSetChanged()
    }

    inner class SeriesStoreChannelTypeD1ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val coverRootView: View = itemView.findViewById<View>(R.id.coverRootView)
        val coverView = itemView.findViewById<ImageView>(R.id.coverView)
        val discountView = itemView.findViewById<TextView>(R.id.discountView)
        val playBtn: ImageView = itemView.findViewById<ImageView>(R.id.playBtn)

        init {
            // Registered once per holder and reads the position at click time, so the listener
            // gets the raw looping position, not an index into items; map it with getItem or
            // modulo getDataSize.
            coverRootView.setOnClickListener {
                onItemClickListener?.onItemClick(
                    this@SeriesStoreChannelTypeD1ListAdapter, it, this.adapterPosition
                )
            }
        }

        fun bind(item: SeriesStoreChannelItemContent) {
            itemView.setTag(R.id.view_tag_series_store_channel_item, item)
            // Storing the holder lets code that has only the item view reach its fields, such as
            // playBtn.
            itemView.setTag(R.id.view_tag_series_store_channel_type_d1_view_holder, this)
            coverView.loadImage(item.seriesEntity.coverUrl)
            if (item.seriesEntity.discountText.isNullOrBlank()) {
                discountView.setInvisible()
            } else {
                discountView.text = item.seriesEntity.discountText
                discountView.makeVisible()
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): SeriesStoreChannelTypeD1ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.series_store_channel_type_d1_list_item, parent, false)
        return SeriesStoreChannelTypeD1ViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesStoreChannelTypeD1ViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * The count stays fixed whatever the data size, including when items is empty.
     */
    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    fun getDataSize(): Int {
        return items.size
    }

    fun getItem(
        position: Int
    ): SeriesStoreChannelItemContent? {
        return try {
            // Example: with 5 items, position 12 maps to items[2]. With no items the modulo
            // divides by zero; the exception is caught and null returned, so onBindViewHolder
            // binds nothing.
            items[position % getDataSize()]
        } catch (e: Exception) {
            null
        }
    }
}
