/*
 * Wraps the Play Billing client as one shared instance that connects when it is created, lists
 * one-time product prices and subscription tokens, and finishes purchases. Connection setup and
 * each successful purchase update lead into queryPurchases. That method first runs the restore
 * path and, once the client is ready, consumes owned one-time products and acknowledges
 * subscriptions. Each purchase finished that way, and each fresh purchase from the Play flow,
 * reaches the listener through onUpdatePurchases, while failures reach it as onError codes. Work
 * that calls suspend billing APIs runs on PayUtil.ioLoaderScope, and acknowledge and consume retry
 * with backoff.
 */
package com.tormelin.component.pay.google

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.tormelin.component.pay.base.PayUtil
import com.tormelin.component.pay.base.model.LocalPurchaseItem
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as its own connection listener and purchase listener, so the client built in init reports
 * setup results and purchase flow outcomes back into this object.
 */
class GoogleBillingManager(context: Context) :
    BillingClientStateListener,
    PurchasesUpdatedListener {
    val productCache = ConcurrentHashMap<String, LocalPurchaseItem>()
    val billingClient: BillingClient
    var pendingPayload = ""

    /**
     * Receives readiness, errors and purchase lists; every call goes through a safe call, so
     * events that arrive while it is null are dropped.
     */
    var listener: OnPurchaseListener? = null
    /**
     * Holds the country code from the Play billing config once it is fetched after setup; it stays
     * empty until then, and also if the fetch fails or returns no config.
     */
    var configId: String = ""

    // 按基础方案筛选；preferOffer 为 true 时优先返回带优惠的方案
    internal fun selectOfferDetails(
        offerDetailsList: List<ProductDetails.SubscriptionOfferDetails>,
        basePlanId: String,
        preferOffer: Boolean,
    ): ProductDetails.SubscriptionOfferDetails? {
        // With no base plan requested, the first offer in Play's order is taken, whatever plan or
        // offer it belongs to.
        if (basePlanId.isBlank()) {
            return offerDetailsList.firstOrNull()
        }
        val matched = offerDetailsList.filter { it.basePlanId == basePlanId }
        if (matched.isEmpty()) {
            return null
        }
        // The plain base plan is the entry with no offer id; e.g. offers (p1, none), (p1, intro),
        // (p2, none) with basePlanId p1 give (p1, intro) when preferOffer is true and (p1, none)
        // when false.
        val basePlan = matched.firstOrNull { it.offerId.isNullOrBlank() }
        if (preferOffer) {
            return matched.firstOrNull { !it.offerId.isNullOrBlank() } ?: basePlan
        }
        // If p1 only has entries with offer ids, basePlan is null, so this returns null when
        // preferOffer is false.
        return basePlan
    }

    /**
     * 确认已购买但未确认的订阅
     */
    suspend fun acknowledgeUnacknowledgedPurchases(purchasesResult: PurchasesResult) {
        val responseCode = purchasesResult.billingResult.responseCode
        // A non-OK query result is ignored silently, while an empty list is logged.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }
        val purchasesList = purchasesResult.purchasesList
        if (purchasesList.isNullOrEmpty()) {
            Log.e("CDPay", "从Play中检查已购买未消费（订阅）的订单: null purchase list")
            return
        }
        val tag = "从Play中检查已购买未消费（订阅）的订单"
        // Each purchase runs in its own runCatching, so a throw on one does not skip the rest.
        purchasesList.forEach { purchase ->
            runCatching {
                // Pending purchases and ones already acknowledged are left alone.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    if (acknowledgePurchase(purchase, tag)) {
                        // Reporting is launched separately, so the loop goes on to the next
                        // purchase without waiting for the listener.
                        PayUtil.ioLoaderScope.launch {
                            reportRecoveredPurchase(purchase)
                        }
                    }
                }
            }.onFailure {
                Log.getStackTraceString(it)
            }
        }
    }

    /**
     * 消耗已购买但未消耗的商品（一次性商品）
     */
    suspend fun consumePurchases(purchasesResult: PurchasesResult) {
        val responseCode = purchasesResult.billingResult.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }
        val purchasesList = purchasesResult.purchasesList
        if (purchasesList.isNullOrEmpty()) {
            Log.e("CDPay", "从Play中检查已购买未消费（一次性购买）的订单: null purchase list")
            return
        }
        val tag = "从Play中检查已购买未消费（一次性购买）的订单"
        purchasesList.forEach { purchase ->
            runCatching {
                // There is no acknowledged check here: every purchased one-time item is consumed,
                // which lets it be bought again.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (consumePurchase(purchase, tag)) {
                        PayUtil.ioLoaderScope.launch {
                            reportRecoveredPurchase(purchase)
                        }
                    }
                }
            }.onFailure {
                Log.getStackTraceString(it)
            }
        }
    }

    /**
     * 提交订阅确认
     */
    suspend fun acknowledgePurchase(purchase: Purchase, tag: String): Boolean {
        val params =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                .build()
        var attempt = 1
        // 服务断开或出错时按指数退避重试，最多尝试 3 次
        while (attempt < 4) {
            val billingResult = billingClient.acknowledgePurchase(params)
            when (billingResult.responseCode) {
                // ITEM_ALREADY_OWNED counts as success, so callers report the purchase just as
                // they do after OK.
                BillingClient.BillingResponseCode.OK,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> return true

                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.ERROR -> {
                    // Waits grow as 2^attempt times 500 ms: 1000 ms after the first failure, 2000
                    // ms after the second and 4000 ms after the third, after which the loop ends
                    // and false is returned.
                    delay(2.0.pow(attempt).toLong() * 500L)
                    attempt++
                }

                else -> return false
            }
        }
        return false
    }

    /**
     * Follows the same three tries and waits as acknowledgePurchase but consumes the token; it
     * returns true on OK or ITEM_ALREADY_OWNED and false on any other code or after three
     * retryable failures.
     */
    suspend fun consumePurchase(purchase: Purchase, tag: String): Boolean {
        val params =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        var attempt = 1
        // 服务断开或出错时按指数退避重试，最多尝试 3 次
        while (attempt < 4) {
            val result = billingClient.consumePurchase(params)
            when (result.billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> return true

                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.ERROR -> {
                    delay(2.0.pow(attempt).toLong() * 500L)
                    attempt++
                }

                else -> return false
            }
        }
        return false
    }

    /**
     * Returns entries as productId:formattedPrice for the given one-time product ids, e.g.
     * coins_100:$0.99; a null or empty input returns an empty list without a query.
     */
    suspend fun collectProductIds(data: ArrayList<String>?): ArrayList<String> {
        val productIds = ArrayList<String>()
        if (!data.isNullOrEmpty()) {
            withContext(Dispatchers.IO) {
                try {
                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            data.flatMap { id -> // 为每个id映射到目标列表中
                                listOf(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(id)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()

                                )
                            }
                        )
                        .build()

                    val result = withContext(Dispatchers.IO) {
                        billingClient.queryProductDetails(params)
                    }

                    // 避免空指针
                    var name = ""

                    // A non-OK result or an empty detail list leaves the list empty, and the catch
                    // below swallows exceptions and returns whatever was gathered so far.
                    when {
                        result.billingResult.responseCode == BillingClient.BillingResponseCode.OK && !result.productDetailsList.isNullOrEmpty() -> {
                            // 直接获取价格内容
                            for (product in result.productDetailsList!!) {
                                // A product without one-time offer details gets Unknown as its
                                // price instead of being skipped.
                                name =
                                    product.oneTimePurchaseOfferDetails?.formattedPrice ?: "Unknown"

                                if (!TextUtils.isEmpty(name)) {
                                    productIds.add("${product.productId}:$name")
                                }
                            }
                        }

                        else -> {}
                    }
                } catch (_: Exception) {

                }
            }
        }
        return productIds
    }

    /**
     * Hands a purchase that was bought earlier and only now consumed or acknowledged to the
     * listener, like a fresh one, so that it is reported to the pay server.
     */
    suspend fun reportRecoveredPurchase(purchase: Purchase) {
        listener?.onUpdatePurchases(purchase.products, listOf(purchase))
    }

    /**
     * Restores what was bought and not yet consumed or acknowledged; the client's automatic
     * reconnection lets this run while it is not connected yet.
     */
    suspend fun autoRefresh() {
        restorePurchases(this)
    }

    fun queryPurchases() {
        // The restore path is launched on every call, whether or not the client is ready.
        PayUtil.ioLoaderScope.launch {
            autoRefresh()
        }

        // When the client is ready, one coroutine queries and consumes one-time products before it
        // queries and acknowledges subscriptions, so the two passes run in that order.
        if (billingClient.isReady) {
            PayUtil.ioLoaderScope.launch {
                var response =
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                consumePurchases(response)

                response =
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )

                acknowledgeUnacknowledgedPurchases(response)
            }


        } else {
            // When the client is not ready, only a connection is started; onBillingSetupFinished
            // calls this method again on success.
            ensureConnected()
        }
    }


    /**
     * Returns purchase tokens, not ids: each owned subscription whose products include any id in
     * data adds its token once, and a null or empty input skips the query.
     */
    suspend fun collectPurchaseTokens(data: ArrayList<String>?): ArrayList<String> {
        val productIds = ArrayList<String>()
        if (!data.isNullOrEmpty()) {
            withContext(Dispatchers.IO) {
                val result = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
                result.purchasesList.forEach { purchase ->
                    if (purchase.products.any { it in data }) {
                        productIds.add(purchase.purchaseToken)
                    }
                }
            }
        }
        return productIds
    }

    fun ensureConnected() {
        if (!billingClient.isReady) {
            // Returning while CONNECTING keeps a second connection attempt from starting on top of
            // one already under way.
            if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTING) {
                return
            }
            billingClient.startConnection(this)

        }
    }

    override fun onBillingServiceDisconnected() {
        // Reported as error -1; no reconnect is started here, and the client built in init has
        // automatic service reconnection enabled.
        listener?.onError(-1)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode

        // On OK, owned purchases are processed before the listener hears onReady.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases()
            listener?.onReady()
        } else {
            listener?.onError(responseCode)
        }
        // The billing config is requested whatever the setup result was.
        val configParams = GetBillingConfigParams.newBuilder().build()
        billingClient.getBillingConfigAsync(configParams) { billingResult, billingConfig ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                configId = billingConfig?.countryCode ?: ""
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with no purchases is passed on as an error with the OK code and
                // Play's debug message, and it still falls through to the query below.
                if (purchases.isNullOrEmpty()) {
                    listener?.onError(responseCode, debugMessage)
                } else {
                    PayUtil.ioLoaderScope.launch {
                        // Product ids of all purchases are flattened into one list, e.g. two
                        // purchases with [a] and [b, c] give [a, b, c]; an empty list is reported
                        // as -1000.
                        val result = purchases.flatMap { purchase -> purchase.products }
                        if (result.isEmpty()) {
                            listener?.onError(-1000, "unknown error")
                        } else {
                            listener?.onUpdatePurchases(result, purchases)
                        }
                    }
                }
            }

            // Cancellation is sent without the debug message, and both non-OK branches return
            // before the purchase query below.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                listener?.onError(BillingClient.BillingResponseCode.USER_CANCELED)
                return
            }

            else -> {
                listener?.onError(responseCode, debugMessage)
                return
            }
        }

        // Only the OK branch gets here, so owned purchases are consumed or acknowledged after each
        // successful flow.
        PayUtil.ioLoaderScope.launch {
            queryPurchases()
        }
    }

    /**
     * Keeps the part before the first colon, e.g. coins_100:$0.99 gives coins_100 and :x gives an
     * empty string; an id without a colon comes back unchanged.
     */
    internal fun extractBeforeColon(productId: String): String {
        return if (productId.contains(":")) {
            try {
                productId.split(":")[0]
            } catch (e: Exception) {
                productId
            }
        } else {
            productId
        }
    }

    companion object {
        /**
         * Volatile together with the second check inside synchronized means getInstance builds at
         * most one manager; only the first call's context is used to build the client.
         */
        @JvmField
        @Volatile
        var instance: GoogleBillingManager? = null

        @SuppressLint("StaticFieldLeak")
        fun getInstance(context: Context): GoogleBillingManager =
            instance ?: synchronized(this) { instance ?: GoogleBillingManager(context).also { instance = it } }
    }

    init {
        // Pending purchases are enabled for one-time products, so purchases can arrive in a
        // pending state, and the purchase passes skip those.
        billingClient = BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()

        // The connection starts right away, and its outcome arrives in onBillingSetupFinished.
        ensureConnected()
    }

}
