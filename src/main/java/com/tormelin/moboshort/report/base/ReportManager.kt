/*
 * ReportManager forwards app events and purchases to up to four tracking services looked up
 * through the router, and uploads the device advertising id to the backend. init must run first:
 * until it does, every service field is null and each report call does nothing. Each forwarding
 * call sits in its own try, so a failing or absent service neither stops the others nor reaches
 * the caller. The advertising-id upload runs on the object's own IO coroutine scope, off the
 * caller's thread.
 */
package com.tormelin.moboshort.report.base

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.router.CDRouter
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.report.base.thirdservice.IReportAppsflyerService
import com.tormelin.moboshort.report.base.thirdservice.IReportFacebookService
import com.tormelin.moboshort.report.base.thirdservice.IReportFirebaseService
import com.tormelin.moboshort.report.base.thirdservice.IReportKochavaService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ReportManager {

    /**
     * Set before the lookups, so a later init call returns at once even if some lookups threw.
     */
    private var initialized = false
    /**
     * Public getter lets callers reach a service directly; it stays null if init has not run or
     * its lookup failed.
     */
    var facebookService: IReportFacebookService? = null
        private set
    var firebaseService: IReportFirebaseService? = null
        private set
    var kochavaService: IReportKochavaService? = null
        private set
    var appsflyerService: IReportAppsflyerService? = null
        private set

    fun init() {
        if (!initialized) {
            initialized = true
            // Each lookup has its own try, so one missing service leaves the others usable and
            // only its field stays null.
            try {
                facebookService = CDRouter.invokeRouterService(IReportFacebookService::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                firebaseService = CDRouter.invokeRouterService(IReportFirebaseService::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                kochavaService = CDRouter.invokeRouterService(IReportKochavaService::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                appsflyerService = CDRouter.invokeRouterService(IReportAppsflyerService::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Built with the object and used only by reportGoogleAdId.
     */
    private val scope = KtCoroutineUtil.ioCoroutineScope("CDReportManager")

    /**
     * 谷歌支付成功
     */
    fun googlePlayPurchase(
        isSubscribe: Boolean,
        price: String,
        sku: String,
        receiptOriginalJson: String,
        receiptSignature: String,
        purchaseToken: String,
        purchaseTime: Long
    ) {
        // Errors are caught as Throwable and dropped, so a throwing service neither reaches the
        // caller nor skips the services after it.
        try {
            facebookService?.googlePlayPurchase(
                isSubscribe,
                price,
                sku,
                receiptOriginalJson,
                receiptSignature,
                purchaseToken,
                purchaseTime
            )
        } catch (e: Throwable) {
        }
        try {
            firebaseService?.googlePlayPurchase(
                isSubscribe,
                price,
                sku,
                receiptOriginalJson,
                receiptSignature,
                purchaseToken,
                purchaseTime
            )
        } catch (e: Throwable) {
        }
        try {
            kochavaService?.googlePlayPurchase(
                isSubscribe,
                price,
                sku,
                receiptOriginalJson,
                receiptSignature,
                purchaseToken,
                purchaseTime
            )
        } catch (e: Throwable) {
        }
        try {
            appsflyerService?.googlePlayPurchase(
                isSubscribe,
                price,
                sku,
                receiptOriginalJson,
                receiptSignature,
                purchaseToken,
                purchaseTime
            )
        } catch (e: Throwable) {
        }
    }

    fun rechargeSuccess(price: String, seriesId: Long = 0) {
        // A seriesId of 0 means no series: rechargeSuccess("4.99") sends an empty id, while
        // seriesId 123 sends "123".
        val id = if (seriesId == 0L) "" else seriesId.toString()
        try {
            facebookService?.rechargeSuccess(price, id)
        } catch (e: Throwable) {
        }
        try {
            firebaseService?.rechargeSuccess(price, id)
        } catch (e: Throwable) {
        }
        try {
            kochavaService?.rechargeSuccess(price, id)
        } catch (e: Throwable) {
        }
        try {
            appsflyerService?.rechargeSuccess(price, id)
        } catch (e: Throwable) {
        }
    }

    // 上报af事件，内容浏览
    fun reportAFContentView(seriesId: Long) {
        try {
            // Only the appsflyer service receives this event, using the same 0-to-empty id
            // mapping.
            appsflyerService?.reportContentView(if (seriesId == 0L) "" else seriesId.toString())
        } catch (e: Throwable) {
        }
    }

    /**
     * 上报af事件，加入购物车
     */
    fun reportAFAddToCartEvent(seriesId: Long, price: String) {
        try {
            // Only the appsflyer service receives this event.
            appsflyerService?.reportAddToCart(
                if (seriesId == 0L) "" else seriesId.toString(),
                price
            )
        } catch (e: Throwable) {
        }
    }

    /**
     * 上报事件
     */
    fun reportEvent(
        eventName: String,
        paramsMap: MutableMap<String, String> = HashMap(),
        flag: Int = 30
    ) {
        // Names such as "" or "  " are dropped before any service sees them.
        if (eventName.isBlank()) {
            return
        }
        try {
            // The same map instance goes to all four services, so changes one service makes to it
            // are seen by those called after it.
            facebookService?.reportEvent(eventName, paramsMap, flag)
        } catch (e: Throwable) {
        }
        try {
            firebaseService?.reportEvent(eventName, paramsMap, flag)
        } catch (e: Throwable) {
        }
        try {
            kochavaService?.reportEvent(eventName, paramsMap, flag)
        } catch (e: Throwable) {
        }
        try {
            appsflyerService?.reportEvent(eventName, paramsMap, flag)
        } catch (e: Throwable) {
        }
    }

    // 客户端上报idfa给服务端
    fun reportGoogleAdId() {
        scope.launch {
            try {
                // The cached id is tried first; only when it is blank is a fresh request made, and
                // a non-blank result is cached for later calls.
                var idfa = AppGlobal.cdComponent.getGoogleAdId() ?: ""
                if (idfa.isBlank()) {
                    // 未获取到，请求获取
                    idfa = AppGlobal.cdComponent.requestGoogleAdId() ?: ""
                    if (idfa.isNotBlank()) {
                        AppGlobal.cdComponent.setGoogleAdId(idfa)
                    }
                }
                val accountId = CDAccountManager.userInfo.id
                // When not logged in, this waits a single second and then continues whether or not
                // login has finished; the id is not checked again.
                if (accountId == 0L) {
                    // 未登录，等待登录中
                    delay(1000)
                }
                val params = HashMap<String, Any>()
                // With a blank id the params stay empty and the upload is still sent.
                if (idfa.isNotBlank()) {
                    params["idfa"] = idfa
                }
                // The service and request body are created inside the retried block, so each
                // attempt builds them again.
                VideoHttpRequest.httpExecuteWithRetry {
                    val apiService = VideoHttpRequest.getApiService(ReportApiService::class.java)
                    val requestBody = VideoHttpRequest.createRequestBody(params)
                    apiService.uploadIdfa(requestBody)
                }
            } catch (e: Exception) {
                // Any exception from the lookup or upload ends this coroutine after printing,
                // without reaching the caller.
                e.printStackTrace()
            }
        }
    }

}
