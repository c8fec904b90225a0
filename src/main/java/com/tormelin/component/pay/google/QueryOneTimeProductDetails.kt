/*
 * Builds one Google Play product-details query that marks every given id as an in-app product,
 * runs it on the manager's billing client, and appends a PurchaseItemMonetization to the caller's
 * list for each returned product. Results come back only through that list. A non-OK response adds
 * nothing, and any exception is caught and logged, so the caller sees a failure only as missing
 * entries.
 */
package com.tormelin.component.pay.google

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.tormelin.component.pay.base.model.PurchaseItemMonetization

/**
 * 查询一次性商品价格
 * @param productIds 商品Id列表
 * @param controller google支付管理器
 * @param monetizationItems 结果集回传
 */
internal suspend fun queryOneTimeProductDetails(productIds: ArrayList<String>, controller: GoogleBillingManager, monetizationItems: ArrayList<PurchaseItemMonetization>) {
    try {
        val inAppProductList = ArrayList<QueryProductDetailsParams.Product>()
        // Ids are passed through as given, with no de-duplication or blank filtering.
        inAppProductList.addAll(productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        })

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(inAppProductList)
            .build()

        val result = controller.billingClient.queryProductDetails(queryParams)
        // Any other response code leaves monetizationItems exactly as the caller passed it in.
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Products whose oneTimePurchaseOfferDetails is null are skipped, so such an id gets
            // no entry. itemId is the product id the store returns.
            result.productDetailsList?.forEach { productDetails ->
                productDetails.oneTimePurchaseOfferDetails?.let { offerDetails ->
                    monetizationItems.add(
                        PurchaseItemMonetization(
                            isSubscribe = false,
                            itemId = productDetails.productId,
                            formattedPrice = offerDetails.formattedPrice,
                            priceCurrencyCode = offerDetails.priceCurrencyCode,
                            priceAmountMicros = offerDetails.priceAmountMicros
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        // The exception is swallowed here, so entries added before the failure stay in the list.
        Log.e("CDPay", "查询一次性商品价格异常: ${Log.getStackTraceString(e)}")
    }
}
