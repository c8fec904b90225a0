/*
 * Binds simple series cards through BaseQuickAdapter: each row inflates the D4 layout and shows
 * the cover image, the series name and a discount badge. Null items are skipped, and each bound
 * item is stored as a view tag so other code can read it back from the row view.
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
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent

class SeriesStoreChannelTypeD4ListAdapter: BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_d4_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        item?.let {
            holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
            holder.getView<ImageView>(R.id.coverView).loadImage(item.seriesEntity.coverUrl)
            holder.getView<TextView>(R.id.discountView).apply {
                // Null or blank text makes the badge invisible while it keeps its layout space;
                // otherwise the text is set before the badge is shown.
                if(it.seriesEntity.discountText.isNullOrBlank()) {
                    this.setInvisible()
                } else {
                    text = it.seriesEntity.discountText
                    this.makeVisible()
                }
            }
            holder.getView<TextView>(R.id.nameView).text = it.seriesEntity.seriesName
        }
    }
}
