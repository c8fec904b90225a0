package com.tormelin.component.pay.base.service

import com.tormelin.component.pay.base.model.PurchaseItemMonetization

/**
 * The store's localised prices of the asked one-time and subscription products; a product the
 * store doesn't know is left out.
 */
interface OnPurchaseMonetizationListener {
    fun onPurchaseItemMonetizationResult(
        inAppItemList: ArrayList<PurchaseItemMonetization>,
        subsAppItemList: ArrayList<PurchaseItemMonetization>
    )
}
