/*
 * Shows a list of bulk-buy offers in a RecyclerView, one row per BulkBuyItemEntity, and reports
 * row taps to an optional Listener. Callers assign itemList to replace the data, which redraws
 * every row. Each ViewHolder wires its click handler once when created. On bind it styles the row
 * by the item's isDefault flag and fills in the ratio, the episode counts and the price text.
 */
package com.tormelin.moboshort.ui.play.pay.bulkbuy

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.model.BulkBuyItemEntity
import com.tormelin.moboshort.util.AppBizUtil

class BulkBuyAdapter : RecyclerView.Adapter<BulkBuyAdapter.ViewHolder>() {

    /**
     * Only assigning a new list triggers the refresh; adding to or removing from the current list
     * in place does not redraw anything.
     */
    var itemList: ArrayList<BulkBuyItemEntity> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.return_recharge_bulk_buy_item_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If the position is past the end of the list, the holder is not rebound and keeps its old
        // content.
        itemList.getOrNull(position)?.let { holder.bind(it) }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    fun getItem(index: Int): BulkBuyItemEntity? {
        return itemList.getOrNull(index)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        val extPercentView: TextView = itemView.findViewById(R.id.extPercentView)
        val unlockEpisHintView: TextView = itemView.findViewById(R.id.unlockEpisHintView)
        val oriUnlockEpisHintView: TextView = itemView.findViewById(R.id.oriUnlockEpisHintView)
        val rechargeBtn: TextView = itemView.findViewById(R.id.rechargeBtn)

        init {
            // The item is looked up at tap time, not at bind time. For a holder that has been
            // removed, bindingAdapterPosition is NO_POSITION (-1), so getOrNull gives null and the
            // tap is ignored.
            rootView.setOnClickListener {
                itemList.getOrNull(bindingAdapterPosition)?.let { data ->
                    listener?.onItemClick(data)
                }
            }
            // Assigning paintFlags replaces any flags the view already had.
            oriUnlockEpisHintView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }

        fun bind(data: BulkBuyItemEntity) {
            // Both branches set all four colors because a recycled holder would otherwise keep the
            // colors of the row it showed before.
            rootView.isSelected = data.isDefault
            rechargeBtn.isSelected = data.isDefault
            if (data.isDefault) {
                extPercentView.setTextColor(Color.parseColor("#ffff74"))
                unlockEpisHintView.setTextColor(Color.parseColor("#ffffff"))
                oriUnlockEpisHintView.setTextColor(Color.parseColor("#b3ffffff"))
                rechargeBtn.setTextColor(Color.parseColor("#532a00"))
            } else {
                extPercentView.setTextColor(Color.parseColor("#f83b5b"))
                unlockEpisHintView.setTextColor(Color.parseColor("#333333"))
                oriUnlockEpisHintView.setTextColor(Color.parseColor("#999999"))
                rechargeBtn.setTextColor(Color.parseColor("#ffffff"))
            }
            extPercentView.text =
                AppBizUtil.getFormattedString(CDApplication.baseContext, R.string.buy_bulk_ep, data.planRatio)
            unlockEpisHintView.text =
                AppBizUtil.getFormattedString(CDApplication.baseContext, R.string.buy_bulk_some, data.nowEpisCount)
            oriUnlockEpisHintView.text =
                AppBizUtil.getFormattedString(CDApplication.baseContext, R.string.buy_bulk_some, data.originalEpisCount)
            rechargeBtn.text = data.localePriceText
        }
    }

    interface Listener {
        fun onItemClick(data: BulkBuyItemEntity)
    }
}
