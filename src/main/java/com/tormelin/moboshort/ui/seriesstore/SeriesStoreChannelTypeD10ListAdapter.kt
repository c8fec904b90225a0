/*
 * Shows each entry of contentData as one item holding its own horizontal grid, backed by a nested
 * SeriesStoreChannelTypeD10ListItemListAdapter. updateData sets the grid row count, the titles and
 * the content together, then rebinds every item. titleData and contentData line up by index: a
 * title only decides the hot-channel flag for the content at the same position. Clicks inside any
 * nested grid pass through the shared itemClickListener to onItemClickListener.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.model.SeriesStoreChannelItemHead
import java.util.ArrayList

class SeriesStoreChannelTypeD10ListAdapter :
    RecyclerView.Adapter<SeriesStoreChannelTypeD10ListAdapter.SeriesStoreChannelTypeD10ViewHolder>() {

    /**
     * In a horizontal GridLayoutManager the span count is the number of rows, which is why
     * updateData takes it as rows.
     */
    private var spanCount = 3
    private var titleData: ArrayList<SeriesStoreChannelItemHead> = ArrayList()
    private var contentData: ArrayList<ArrayList<SeriesStoreChannelItemContent>> = ArrayList()

    var onItemClickListener: OnItemClickListener? = null

    private val itemClickListener =
        BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> { adapter, view, position ->
            if (adapter is SeriesStoreChannelTypeD10ListItemListAdapter) {
                onItemClickListener?.onItemClick(adapter, view, position)
            }
        }

    interface OnItemClickListener {
        fun onItemClick(
            adapter: SeriesStoreChannelTypeD10ListItemListAdapter,
            view: View,
            position: Int
        )
    }

    fun updateData(
        rows: Int,
        newTitleData: ArrayList<SeriesStoreChannelItemHead>?,
        newData: ArrayList<ArrayList<SeriesStoreChannelItemContent>>?
    ) {
        spanCount = rows
        // A null argument becomes an empty list, so getItemCount returns 0 and nothing is shown.
        titleData = newTitleData ?: ArrayList()
        contentData = newData ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun onViewRecycled(holder: SeriesStoreChannelTypeD10ViewHolder) {
        holder.onRecycled()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SeriesStoreChannelTypeD10ViewHolder {
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.series_store_channel_type_d10_list_item, parent, false)
        return SeriesStoreChannelTypeD10ViewHolder(v)
    }

    override fun onBindViewHolder(holder: SeriesStoreChannelTypeD10ViewHolder, position: Int) {
        // Skips binding when position has no content entry, leaving the holder as it was.
        val contentItem = getContentItem(position) ?: return
        holder.bind(position, contentItem)
    }

    private fun getContentItem(position: Int) = contentData.getOrNull(position)

    override fun getItemCount(): Int = contentData.size

    inner class SeriesStoreChannelTypeD10ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
        private val itemAdapter = SeriesStoreChannelTypeD10ListItemListAdapter().apply {
            setOnItemClickListener(itemClickListener)
        }

        init {
            recyclerView.layoutManager = GridLayoutManager(
                recyclerView.context,
                spanCount.takeIf { it > 0 } ?: 3,
                GridLayoutManager.HORIZONTAL,
                false
            )
            recyclerView.adapter = itemAdapter
            // With no item animator, updateList changes are not animated.
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {}

        /**
         * The span count is reapplied on each bind because a holder may have been created before
         * updateData changed it; for example, rows = 2 makes each item a two-row horizontal grid.
         */
        fun bind(index: Int, item: ArrayList<SeriesStoreChannelItemContent>) {
            (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = spanCount

            // The title list may be shorter than the content list; a missing title counts as not a
            // hot channel.
            val channelItemHead = titleData.getOrNull(index)

            itemAdapter.updateList(channelItemHead?.isHotChannel() ?: false, item)
        }
    }
}
