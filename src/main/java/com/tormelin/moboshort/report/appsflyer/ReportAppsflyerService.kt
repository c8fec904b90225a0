/*
 * Starts the AppsFlyer SDK when the service object is constructed, captures its install
 * attribution data and unified deep link, and forwards purchase, cart, content-view and custom
 * events to AppsFlyer. The constructor registers two SDK callbacks that store their results in
 * paired fields. Each pair reaches its listener through a synchronized notify method, which fires
 * once, whichever of the data or the listener arrives second. Event methods catch and print
 * exceptions instead of throwing them to callers.
 */
package com.tormelin.moboshort.report.appsflyer

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.report.base.thirdservice.IReportAppsflyerService
import com.tormelin.moboshort.report.base.thirdservice.OnAppsflyerDeepLinkListener
import com.tormelin.moboshort.report.base.thirdservice.OnAppsflyerUnifiedDeepLinkListener
import com.didi.drouter.annotation.Service
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registered with DRouter as the IReportAppsflyerService implementation; all SDK setup runs in the
 * constructor.
 */
@Service(function = [IReportAppsflyerService::class], cache = 2)
class ReportAppsflyerService : IReportAppsflyerService {

    /**
     * Gson JSON of the conversion data map. It is null until the callback runs, when the map is
     * null, the call fails or serialization fails, and again after delivery.
     */
    private var mAppsflyerReferStr: String? = null
    private var mAppsflyerDeepLinkStr: String? = null
    /**
     * Holds the wall-clock start time until a conversion callback runs, then the elapsed
     * milliseconds. For example, a start at 1000 and an answer at 1350 give 350. It stays 0 when
     * AppsFlyer is disabled.
     */
    private var mAttributionRequestTs: Long = 0
    private var mOnAppsflyerDeepLinkListener: OnAppsflyerDeepLinkListener? = null

    /**
     * Unified deep link state mirrors the conversion fields: the deep link value, its full
     * toString form, and the same start-then-elapsed timing.
     */
    private var mUnifiedDeepLinkStr: String? = null
    private var mUnifiedDeepLinkRawStr: String? = null
    private var mUnifiedDeepLinkRequestTs: Long = 0
    private var mOnUnifiedDeepLinkListener: OnAppsflyerUnifiedDeepLinkListener? = null

    /**
     * The whole setup sits in one try, so a missing app key or any SDK exception leaves the
     * service built but without callbacks, and afuid stays unset.
     */
    init {
        try {
            val appKey = CDApplication.appContext.resources.getString(R.string.appflyers_app_key)

            if (CDConfigs.isAppsflyerEnabled()) {
                val unifiedDeepLinkStartTs = System.currentTimeMillis()
                mUnifiedDeepLinkRequestTs = unifiedDeepLinkStartTs
                // The start time is kept in a local, so the lambda computes elapsed time without
                // reading the field it overwrites.
                AppsFlyerLib.getInstance().subscribeForDeepLink { deepLinkResult: DeepLinkResult ->
                    mUnifiedDeepLinkRequestTs = System.currentTimeMillis() - unifiedDeepLinkStartTs

                    // Any status other than FOUND, or a FOUND result without a deep link, clears
                    // both strings. The notify call then delivers nothing because the raw string
                    // is blank.
                    if (deepLinkResult.status != DeepLinkResult.Status.FOUND || deepLinkResult.deepLink == null) {
                        mUnifiedDeepLinkRawStr = null
                        mUnifiedDeepLinkStr = null

                        tryNotifyOnUnifiedDeepLinkListener()
                        return@subscribeForDeepLink
                    }

                    val deepLink = deepLinkResult.deepLink
                    var rawStr: String? = null
                    try {
                        // toString and deepLinkValue are guarded separately, so a failure in one
                        // still keeps the other.
                        rawStr = deepLink.toString()
                    } catch (_: Exception) {
                    }
                    mUnifiedDeepLinkRawStr = rawStr
                    var dlStr: String? = null
                    try {
                        dlStr = deepLink.deepLinkValue
                    } catch (_: Exception) {
                    }

                    mUnifiedDeepLinkStr = dlStr

                    tryNotifyOnUnifiedDeepLinkListener()
                }
            }

            // When AppsFlyer is disabled, the SDK is still initialized and started, only with no
            // conversion listener and no deep link subscription.
            val conversionListener: AppsFlyerConversionListener? =
                if (CDConfigs.isAppsflyerEnabled()) {
                    mAttributionRequestTs = System.currentTimeMillis()
                    object : AppsFlyerConversionListener {
                        override fun onConversionDataSuccess(data: Map<String, Any>?) {
                            mAttributionRequestTs = System.currentTimeMillis() - mAttributionRequestTs
                            if (null == data) {
                                mAppsflyerReferStr = null
                                mAppsflyerDeepLinkStr = null

                                tryNotifyOnDeepLinkListener()
                                return
                            }

                            var dlStr: String? = null
                            try {
                                // A missing af_dp key yields an empty string rather than null, so
                                // the deep link string is non-null whenever data is present.
                                dlStr = data["af_dp"]?.toString() ?: ""
                            } catch (_: Exception) {
                            }
                            mAppsflyerDeepLinkStr = dlStr

                            var referStr: String? = null
                            try {
                                // The whole map is serialized, and this JSON is what the notify
                                // method requires to be non-blank before it delivers.
                                referStr = Gson().toJson(data)
                            } catch (_: Exception) {
                            }
                            mAppsflyerReferStr = referStr

                            tryNotifyOnDeepLinkListener()
                        }

                        // A failure clears both strings, so a waiting listener stays registered
                        // and is not called.
                        override fun onConversionDataFail(errorMessage: String) {
                            mAttributionRequestTs = System.currentTimeMillis() - mAttributionRequestTs
                            mAppsflyerReferStr = null
                            mAppsflyerDeepLinkStr = null
                            tryNotifyOnDeepLinkListener()
                        }
                        // Open attribution and its failure are ignored; only conversion data feeds
                        // the listener.
                        override fun onAppOpenAttribution(data: Map<String?, String?>) {
                        }
                        override fun onAttributionFailure(errorMessage: String) {
                        }
                    }
                } else {
                    mAttributionRequestTs = 0
                    null
                }
            val afLib = AppsFlyerLib.getInstance()
            afLib.init(appKey, conversionListener, CDApplication.appContext)
            // The customer user id is the Android ID from the app component, and it is set before
            // start.
            val uid = AppGlobal.cdComponent.androidId
            afLib.setCustomerUserId(uid)
            afLib.start(CDApplication.appContext)

            // The UID can be blank right after start; checkAppsflyerUID then polls for it.
            val afUid = afLib.getAppsFlyerUID(CDApplication.appContext)
            CDConfigs.afuid = afUid
            checkAppsflyerUID()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Polls on the global IO scope with one read every 5 seconds. It stops at the first non-blank
     * UID or after 6 blank reads, about 30 seconds, and leaves afuid blank if none arrives.
     */
    private fun checkAppsflyerUID() {
        if (!CDConfigs.afuid.isNullOrBlank()) {
            return
        }

        // 最多重试 6 次，每次间隔 5 秒
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            var count = 0
            while (true) {
                // 延时
                delay(5000)

                val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(CDApplication.appContext)
                if (!uid.isNullOrBlank()) {
                    CDConfigs.afuid = uid
                    break
                }

                count++
                if (count >= 6) {
                    break
                }
            }
        }
    }

    /**
     * Synchronized because SDK callbacks and setOnDeepLinkListener can call it from different
     * threads. Delivery needs both a listener and a non-blank refer string.
     */
    @Synchronized
    private fun tryNotifyOnDeepLinkListener() {
        if (null == mOnAppsflyerDeepLinkListener) {
            return
        }

        if (null == mAppsflyerReferStr || mAppsflyerReferStr!!.isBlank()) {
            return
        }

        mOnAppsflyerDeepLinkListener?.onDeepLinkReceived(
            mAppsflyerReferStr,
            mAppsflyerDeepLinkStr,
            mAttributionRequestTs
        )

        // Clearing the data and the listener makes delivery one-shot. A listener set afterwards
        // gets nothing until new conversion data arrives.
        mAppsflyerReferStr = null
        mAppsflyerDeepLinkStr = null
        mOnAppsflyerDeepLinkListener = null
    }

    /**
     * Follows the same one-shot rule for unified deep links. It is keyed on the raw string rather
     * than the deep link value, so a link without a value is still delivered.
     */
    @Synchronized
    private fun tryNotifyOnUnifiedDeepLinkListener() {
        if (null == mOnUnifiedDeepLinkListener) {
            return
        }

        if (null == mUnifiedDeepLinkRawStr || mUnifiedDeepLinkRawStr!!.isBlank()) {
            return
        }

        mOnUnifiedDeepLinkListener?.onUnifiedDeepLinkReceived(
            mUnifiedDeepLinkRawStr,
            mUnifiedDeepLinkStr,
            mUnifiedDeepLinkRequestTs
        )

        mUnifiedDeepLinkRawStr = null
        mUnifiedDeepLinkStr = null
        mOnUnifiedDeepLinkListener = null
    }

    /**
     * Setup happens in the constructor, so this hook does nothing.
     */
    override fun init(context: Context) {

    }

    override fun rechargeSuccess(
        price: String,
        seriesId: String,
        flag: Int
    ) {
        // 自定义优先级标记，仅 0x10 位为 1 时上报给该渠道
        if (flag and 0x10 != 0x10) {
            return
        }

        // For example, flag 0x11 passes because 0x11 and 0x10 is 0x10, while 0x01 returns early.
        // An unparseable price such as "abc" is then reported as revenue 0.0 rather than dropped.
        try {
            val priceDouble = try {
                price.toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                0.0
            }

            val eventValues = HashMap<String, Any>()
            eventValues.put("af_revenue", priceDouble)
            eventValues.put("af_currency", "USD")
            eventValues.put("af_content_id", seriesId)
            // Only purchases carry the logged-in user id, which is separate from the Android ID
            // set as customer user id.
            eventValues.put("af_customer_user_id", AppGlobal.cdComponent.userId)
            AppsFlyerLib.getInstance().logEvent(CDApplication.appContext, "af_purchase", eventValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @param seriesId 剧集Id
     * @param price 价格
     */
    override fun reportAddToCart(seriesId: String, price: String) {
        // Uses the same 0.0 price fallback as rechargeSuccess, but there is no flag check, so cart
        // events are always sent.
        try {
            val priceDouble = try {
                price.toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                0.0
            }

            val eventValues = HashMap<String, Any>()
            eventValues.put("af_price", priceDouble)
            eventValues.put("af_currency", "USD")
            eventValues.put("af_content_id", seriesId)
            AppsFlyerLib.getInstance().logEvent(
                CDApplication.appContext,
                "af_add_to_cart",
                eventValues
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun reportContentView(seriesId: String) {
        try {
            val eventValues = HashMap<String, Any>()
            eventValues.put("af_content_id", seriesId)
            AppsFlyerLib.getInstance().logEvent(
                CDApplication.appContext,
                "af_content_view",
                eventValues
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun reportEvent(
        eventName: String,
        paramsMap: Map<String, String>,
        flag: Int
    ) {
        // 自定义优先级标记，仅 0x10 位为 1 时上报给该渠道
        if (flag and 0x10 != 0x10) {
            return
        }

        try {
            val eventValues = HashMap<String, Any>()
            // String values are copied unchanged, and the event name is passed through as given.
            for (entry in paramsMap) {
                try {
                    eventValues[entry.key] = entry.value
                } catch (_: Exception) {
                }
            }

            AppsFlyerLib.getInstance()
                .logEvent(CDApplication.appContext, eventName, eventValues)
        } catch (e: Exception) {
            e.printStackTrace()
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

    /**
     * Passing null clears the listener. A non-null listener receives already stored conversion
     * data at once, on the caller's thread.
     */
    override fun setOnDeepLinkListener(listener: OnAppsflyerDeepLinkListener?) {
        mOnAppsflyerDeepLinkListener = listener

        tryNotifyOnDeepLinkListener()
    }

    /**
     * Works like setOnDeepLinkListener, but for the stored unified deep link.
     */
    override fun setOnUnifiedDeepLinkListener(listener: OnAppsflyerUnifiedDeepLinkListener?) {
        mOnUnifiedDeepLinkListener = listener

        tryNotifyOnUnifiedDeepLinkListener()
    }
}
