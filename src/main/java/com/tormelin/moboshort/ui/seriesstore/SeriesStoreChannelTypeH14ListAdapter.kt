/*
 * Fills rows of a series store channel list with a cover, a name and one of two badges: a label
 * with text and icon, or the first genre tag. BaseQuickAdapter supplies the item for each
 * position: onCreateViewHolder inflates the row and onBindViewHolder fills it. The bound item is
 * stored on the row view under a tag id, so code that holds the view can read it back.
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

class SeriesStoreChannelTypeH14ListAdapter :
    BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_h14_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        // A null item returns before any view is touched, so a recycled row keeps whatever the
        // previous item left in it.
        if (item == null) {
            return
        }
        holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
        holder.getView<ImageView>(R.id.coverView).loadImage(item.seriesEntity.coverUrl)
        holder.getView<TextView>(R.id.nameView).text = item.seriesEntity.seriesName
        val labelView = holder.getView<View>(R.id.labelView)
        val labelTextView = holder.getView<TextView>(R.id.labelTextView)
        val labelImgView = holder.getView<ImageView>(R.id.labelImgView)
        val tagView = holder.getView<TextView>(R.id.tagView)
        // The label and the tag exclude each other: with no label, the label block is gone and the
        // tag may show; with a label, the tag is gone.
        if (item.seriesEntity.seriesLabel == null) {
            labelView.setGone()
            // Clears the icon so a recycled row cannot show the previous item's label image while
            // the label block is hidden.
            labelImgView.setImageDrawable(null)
            // getOrNull(0) gives null for an empty types list, so an item with no types hides the
            // tag instead of throwing.
            val tag: String? = item.seriesEntity.types.getOrNull(0)
            if (tag == null || tag.isBlank()) {
                // The tag is hidden with setInvisible here but with setGone in the label branch.
                tagView.setInvisible()
            } else {
                tagView.text = tag
                tagView.makeVisible()
            }
        } else {
            labelView.makeVisible()
            // The !! relies on seriesLabel still being non-null after the check above.
            labelTextView.text = item.seriesEntity.seriesLabel!!.label
            labelImgView.loadImage(item.seriesEntity.seriesLabel!!.icon)
            tagView.setGone()
        }
    }
}
