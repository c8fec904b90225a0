/*
 * Base frame for half-page recharge groups. Each subclass reports its visible items of one kind
 * and sends the user's picks through the shared callback field.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.content.Context
import android.widget.FrameLayout

import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.RechargeCardItemEntity

abstract class RechargeGroupView(context: Context) : FrameLayout(context) {
    /**
     * While this is null, picks and countdown ends are dropped.
     */
    var callback: Callback? = null

    open fun clearCallback() {
        this.callback = null
    }

    abstract fun getVisibleRechargeItemDataList(): MutableSet<CoinShopItemEntity>?

    abstract fun getVisibleSubscriptItemDataList(): MutableSet<RechargeCardItemEntity>?

    interface Callback {
        fun onMoreClicked()
        fun onCoinItemSelected(payItem: CoinShopItemEntity)
        fun onCardItemSelected(cardItem: RechargeCardItemEntity)
    }
}
