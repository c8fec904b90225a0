/*
 * Looks up Google Play subscription prices for request ids that may carry an offer after a colon,
 * such as "base:offer". It reduces the ids to distinct product ids with the manager's
 * extractBeforeColon and sends one SUBS query. It then expands each returned product back into one
 * PurchaseItemMonetization per matching request id and offer, adding them to the caller's list.
 * Failures are logged and yield no entries.
 */
package com.tormelin.component.pay.google

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.tormelin.component.pay.base.model.PurchaseItemMonetization

/**
 * 查询订阅商品价格
 * @param productIds 商品Id列表
 * @param controller google支付管理器
 * @param monetizationItems 结果集回传
 */
internal suspend fun querySubscriptionProductDetails(productIds: ArrayList<String>, controller: GoogleBillingManager, monetizationItems: ArrayList<PurchaseItemMonetization>) {
    try {
        // "a:x" and "a:y" both reduce to "a", which is queried only once. Null or blank results of
        // extractBeforeColon are dropped.
        val productIDLists = arrayListOf<String>()
        productIds.forEach {
            val productId = controller.extractBeforeColon(it)
            if (!productId.isNullOrBlank() && !productIDLists.contains(productId)) {
                productIDLists.add(productId)
            }
        }
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        productList.addAll(productIDLists.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        })
        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        val result = controller.billingClient.queryProductDetails(queryParams)
        // An OK response with a null or empty product list adds nothing.
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && !result.productDetailsList.isNullOrEmpty()) {
            result.productDetailsList?.forEach { productDetails ->
                val offerDetailsList = productDetails.subscriptionOfferDetails ?: return@forEach
                if (offerDetailsList.isEmpty()) return@forEach

                // 每个对应该商品的请求Id都生成结果
                productIds.forEach { backId ->
                    if (controller.extractBeforeColon(backId) == productDetails.productId) {
                        // For "a:x" offerId is "x". For "a" it is empty. For "a:x:y" only "x" is
                        // taken.
                        val offerId = try {
                            if (backId.contains(":")) {
                                backId.split(":")[1]
                            } else ""
                        } catch (_: Exception) { "" }

                        // A blank offerId keeps every offer of the product, so a bare "a" yields
                        // one entry per offer. "a:x" keeps only the offer whose offerId is "x".
                        offerDetailsList.filter {
                            offerId.isBlank() || it.offerId == offerId
                        }.forEach { offerDetails ->
                            val pricingPhase = offerDetails.pricingPhases.pricingPhaseList.getOrNull(0) ?: return@forEach
                            // itemId keeps the full request id, colon part included, so callers
                            // can match each entry to what they asked for.
                            monetizationItems.add(
                                PurchaseItemMonetization(
                                    isSubscribe = true,
                                    itemId = backId,
                                    formattedPrice = pricingPhase.formattedPrice,
                                    priceCurrencyCode = pricingPhase.priceCurrencyCode,
                                    priceAmountMicros = pricingPhase.priceAmountMicros,
                                    subscriptionId = offerDetails.offerId,
                                    subscriptionToken = offerDetails.offerToken,
                                    isHasTrial = !offerDetails.offerToken.isNullOrBlank()
                                )
                            )
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("CDPay", "查询订阅商品价格异常: ${Log.getStackTraceString(e)}")
    }
}
