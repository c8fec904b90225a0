/*
 * Binds series cards through BaseQuickAdapter, showing the cover, discount badge and name, then
 * either a series label with text and icon or the series types as tags. Unlike the D10 adapter,
 * which hides the same views with setInvisible, this one removes them with setGone, so the layout
 * closes up around whichever part is absent. getItemViewType gives every row the same fixed type.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.ui.widget.TagListView

/**
 * 系列店ChannelD9 展示Adapter
 */
class SeriesStoreChannelTypeD9ListAdapter :
    BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_d9_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        item?.let {
            // The tag lets other code read the bound content back from the row view.
            holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
            holder.getView<ImageView>(R.id.coverView)
                .loadImage(item.seriesEntity.coverUrl)
            holder.getView<TextView>(R.id.discountView).apply {
                if (it.seriesEntity.discountText.isNullOrBlank()) {
                    this.setInvisible()
                } else {
                    text = it.seriesEntity.discountText
                    this.makeVisible()
                }
            }
            holder.getView<TextView>(R.id.nameView).text = it.seriesEntity.seriesName

            val labelView = holder.getView<View>(R.id.labelView)
            val labelTextView = holder.getView<TextView>(R.id.labelTextView)
            val labelImgView = holder.getView<ImageView>(R.id.labelImgView)
            val tagListView = holder.getView<TagListView>(R.id.tagListView)

            // Each row shows exactly one of label or tags; both branches set both views because
            // holders are reused.
            if (item.seriesEntity.seriesLabel == null) {
                labelView.setGone()
                // Clearing the drawable keeps a reused row from showing an earlier item's label
                // icon.
                labelImgView.setImageDrawable(null)

                tagListView.makeVisible()
                tagListView.setTags(item.seriesEntity.types)

            } else {
                labelView.makeVisible()
                labelTextView.text = item.seriesEntity.seriesLabel?.label
                labelImgView.loadImage(item.seriesEntity.seriesLabel?.icon)

                // The tags are emptied as well as removed, so no earlier item's tags stay in the
                // view.
                tagListView.setTags(ArrayList())
                tagListView.setGone()
            }
        }
    }

    /**
     * Returns one constant for every position and list, so all rows share a single view type and
     * one holder pool.
     */
    override fun getItemViewType(position: Int, list: List<SeriesStoreChannelItemContent>): Int {
        return 200310332
    }

    companion object
}
