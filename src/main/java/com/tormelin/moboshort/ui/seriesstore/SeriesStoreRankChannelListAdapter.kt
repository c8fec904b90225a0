/*
 * Each SeriesStoreRankChannelItem's series is bound to one series_store_rank_channel_list_item
 * row, with its views looked up by id through the QuickViewHolder. The rank number comes from the
 * adapter position, not from a field of the item, so it follows the order of the list as
 * submitted. isSpecial is fixed when the adapter is built, so one adapter never switches between
 * the plain layout and the heat layout.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreRankChannelItem
import com.tormelin.moboshort.ui.widget.TagListView

/**
 * A rank list: each row shows its 1-based rank (the first three in red), the cover, name, genres
 * and description. The special (hot) list also shows each series' heat and gives the description
 * one line less for it.
 */
class SeriesStoreRankChannelListAdapter(private val isSpecial: Boolean) :
    BaseQuickAdapter<SeriesStoreRankChannelItem, QuickViewHolder>() {

    private val topIndexColor = Color.parseColor("#ef3555")
    private val indexColor = Color.parseColor("#999999")

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_rank_channel_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: SeriesStoreRankChannelItem?) {
        // A null item returns before anything is set, so the row's views stay as the last item
        // bound to that holder left them.
        item ?: return
        val series = item.seriesEntity
        holder.getView<TextView>(R.id.indexView).apply {
            // For example, position 0 shows "1" and position 2 shows "3", both in topIndexColor;
            // position 3 shows "4" in indexColor.
            text = (position + 1).toString()
            setTextColor(if (position < 3) topIndexColor else indexColor)
        }
        holder.getView<ImageView>(R.id.coverView).loadImage(series.coverUrl)
        holder.getView<TextView>(R.id.nameView).text = series.seriesName
        holder.getView<TagListView>(R.id.tagListView).setTags(series.types)
        holder.getView<TextView>(R.id.descView).apply {
            text = series.description
            maxLines = if (isSpecial) 1 else 2
        }
        // The heat view is hidden both outside the special list and when the heat is blank. It is
        // set gone explicitly because holders are reused, and a row that showed heat must not keep
        // it.
        val hotView = holder.getView<TextView>(R.id.hotView)
        if (isSpecial && series.hot.isNotBlank()) {
            hotView.text = series.hot
            hotView.makeVisible()
        } else {
            hotView.setGone()
        }
    }
}
