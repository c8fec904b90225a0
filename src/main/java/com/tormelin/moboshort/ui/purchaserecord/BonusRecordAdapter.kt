/*
 * Binds one row per record, with the sign and color both chosen by item.negative. A null item
 * leaves the row as it was.
 */
package com.tormelin.moboshort.ui.purchaserecord

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.BonusRecordItemEntity
import com.tormelin.moboshort.util.AppBizUtil

/** One change of the bonus: what it was for, when, and the amount with its sign. */
class BonusRecordAdapter : BaseQuickAdapter<BonusRecordItemEntity, QuickViewHolder>() {
    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.bonus_record_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: BonusRecordItemEntity?) {
        item ?: return
        holder.getView<TextView>(R.id.titleView).text = item.title
        holder.getView<TextView>(R.id.timeView).text = AppBizUtil.formatTime(item.time)
        holder.getView<TextView>(R.id.valueView).apply {
            // For priceValue 50, a negative record shows "-50" in dark grey and any other shows
            // "+50" in red.
            text = (if (item.negative) "-" else "+") + item.priceValue
            setTextColor(Color.parseColor(if (item.negative) "#333333" else "#ef3555"))
        }
    }
}
