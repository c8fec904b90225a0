/*
 * Fills rows of a series store channel list with a cover, an optional discount badge, a name, a
 * description and a list of genre tags. BaseQuickAdapter supplies each item. onCreateViewHolder
 * inflates the row and onBindViewHolder fills it, storing the item on the row under a tag id.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.ui.widget.TagListView

class SeriesStoreChannelTypeH7ListAdapter :
    BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_h7_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        // A null item returns early, so a recycled row keeps its previous content.
        if (item == null) {
            return
        }
        holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
        holder.getView<ImageView>(R.id.coverView).loadImage(item.seriesEntity.coverUrl)
        val discountView = holder.getView<TextView>(R.id.discountView)
        // A null or blank discount hides the badge with setInvisible. Otherwise the text is set
        // before the badge is shown.
        if (item.seriesEntity.discountText.isNullOrBlank()) {
            discountView.setInvisible()
        } else {
            discountView.text = item.seriesEntity.discountText
            discountView.makeVisible()
        }
        holder.getView<TextView>(R.id.nameView).text = item.seriesEntity.seriesName
        holder.getView<TextView>(R.id.descView).text = item.seriesEntity.description
        val tagListView = holder.getView<TagListView>(R.id.tagListView)
        // A null or empty types list removes the tag list with setGone.
        if (item.seriesEntity.types.isNullOrEmpty()) {
            tagListView.setGone()
        } else {
            tagListView.makeVisible()
        }
        // setTags runs in both branches, so the widget receives the current types even while it is
        // hidden.
        tagListView.setTags(item.seriesEntity.types)
    }
}
