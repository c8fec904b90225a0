package com.tormelin.moboshort.ui.play.pay.halfpage

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.HalfPayItem
import com.tormelin.moboshort.model.MixPayLocalStyle
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.util.RecycleViewHelper

/**
 * The mixed group of the half page (style 4): coin items and cards (MixPayAdapter) in two
 * columns, where the paired coin items and the short cells take half a row. Only the first
 * activity or mixed group rolls its price ([isFirstGroup]).
 */
class MixPayGroupView(context: Context, isFirstGroup: Boolean) : RechargeGroupView(context) {
    private val recyclerView = RecyclerView(context)
    private val adapter = MixPayAdapter(isFirstGroup)

    init {
        addView(recyclerView)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = when (adapter.getItem(position)?.localStyle) {
                    MixPayLocalStyle.RECHARGE_65, MixPayLocalStyle.VIP_CELL, MixPayLocalStyle.SIGN_IN_CELL -> 1
                    else -> 2
                }
            }
        }
        recyclerView.adapter = adapter
        adapter.setAdapterListener(object : MixPayAdapter.AdapterListener {
            override fun onItemClick(position: Int) {
                adapter.getItem(position)?.let { selectMixPayItem(it, callback) }
            }

            // An offer ran out: the half page is asked again
            override fun onCountdownFinished() {
                callback?.onMoreClicked()
            }
        })
    }

    fun bind(halfPayItem: HalfPayItem, payInfo: PaymentTypeInfo) {
        adapter.setData(halfPayItem.mixItemList, payInfo)
    }

    override fun getVisibleRechargeItemDataList(): MutableSet<CoinShopItemEntity> =
        RecycleViewHelper.getVisibleItemPositions(recyclerView).mapNotNullTo(mutableSetOf()) { adapter.getItem(it)?.payItem }

    override fun getVisibleSubscriptItemDataList(): MutableSet<RechargeCardItemEntity> =
        RecycleViewHelper.getVisibleItemPositions(recyclerView).mapNotNullTo(mutableSetOf()) { adapter.getItem(it)?.cardItem }
}
