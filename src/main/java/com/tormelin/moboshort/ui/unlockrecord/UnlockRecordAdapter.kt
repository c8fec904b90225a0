package com.tormelin.moboshort.ui.unlockrecord

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.UnlockRecordItemEntity
import com.tormelin.moboshort.util.AppBizUtil

/** One unlocked episode: the series, the episode (or the bulk purchase's title) and when. */
class UnlockRecordAdapter : BaseQuickAdapter<UnlockRecordItemEntity, QuickViewHolder>() {
    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.unlock_record_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: UnlockRecordItemEntity?) {
        item ?: return
        holder.getView<ImageView>(R.id.coverView).loadImage(item.coverUrl)
        holder.getView<TextView>(R.id.seriesNameView).text = item.seriesName
        holder.getView<TextView>(R.id.episView).text = item.bulkBuyContent.ifBlank {
            AppBizUtil.getFormattedString(context, R.string.unlock_record_epis, item.episNum)
        }
        holder.getView<TextView>(R.id.timeView).text = AppBizUtil.formatTime(item.createTime)
    }
}
