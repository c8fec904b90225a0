/*
 * Runs one Google Play purchase for a PayRequestItem as a suspend function. It splits the item id
 * into a product id and an offer id, then queries that product's details off the main thread. Each
 * failure is reported through manager.listener.onError before returning. For subscriptions it
 * picks an offer token through manager.selectOfferDetails and looks up an existing purchase of the
 * same product to attach replacement and update parameters. The order record is stored in
 * manager.productCache before the billing flow is launched from the given activity.
 */
package com.tormelin.component.pay.google

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.tormelin.component.pay.base.model.LocalPurchaseItem
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayRequestItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun purchaseFlow(
    item: PayRequestItem,
    manager: GoogleBillingManager,
    result: PayCreateOrderResult,
    activity: Activity
) {
    try {
        // isSubscription decides both the product type sent in the query and which branch builds
        // the flow parameters below.
        val productType = if (item.isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        var productId: String
        var offerId: String
        // An id such as "gold:intro" becomes productId "gold" and offerId "intro". Parts after a
        // second colon are dropped. An id without a colon gets an empty offerId, which is still
        // passed to selectOfferDetails.
        if (item.itemId.contains(":")) {
            try {
                val split = item.itemId.split(":")
                productId = split[0]
                offerId = split[1]
            } catch (e: Exception) {
                productId = item.itemId
                offerId = ""
            }
        } else {
            productId = item.itemId
            offerId = ""
        }

        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            )
        ).build()
        // The details query runs on Dispatchers.IO and asks for only the single product built
        // above.
        val detailsResult = withContext(Dispatchers.IO) {
            manager.billingClient.queryProductDetails(params)
        }

        // errorCode stays 1006 when the query succeeds but finds no matching product. A failed
        // query replaces it with the billing response code, and its debug message becomes
        // errorMsg.
        var errorCode = 1006
        var errorMsg = ""
        var productDetails: ProductDetails? = null
        if (detailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productDetailsList = detailsResult.productDetailsList
            if (!productDetailsList.isNullOrEmpty()) {
                // Matching on productId keeps a result for another product from being used. No
                // match leaves productDetails null, which leads to the error return below.
                productDetails = productDetailsList.firstOrNull { it.productId == productId }
            } else {
                errorMsg = detailsResult.billingResult.debugMessage
            }
        } else {
            errorCode = detailsResult.billingResult.responseCode
            errorMsg = detailsResult.billingResult.debugMessage
        }
        if (productDetails == null) {
            // Each early exit reports only when a listener is set; with no listener the call just
            // returns.
            manager.listener?.let {
                it.onError(errorCode, errorMsg)
            }
            return
        }
        val localItem = LocalPurchaseItem(
            productType,
            item.itemId,
            item.hwItemId,
            item.orderPrice,
            result.parameter,
            result.jumpUrl
        )
        manager.productCache[result.parameter] = localItem

        val productDetailsParams: BillingFlowParams.ProductDetailsParams
        var applicableOldPurchase: Purchase? = null

        if (productType == BillingClient.ProductType.INAPP) {
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        } else {
            val subscriptionOfferDetails = productDetails.subscriptionOfferDetails
            // A subscription with no offers reuses errorCode and errorMsg from the query. After a
            // successful query these are 1006 and an empty message.
            if (subscriptionOfferDetails.isNullOrEmpty()) {
                manager.listener?.let {
                    it.onError(errorCode, errorMsg)
                }
                return
            }
            val selectedOffer =
                manager.selectOfferDetails(subscriptionOfferDetails, offerId, item.useGoogleOfferPrice)
            // A null offer and an empty token both count as no match. Either one stops the flow
            // with a message naming the item id and useGoogleOfferPrice.
            val offerToken = selectedOffer?.offerToken ?: ""
            if (offerToken.isBlank()) {
                manager.listener?.let {
                    it.onError(errorCode, "没有匹配到Google订阅方案: itemId=${item.itemId}, useGoogleOfferPrice=${item.useGoogleOfferPrice}, billingMsg=$errorMsg")
                }
                return
            }

            // Reads the user's current purchases of this product type. If several of them contain
            // productId, the last one in the list becomes the purchase to replace.
            val queryResult = manager.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build()
            )
            val purchases = queryResult.purchasesList
            if (queryResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                applicableOldPurchase = purchases.lastOrNull { purchase ->
                    productId in purchase.products
                }
            }
            val productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
            // Replacement params are set only when the old purchase's first product id is
            // non-empty. The replacement mode is passed as the literal 5.
            applicableOldPurchase?.let { purchase ->
                val oldProductId = purchase.products.firstOrNull()
                if (!oldProductId.isNullOrEmpty()) {
                    productParamsBuilder.setSubscriptionProductReplacementParams(
                        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                            .setOldProductId(oldProductId)
                            .setReplacementMode(5)
                            .build()
                    )
                }
            }
            productDetailsParams = productParamsBuilder.build()
        }

        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .setObfuscatedProfileId(result.parameter)
            .setProductDetailsParamsList(listOf(productDetailsParams))

        if (productType == BillingClient.ProductType.SUBS) {
            if (applicableOldPurchase != null && applicableOldPurchase.isAcknowledged) {
                val obfuscatedAccountId = applicableOldPurchase.accountIdentifiers?.obfuscatedAccountId?.ifBlank { result.parameter } ?: result.parameter
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId)
                billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(applicableOldPurchase.purchaseToken)
                        .build()
                )
            } else {
                billingFlowParamsBuilder.setObfuscatedAccountId(result.parameter)
            }
        } else {
            billingFlowParamsBuilder.setObfuscatedAccountId(result.parameter)
        }
        val billingFlowParams = billingFlowParamsBuilder.build()

        // launchBillingFlow only starts the Play purchase screen. A non-OK response is reported,
        // but execution still continues to the step below.
        val view = manager.billingClient.launchBillingFlow(activity, billingFlowParams)

        if (view.responseCode != BillingClient.BillingResponseCode.OK) {
            manager.listener?.let {
                it.onError(view.responseCode, view.debugMessage)
            }
        }

        // PurchaseNotifyTask is built on Dispatchers.IO from the item and the order result after
        // the flow is launched.
        withContext(Dispatchers.IO) {
            com.tormelin.component.pay.google.PurchaseNotifyTask(item, result)
        }
    } catch (e: Exception) {
        // Any exception from the queries, builders or launch ends here and is reported as code
        // 1000 with no message.
        Log.getStackTraceString(e)
        manager.listener?.let {
            it.onError(1000)
        }
    }
}
