/*
 * Binds watch-history entities to list rows for a BaseQuickAdapter: each row is inflated from one
 * layout, then filled with the series name, the cover image and an episode-progress label. The
 * adapter keeps no state of its own; the base class supplies the items and creates holders before
 * binding them.
 */
package com.tormelin.moboshort.ui.usercenter

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.util.AppBizUtil

class UserCenterWatchHistoryAdapter : BaseQuickAdapter<WatchHistoryItemEntity, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        // Every view type gets the same row layout, so viewType is ignored.
        return QuickViewHolder(R.layout.user_center_watch_history_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        entity: WatchHistoryItemEntity?
    ) {
        // A null item leaves the recycled row untouched, so it keeps whatever text and image an
        // earlier binding set.
        entity?.let {
            holder.getView<TextView>(R.id.seriesNameView).text = entity.seriesName
            val coverImageView = holder.getView<ImageView>(R.id.coverView)
            coverImageView.loadImage(entity.coverUrl)
            // The watch count is formatted into the drama_number_suffix string through the
            // adapter's context, and the result is passed with a fixed color to SpannableStrUtil
            // before being set as the label.
            holder.getView<TextView>(R.id.episProgressView).text =
                SpannableStrUtil.buildSpannable(
                    AppBizUtil.getFormattedString(
                        context,
                        R.string.drama_number_suffix,
                        entity.watchNum
                    ),
                    Color.parseColor("#d9ef3555")
                )
        }
    }

}
