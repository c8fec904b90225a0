/*
 * Fills rows of a series store channel list with a cover, a name, an optional discount badge and
 * the first genre of each series. BaseQuickAdapter supplies the item for each position.
 * onCreateViewHolder inflates the row and onBindViewHolder fills it, storing the item on the row
 * under a tag id.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import android.widget.ImageView

class SeriesStoreChannelTypeH4ListAdapter :
    BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_h4_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        // A null item skips binding entirely, so a recycled row keeps its previous content.
        if (item == null) {
            return
        }
        holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
        holder.getView<ImageView>(R.id.coverView).loadImage(item.seriesEntity.coverUrl)
        holder.getView<TextView>(R.id.nameView).text = item.seriesEntity.seriesName
        val discountView = holder.getView<TextView>(R.id.discountView)
        // A null, empty or whitespace-only discount hides the badge with setInvisible. Otherwise
        // the text is set before the badge is made visible.
        if (item.seriesEntity.discountText.isNullOrBlank()) {
            discountView.setInvisible()
        } else {
            discountView.text = item.seriesEntity.discountText
            discountView.makeVisible()
        }
        val typeView = holder.getView<TextView>(R.id.typeView)
        // A null or empty types list removes the type view with setGone. Otherwise only the first
        // entry is shown; for example, types ["Romance", "Drama"] displays "Romance".
        if (item.seriesEntity.types.isNullOrEmpty()) {
            typeView.setGone()
        } else {
            typeView.makeVisible()
            typeView.text = item.seriesEntity.types[0]
        }
    }
}
