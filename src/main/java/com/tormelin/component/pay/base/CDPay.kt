/*
 * Links the stages of a payment: pay creates an order at the pay server, parks the order's
 * parameter with the caller's callback in a single pending slot and starts the store flow, and the
 * billing listener later reports each bought purchase to the pay server and completes the callback
 * whose order id matches. init must come first, since every server request is built from the
 * config it stores, and a price lookup must precede pay for its item to be marked a subscription.
 * Reported tokens are remembered so each purchase reaches the pay server once unless its report
 * fails.
 */
package com.tormelin.component.pay.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.tormelin.component.core.CDComponent
import com.tormelin.component.httpbiz.CDHttpException
import com.tormelin.component.pay.base.model.CDComponentPayConfigs
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayErrorDetailMessage
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.base.model.PurchaseItemMonetization
import com.tormelin.component.pay.base.service.OnPurchaseMonetizationListener
import com.tormelin.component.pay.base.service.PayHttpRequest
import com.tormelin.component.pay.base.service.PayServerApiService
import com.tormelin.component.pay.google.GoogleBillingManager
import com.tormelin.component.pay.google.OnPurchaseListener
import com.tormelin.component.pay.google.purchaseFlow
import com.tormelin.component.pay.google.queryOneTimeProductDetails
import com.tormelin.component.pay.google.querySubscriptionProductDetails
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/**
 * The pay module: creates orders at the pay server, runs the store purchase through Google Play
 * Billing (GoogleBillingManager / purchaseFlow), has the pay server check each bought purchase
 * before anything counts as paid, looks up the store's localised prices and re-checks purchases
 * left unconsumed. Results reach the callers on the main thread.
 */
object CDPay {

    // The store pay types that the Google Play module serves
    private val GOOGLE_PAY_TYPES = setOf(12, 14)

    // Errors of the module itself: the pay server failed or couldn't be reached
    private const val ERROR_PAY_SERVER = 1000

    var merchantId: Long = 0L
        private set
    var mMerchandiseName: String = ""
        private set

    /**
     * Null until init; baseParams then throws, so every server request fails with
     * ERROR_PAY_SERVER.
     */
    @Volatile
    private var config: CDComponentPayConfigs? = null

    @Volatile
    private var moduleListener: OnPayModuleListener? = null

    /**
     * Sent as configVersion in every request body; 0 until set.
     */
    @Volatile
    private var rechargeItemConfigVersion = 0

    /**
     * The callbacks of pay, requestThirdPayUrl and the billing listener are posted through this
     * handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Product ids (without the offer part) that the pay server sells as subscriptions
    private val subscriptionProductIds = ConcurrentHashMap.newKeySet<String>()

    // The purchase waiting for the store: its order id and callback
    @Volatile
    private var pendingPay: Pair<String, IPayCallback>? = null

    // Purchase tokens that are being or have been reported in this process
    private val reportedTokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * onSuccess gets the created order's jump URL and parameter; onFail gets only the error
     * message text.
     */
    interface OnThirdPayUrlListener {
        fun onFail(error: String)

        fun onSuccess(url: String?, parameter: String?)
    }

    /**
     * Its methods are called directly, not through the main handler, so they run on whichever
     * thread raised the event, often inside the loader scope.
     */
    interface OnPayModuleListener {
        /**
         * The pay server has confirmed a store purchase; callbackPayInfo is its answer for the
         * app's own server.
         */
        fun googlePlayPurchaseSuccess(
            cdOrderId: String?,
            isSubscribe: Boolean,
            price: String?,
            sku: String?,
            receiptOriginalJson: String?,
            receiptSignature: String?,
            purchaseToken: String?,
            purchaseTime: Long,
            callbackPayInfo: String
        )

        fun onReceiveReportMessage(payReportMessage: PayErrorDetailMessage)
    }

    fun setRechargeItemConfigVersion(version: Int) {
        rechargeItemConfigVersion = version
    }

    /**
     * Calling it again replaces the config and listener; a server host without a trailing slash
     * gets one, which Retrofit requires of a base URL.
     */
    fun init(config: CDComponentPayConfigs, listener: OnPayModuleListener) {
        this.config = config
        merchantId = config.merchantId
        mMerchandiseName = config.merchandiseName
        moduleListener = listener
        PayHttpRequest.setBaseUrl(config.serverHost.let { if (it.endsWith("/")) it else "$it/" })
    }

    /**
     * Creates the order and starts the store purchase; [callback] hears the outcome once.
     */
    fun pay(activity: Activity, payType: Int, item: PayRequestItem, callback: IPayCallback) {
        // Only pay types 12 and 14 go to the store; any other fails at once, without a server
        // call, through a posted callback.
        if (payType !in GOOGLE_PAY_TYPES) {
            val message = PayErrorDetailMessage(bizMsg = "unsupported pay type $payType")
            report(message)
            mainHandler.post { callback.failed(payType, message) }
            return
        }
        val manager = billingManager(activity)
        // Counts as a subscription only when a price lookup earlier in this process listed the
        // part of its item id that extractBeforeColon keeps.
        item.isSubscription = manager.extractBeforeColon(item.itemId) in subscriptionProductIds
        PayUtil.ioLoaderScope.launch {
            val order = try {
                // If the order fails no store flow starts; the callback gets the server's status
                // code, or ERROR_PAY_SERVER for any other error.
                createOrder(payType, item, null, null, null)
            } catch (e: Exception) {
                val message = errorMessage(e, "create order")
                report(message)
                mainHandler.post { callback.failed(errorCode(e), message) }
                return@launch
            }
            // Set before the store flow starts so the billing listener can match it; it replaces
            // any entry still waiting.
            pendingPay = order.parameter to callback
            purchaseFlow(item, manager, order, activity)
        }
    }

    /**
     * Creates an order for a third-party (web) payment and hands on its links.
     */
    fun requestThirdPayUrl(
        channelExtInfo: String?,
        currencyCode: String?,
        priceAmountMicros: Long?,
        item: PayRequestItem,
        listener: OnThirdPayUrlListener
    ) {
        PayUtil.ioLoaderScope.launch {
            try {
                // Pay type 0 and the caller's currency and price go to the server; nothing is
                // parked as pending, so the billing listener never completes this order.
                val order = createOrder(0, item, channelExtInfo, currencyCode, priceAmountMicros)
                mainHandler.post { listener.onSuccess(order.jumpUrl, order.parameter) }
            } catch (e: Exception) {
                val message = errorMessage(e, "create third pay order")
                report(message)
                mainHandler.post { listener.onFail(message.bizMsg) }
            }
        }
    }

    /**
     * The store's prices of the given products; also learns which products are subscriptions.
     */
    fun requestGooglePurchaseMonetization(
        inAppItemList: ArrayList<String>,
        subsAppItemList: ArrayList<String>,
        listener: OnPurchaseMonetizationListener
    ) {
        PayUtil.ioLoaderScope.launch {
            val manager = billingManager(null)
            // Recorded before the queries and never removed, so a pay started meanwhile already
            // marks these products as subscriptions.
            subsAppItemList.forEach { subscriptionProductIds.add(manager.extractBeforeColon(it)) }
            val inAppResult = ArrayList<PurchaseItemMonetization>()
            val subsResult = ArrayList<PurchaseItemMonetization>()
            // An empty list skips its query and the listener gets an empty result for that kind.
            if (inAppItemList.isNotEmpty()) {
                queryOneTimeProductDetails(inAppItemList, manager, inAppResult)
            }
            if (subsAppItemList.isNotEmpty()) {
                querySubscriptionProductDetails(subsAppItemList, manager, subsResult)
            }
            // Called inside the loader scope, not posted to the main thread like the other
            // callbacks.
            listener.onPurchaseItemMonetizationResult(inAppResult, subsResult)
        }
    }

    /**
     * Consumes or acknowledges what the store reports bought and not yet handled, and has the pay
     * server check it.
     */
    fun checkPayStatus() {
        billingManager(null).queryPurchases()
    }

    /**
     * Hands a message to the module listener (errors and pay events for the app's reporting).
     */
    fun report(message: PayErrorDetailMessage) {
        moduleListener?.onReceiveReportMessage(message)
    }

    private fun billingManager(context: Context?): GoogleBillingManager {
        // With no context it falls back to the context stored by CDComponent.init, which must have
        // run by then.
        val appContext = context?.applicationContext ?: CDComponent.getInstance().appContext
        return GoogleBillingManager.getInstance(appContext).also {
            // The module's listener is attached only when the manager has none, so a listener set
            // earlier is kept.
            if (it.listener == null) {
                it.listener = billingListener
            }
        }
    }

    private val billingListener = object : OnPurchaseListener {
        override fun onReady() {
        }

        override fun onError(code: Int, msg: String?, exception: Throwable?) {
            // Billing errors name no order, so they end whatever purchase is waiting; with nothing
            // waiting they are dropped unreported.
            val callback = takePendingPay(null) ?: return
            // A user cancel goes to cancel() and is not reported.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                mainHandler.post { callback.cancel() }
                return
            }
            val message = PayErrorDetailMessage(bizMsg = msg ?: "", bizContent = "google billing error $code")
            report(message)
            mainHandler.post { callback.failed(code, message) }
        }

        override fun onUpdatePurchases(products: List<String>, purchases: List<Purchase>) {
            purchases.forEach { purchase ->
                val orderId = purchase.accountIdentifiers?.obfuscatedProfileId
                    ?: purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
                // A purchase not yet bought (e.g. pending) fails its waiting callback with the
                // purchase state as code but stays unreported until it is bought.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    // A pending payment is bought later; it is reported when it is restored
                    takePendingPay(orderId)?.let { callback ->
                        val message = PayErrorDetailMessage(bizMsg = "purchase pending", bizContent = "orderId=$orderId")
                        mainHandler.post { callback.failed(purchase.purchaseState, message) }
                    }
                    return@forEach
                }
                // add returns false for a token already seen, so a purchase delivered again is
                // reported once; a failed report removes the token to allow another try.
                if (!reportedTokens.add(purchase.purchaseToken)) {
                    return@forEach
                }
                PayUtil.ioLoaderScope.launch {
                    reportPurchase(orderId, purchase)
                }
            }
        }
    }

    /**
     * Has the pay server check a bought purchase; only its answer makes the order paid.
     */
    private suspend fun reportPurchase(orderId: String, purchase: Purchase) {
        // The billing manager's cached product for this order decides the subscription flag and
        // price; with no entry the purchase counts as one-time and the price is null.
        val local = GoogleBillingManager.instance?.productCache?.get(orderId)
        val isSubscribe = local?.productType == BillingClient.ProductType.SUBS
        val sku = purchase.products.firstOrNull() ?: ""
        val answer = try {
            val body = PayHttpRequest.createRequestBody(
                baseParams() + mapOf(
                    "orderId" to orderId,
                    "productId" to sku,
                    "isSubscribe" to isSubscribe,
                    "purchaseToken" to purchase.purchaseToken,
                    "originalJson" to purchase.originalJson,
                    "signature" to purchase.signature,
                )
            )
            // checked throws on a failing status or a missing answer, which sends the purchase
            // down the failure path below.
            checked(service().reportPurchase(CDComponent.getInstance().sid, body))
        } catch (e: Exception) {
            // Forgetting the token lets the next delivery of this purchase be reported again.
            reportedTokens.remove(purchase.purchaseToken)
            val message = errorMessage(e, "report purchase")
            report(message)
            takePendingPay(orderId)?.let { callback -> mainHandler.post { callback.failed(errorCode(e), message) } }
            return
        }
        // Dropped only after the server confirms, so a retried report still finds the price and
        // type.
        GoogleBillingManager.instance?.productCache?.remove(orderId)
        // A missing payInfo in the answer is passed on as an empty string.
        moduleListener?.googlePlayPurchaseSuccess(
            orderId,
            isSubscribe,
            local?.orderPrice,
            sku,
            purchase.originalJson,
            purchase.signature,
            purchase.purchaseToken,
            purchase.purchaseTime,
            answer["payInfo"] ?: ""
        )
        // The caller hears success only if this order is the one still waiting; purchases with no
        // waiting callback reach the module listener alone.
        takePendingPay(orderId)?.let { callback ->
            mainHandler.post { callback.success(orderId, answer["thirdOrderId"] ?: "") }
        }
    }

    private suspend fun createOrder(
        payType: Int,
        item: PayRequestItem,
        channelExtInfo: String?,
        currencyCode: String?,
        priceAmountMicros: Long?
    ): PayCreateOrderResult {
        val params = baseParams() + mapOf(
            "payType" to payType,
            "productType" to item.productType,
            "isSubscription" to item.isSubscription,
            "itemId" to item.itemId,
            "shopItemId" to item.shopItemId,
            "hwItemId" to item.hwItemId,
            "couponId" to item.couponId,
            "orderPrice" to item.orderPrice,
            "paySource" to item.paySource,
            "customData" to item.payCustomData,
            "channelExtInfo" to channelExtInfo,
            "currencyCode" to currencyCode,
            "priceAmountMicros" to priceAmountMicros,
        )
        // The current session id from CDComponent goes with the body; the result's parameter is
        // what pay parks as the pending order id.
        return checked(service().createOrder(CDComponent.getInstance().sid, PayHttpRequest.createRequestBody(params)))
    }

    private fun baseParams(): Map<String, Any?> {
        // Callers turn this into a failure callback with code 1000 when init has not run.
        val config = config ?: throw CDHttpException(ERROR_PAY_SERVER, "pay module is not initialised")
        return mapOf(
            "appId" to config.appId,
            "merchantId" to config.merchantId,
            "merchandiseName" to config.merchandiseName,
            "version" to config.version,
            "configVersion" to rechargeItemConfigVersion,
            "userId" to CDComponent.getInstance().userId,
        )
    }

    private fun service(): PayServerApiService =
        PayHttpRequest.getApiService(PayServerApiService::class.java, false)

    private fun <T> checked(response: com.tormelin.component.httpbiz.CDHttpRespData<T>): T {
        // A success status without a response object also fails, so callers never receive null.
        if (response.statusCode != PayServerApiService.STATUS_SUCCESS || response.responseObject == null) {
            throw CDHttpException(response.statusCode, response.description)
        }
        return response.responseObject
    }

    /**
     * The waiting purchase's callback, taken once; with an order id, only that order's.
     */
    @Synchronized
    private fun takePendingPay(orderId: String?): IPayCallback? {
        // @Synchronized makes check and clear one step, so of threads racing for the same entry
        // only one gets the callback.
        val pending = pendingPay ?: return null
        // Example: with order A waiting, a call for B returns null and leaves A waiting, while a
        // call with null takes A.
        if (orderId != null && pending.first != orderId) {
            return null
        }
        pendingPay = null
        return pending.second
    }

    /**
     * Server failures keep their status code; network and other errors become ERROR_PAY_SERVER.
     */
    private fun errorCode(e: Exception): Int = (e as? CDHttpException)?.errorCode ?: ERROR_PAY_SERVER

    /**
     * bizContent names the failed step, e.g. create order or report purchase.
     */
    private fun errorMessage(e: Exception, step: String): PayErrorDetailMessage =
        PayErrorDetailMessage(bizMsg = e.message ?: e.toString(), bizContent = step)
}
