package com.tormelin.component.pay.google

import com.android.billingclient.api.Purchase

/**
 * Listener of GoogleBillingManager: the billing client is ready, an error (a BillingResponseCode,
 * or the module's own codes such as 1000 and 1006), or purchases that the store reports bought.
 */
interface OnPurchaseListener {
    fun onReady()

    fun onError(code: Int, msg: String? = null, exception: Throwable? = null)

    /**
     * @param products the product ids of all [purchases]
     */
    fun onUpdatePurchases(products: List<String>, purchases: List<Purchase>)
}
