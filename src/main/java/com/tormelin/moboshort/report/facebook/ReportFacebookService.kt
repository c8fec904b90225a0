/*
 * Sends purchase and custom events to the Facebook SDK's AppEventsLogger and fetches deferred
 * app-link data for one waiting listener. The SDK is set up in the constructor, so the logger
 * exists as soon as the service is built; init does no work. Each reporting call checks the
 * Facebook flag bit and catches exceptions, so SDK errors are printed rather than thrown to the
 * caller. A deep-link fetch stores the listener, and the async callback hands it the target URI
 * and the elapsed time, then clears it; releaseDeepLink clears it early.
 */
package com.tormelin.moboshort.report.facebook

import android.os.Bundle
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.report.base.thirdservice.IReportFacebookService
import com.tormelin.moboshort.report.base.thirdservice.IReportThirdService
import com.tormelin.moboshort.report.base.thirdservice.OnFacebookDeepLinkListener
import com.didi.drouter.annotation.Service
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import android.content.Context
import java.math.BigDecimal
import java.util.Currency

/**
 * Registered with DRouter as the IReportFacebookService implementation.
 */
@Service(cache = 2, function = [IReportFacebookService::class])
class ReportFacebookService : IReportFacebookService {
    /**
     * This stays null if SDK setup throws. Every logging call goes through ?., so events are then
     * dropped silently.
     */
    private var appEventsLogger: AppEventsLogger? = null
    /**
     * The listener for the single pending deferred fetch. It is cleared after its callback runs,
     * when the fetch fails, or by releaseDeepLink.
     */
    private var deepLinkListener: OnFacebookDeepLinkListener? = null

    init {
        try {
            FacebookSdk.sdkInitialize(CDApplication.appContext)
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            AppEventsLogger.activateApp(CDApplication.application)
            appEventsLogger = AppEventsLogger.newLogger(CDApplication.appContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun init(context: Context) {

    }

    override fun rechargeSuccess(price: String, seriesId: String, flag: Int) {
        // Acts only when the Facebook bit is set. For example, flag 0x06 passes because 0x06 and
        // 0x02 is 0x02, while 0x04 alone is skipped.
        if (flag and IReportThirdService.FLAG_FACEBOOK_REPORT_ENABLE == IReportThirdService.FLAG_FACEBOOK_REPORT_ENABLE) {
            try {
                // A price that cannot be parsed, such as "free", falls back to 0.0 and the
                // purchase is still logged. A price of "4.99" logs 4.99 USD.
                var priceDouble = 0.0
                try {
                    priceDouble = price.toDouble()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                appEventsLogger?.logPurchase(
                    BigDecimal.valueOf(priceDouble),
                    Currency.getInstance("USD")
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun googlePlayPurchase(
        isSubscribe: Boolean,
        price: String,
        sku: String,
        receiptOriginalJson: String,
        receiptSignature: String,
        purchaseToken: String,
        purchaseTime: Long
    ) {

    }

    override fun reportEvent(eventName: String, paramsMap: Map<String, String>, flag: Int) {
        if (flag and IReportThirdService.FLAG_FACEBOOK_REPORT_ENABLE == IReportThirdService.FLAG_FACEBOOK_REPORT_ENABLE) {
            try {
                // An empty map logs only the event name; otherwise each entry becomes a string
                // extra in the Bundle.
                if (paramsMap.isEmpty()) {
                    appEventsLogger?.logEvent(eventName)
                } else {
                    val params: Bundle = Bundle()
                    for ((key, value) in paramsMap.entries) {
                        try {
                            params.putString(key, value)
                        } catch (e: Exception) {
                        }
                    }
                    // The Bundle is empty here only if every putString failed. In that case the
                    // event is logged without parameters instead of with an empty Bundle.
                    if (params.isEmpty) {
                        appEventsLogger?.logEvent(eventName)
                    } else {
                        appEventsLogger?.logEvent(eventName, params)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Passes the target URI and the time spent since the request to the listener, then drops the listener
    private fun handleDeepLinkData(data: AppLinkData?, requestStartTs: Long) {
        try {
            val deepLink = data?.targetUri?.toString() ?: ""
            deepLinkListener?.onDeepLinkReceived(deepLink, System.currentTimeMillis() - requestStartTs)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            deepLinkListener = null
        }
    }

    override fun startFetchDeepLink(listener: OnFacebookDeepLinkListener) {
        // Set before the fetch starts so the callback can find it; a second call replaces any
        // earlier listener.
        this.deepLinkListener = listener
        try {
            // Captured before the async request so the callback can report the elapsed
            // milliseconds.
            val requestStartTs = System.currentTimeMillis()
            AppLinkData.fetchDeferredAppLinkData(CDApplication.application) { data ->
                handleDeepLinkData(data, requestStartTs)
            }
        } catch (e: Exception) {
            // A synchronous failure drops the listener, so it is never called for this fetch.
            deepLinkListener = null
        }
    }

    override fun releaseDeepLink() {
        // A fetch callback that arrives after this call reaches no listener.
        deepLinkListener = null
    }
}
