/*
 * Restores owned purchases in two sequential steps: in-app purchases are queried and handed to the
 * manager's consumePurchases, then subscriptions are queried and handed to
 * acknowledgeUnacknowledgedPurchases. Nothing is caught here, so an exception from either step
 * reaches the caller.
 */
package com.tormelin.component.pay.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync

/**
 * 恢复已购商品
 * @param controller google支付管理器
 */
internal suspend fun restorePurchases(controller: GoogleBillingManager) {
    // 查询一次性商品
    val inAppParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    val inAppResult = controller.billingClient.queryPurchasesAsync(inAppParams)
    controller.consumePurchases(inAppResult)

    // 查询订阅商品
    val subsParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()
    // This runs only after the in-app step above has returned.
    val subsResult = controller.billingClient.queryPurchasesAsync(subsParams)
    controller.acknowledgeUnacknowledgedPurchases(subsResult)
}
