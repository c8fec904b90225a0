package com.tormelin.moboshort.ui.play.pay.halfpage

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.HalfPayItem
import com.tormelin.moboshort.model.MixPayLocalStyle
import com.tormelin.moboshort.model.MixPayItemEntity
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.util.RecycleViewHelper

/**
 * The activity group of the half page (style 3): its mixed items (ActivityPayAdapter) in two
 * columns, where a card, a limited card and a lone coin item take the whole row. Only the first
 * activity or mixed group rolls its price ([isFirstGroup]).
 */
class ActivityPayGroupView(context: Context, isFirstGroup: Boolean) : RechargeGroupView(context) {
    private val recyclerView = RecyclerView(context)
    private val adapter = ActivityPayAdapter(isFirstGroup)

    init {
        addView(recyclerView)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (adapter.getItem(position)?.localStyle == MixPayLocalStyle.RECHARGE_65) 1 else 2
            }
        }
        recyclerView.adapter = adapter
        adapter.setListener(object : ActivityPayAdapter.AdapterListener {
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
        adapter.submitData(halfPayItem.mixItemList, payInfo)
    }

    override fun getVisibleRechargeItemDataList(): MutableSet<CoinShopItemEntity> =
        RecycleViewHelper.getVisibleItemPositions(recyclerView).mapNotNullTo(mutableSetOf()) { adapter.getItem(it)?.payItem }

    override fun getVisibleSubscriptItemDataList(): MutableSet<RechargeCardItemEntity> =
        RecycleViewHelper.getVisibleItemPositions(recyclerView).mapNotNullTo(mutableSetOf()) { adapter.getItem(it)?.cardItem }
}

/**
 * A tapped mixed item: a coin item is bought as is; a card is, except a limited card (type 3),
 * which is bought through its coin item.
 */
internal fun selectMixPayItem(item: MixPayItemEntity, callback: RechargeGroupView.Callback?) {
    val payItem = item.payItem
    val cardItem = item.cardItem
    when {
        payItem != null -> callback?.onCoinItemSelected(payItem)
        cardItem != null && cardItem.type == 3 -> cardItem.limitCardItem?.let { callback?.onCoinItemSelected(it) }
        cardItem != null -> callback?.onCardItemSelected(cardItem)
    }
}
