/*
 * Runs the app's payment flows on top of the CDPay module: it sets CDPay up once, caches store
 * prices for the configured goods, and sends each purchase either to CDPay's own pay flow or to an
 * H5 payment page opened in a custom tab, web view or browser. dispatchPay chooses the route from
 * the server pay code. pay remembers the last pay type in prefs, shows a progress dialog, reports
 * order analytics and posts the outcome on the LiveEventBus keys rechargeSuccess, rechargeFailed
 * or rechargeCancel. The price helpers read inAppItems and subsItems, which stay empty until
 * updateSkuList's callback fills them, so until then they return empty strings or null.
 */
package com.tormelin.moboshort.repository

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.IPayCallback
import com.tormelin.component.pay.base.model.CDComponentPayConfigs
import com.tormelin.component.pay.base.model.PayErrorDetailMessage
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.base.model.PurchaseItemMonetization
import com.tormelin.component.pay.base.service.OnPurchaseMonetizationListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.GsonUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PayLinkEntity
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

object PayBizManager {

    @Volatile
    private var payModuleInitialized = false
    /**
     * Monitor that serialises the one-time CDPay.init in ensurePayModuleInit.
     */
    private val initLock = Any()

    /**
     * Store-priced one-time items keyed by itemId, written only by updateSkuList's callback. Later
     * refreshes overwrite entries and never remove them. payH5WithCreateOrder and the price
     * helpers read this map.
     */
    private val inAppItems: HashMap<String, PurchaseItemMonetization> = HashMap()
    /**
     * Store-priced subscription items keyed by itemId, filled the same way; formatPriceTemplate
     * and formatPriceTemplateWithRate look only here.
     */
    private val subsItems: HashMap<String, PurchaseItemMonetization> = HashMap()

    /**
     * 更新SkuList
     */
    fun updateSkuList() {
        // Fire-and-forget on the IO scope. If the response fails, has no data or isDataValid() is
        // false, nothing is requested and both maps keep their previous contents.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val response = PayRepository.getInstance().getGoodsConfig()
            val data = response.data
            if (response.isSuccess && data != null && data.isDataValid()) {
                // Hands the server's item lists to CDPay, which reports the store pricing back
                // through the listener below.
                CDPay.requestGooglePurchaseMonetization(
                    data.inAppItemList,
                    data.subsAppItemList,
                    object : OnPurchaseMonetizationListener {
                        override fun onPurchaseItemMonetizationResult(
                            inAppItemList: ArrayList<PurchaseItemMonetization>,
                            subsAppItemList: ArrayList<PurchaseItemMonetization>
                        ) {
                            // Keyed by itemId, so a duplicate id in one result keeps the last
                            // entry.
                            inAppItemList.forEach {
                                inAppItems[it.itemId] = it
                            }
                            subsAppItemList.forEach {
                                subsItems[it.itemId] = it
                            }
                        }
                    }
                )
            }
        }
    }


    /**
     * 打开充值中心
     * @param rechargeTarget 用户充值目的
     */
    fun openRechargeCenter(
        activity: Activity?,
        rechargeTarget: Int = -1
    ) {
        RechargeCenterActivity.open(activity)
    }

    /**
     * H5支付（先创建订单获取支付链接）
     */
    private fun payH5WithCreateOrder(
        activity: Activity?,
        requestCode: Int,
        payRequestItem: PayRequestItem?,
        paymentTypeInfo: PaymentTypeInfo?,
        rechargeTarget: Int,
        rechargeExtParam: String,
        channelExtInfo: String?
    ) {
        // Initialisation runs before the null checks, so CDPay is set up even when this returns
        // early.
        ensurePayModuleInit()
        if (null == activity || null == payRequestItem) return
        // Uses the one-time price first, then the subscription price. If neither is cached, the
        // currency code and micros go to CDPay as null.
        val purchaseItemMonetization =
            inAppItems[payRequestItem.itemId] ?: subsItems[payRequestItem.itemId]
        // The dialog stays up while CDPay requests the URL and is dismissed in both onFail and
        // onSuccess.
        val progressDialog = SimpleProgressDialog(activity)
        progressDialog.show()
        CDPay.requestThirdPayUrl(
            channelExtInfo,
            purchaseItemMonetization?.priceCurrencyCode,
            purchaseItemMonetization?.priceAmountMicros,
            payRequestItem,
            object : CDPay.OnThirdPayUrlListener {
                override fun onFail(error: String) {
                    // runCatching keeps an exception from dismissing the dialog inside the
                    // callback.
                    runCatching { progressDialog.dismiss() }
                }

                override fun onSuccess(url: String?, parameter: String?) {
                    // A null url or parameter is treated as empty. When both are blank, nothing is
                    // opened.
                    val u = url ?: ""
                    val p = parameter ?: ""
                    try {
                        progressDialog.dismiss()
                        if (u.isBlank() && p.isBlank()) {
                            return
                        }
                        // Fallback opener for the short URL: with tpSide 1 it tries a custom tab,
                        // then an in-app web view if that fails; otherwise it opens the external
                        // browser. Every launch in this file uses the same request code 20031321.
                        fun openShortBrowser(url: String) {
                            if (paymentTypeInfo?.tpSide == 1) {
                                if (!AppUtil.openCustomTab(activity, url)) {
                                    CDWebViewActivity.startWebViewForResult(activity, url, 20031321)
                                }
                            } else {
                                AppUtil.openUrlInBrowser(activity, url, 20031321)
                            }
                        }
                        // The parameter is read as PayLinkEntity JSON. If it doesn't parse to an
                        // entity, only the short URL is tried.
                        val entity = GsonUtil.fromJson(p, PayLinkEntity::class.java)
                        if (null != entity) {
                            if (canHandleDeepLink(activity, entity.schemeUrl)
                                && AppUtil.openUrlInBrowser(activity, entity.schemeUrl, 20031321)
                            ) {
                                return
                            }
                            if (paymentTypeInfo?.tpSide == 1) {
                                // canHandleDeepLink accepts any http or https URL without
                                // resolving it, so a web normalLink always takes this branch.
                                if (canHandleDeepLink(activity, entity.normalLink)) {
                                    if (!AppUtil.openCustomTab(activity, entity.normalLink)) {
                                        CDWebViewActivity.startWebViewForResult(activity, entity.normalLink, 20031321)
                                    }
                                    return
                                }
                            } else {
                                if (canHandleDeepLink(activity, entity.appLinkUrl)) {
                                    AppUtil.openUrlInBrowser(activity, entity.appLinkUrl, 20031321)
                                    return
                                }
                                if (canHandleDeepLink(activity, entity.normalLink)) {
                                    AppUtil.openUrlInBrowser(activity, entity.normalLink, 20031321)
                                    return
                                }
                            }
                        }
                        // 唤醒失败从短链接获取
                        openShortBrowser(u)
                    } catch (e: Throwable) {
                    }
                }
            }
        )
    }

    /**
     * 拉起H5支付页面
     * @param requestCode 请求码
     * @param rechargeTarget       用户充值目的
     * @param rechargeExtParam     用户充值扩展参数
     */
    private fun payH5(
        activity: Activity?,
        requestCode: Int,
        payRequestItem: PayRequestItem?,
        paymentTypeInfo: PaymentTypeInfo?,
        rechargeTarget: Int,
        rechargeExtParam: String,
    ) {
        // Initialisation runs before the guards, as in the create-order path.
        ensurePayModuleInit()
        if (null == activity || null == payRequestItem) return
        // Without payment type info there is no href to build from, so nothing opens.
        if (paymentTypeInfo == null) return
        // Runs on the main scope so that the URL building and the activity launch happen there.
        KtCoroutineUtil.mainCoroutineScope().launch {
            try {
                // Starts from the channel's href and adds query parameters; appendQueryParameter
                // URL-encodes each value.
                val uriBuilder = Uri.parse(paymentTypeInfo.href).buildUpon()
                uriBuilder.appendQueryParameter(
                    "zfChanelId",
                    paymentTypeInfo.payId.toString()
                )
                // Sends orderPrice times 100, rounded. For example, "4.99" gives
                // 499.00000000000006, which rounds to 499. A price that doesn't parse sends 0.
                uriBuilder.appendQueryParameter(
                    "Amount",
                    ((payRequestItem.orderPrice.toDoubleOrNull() ?: 0.0) * 100).roundToInt().toString()
                )
                uriBuilder.appendQueryParameter("pm_id", paymentTypeInfo.pmId)
                uriBuilder.appendQueryParameter("shopItemId", payRequestItem.shopItemId)
                uriBuilder.appendQueryParameter("couponid", payRequestItem.couponId)
                uriBuilder.appendQueryParameter("ShopItem", payRequestItem.shopItemId)
                uriBuilder.appendQueryParameter("zfmentType", paymentTypeInfo.pmId)
                // User id of the account currently held by CDAccountManager.
                val uid = CDAccountManager.userInfo.id.toString()
                uriBuilder.appendQueryParameter("userid", uid)
                uriBuilder.appendQueryParameter("CustomData", payRequestItem.payCustomData)
                uriBuilder.appendQueryParameter("ItemId", payRequestItem.itemId)
                uriBuilder.appendQueryParameter("AppVer", CDConfigs.versionCode.toString())
                uriBuilder.appendQueryParameter("version", CDConfigs.versionCode.toString())
                uriBuilder.appendQueryParameter("bu", "video")
                uriBuilder.appendQueryParameter("Core", "2")
                uriBuilder.appendQueryParameter("OsType", "4")
                uriBuilder.appendQueryParameter("code", paymentTypeInfo.code.toString())
                uriBuilder.appendQueryParameter(
                    "ProductId",
                    CDConfigs.shortId.toString()
                )

                // Joins package name and item id with a pipe, e.g. "com.tormelin.moboshort|abc"
                // for itemId "abc".
                uriBuilder.appendQueryParameter(
                    "ExtInfo",
                    activity.packageName + "|" + payRequestItem.itemId
                )
                val targetUrl = uriBuilder.build().toString()

                // Same opener choice as the create-order path: with tpSide 1 a custom tab, falling
                // back to the web view; otherwise the external browser.
                if (paymentTypeInfo.tpSide == 1) {
                    if (!AppUtil.openCustomTab(activity, targetUrl)) {
                        CDWebViewActivity.startWebViewForResult(activity, targetUrl, 20031321)
                    }
                } else {
                    AppUtil.openUrlInBrowser(activity, targetUrl, 20031321, false)
                }
            } catch (e: Exception) {
                // Any failure while building or launching is only printed; the caller gets no
                // signal.
                e.printStackTrace()
            }
        }
    }

    /**
     * @param payType 支付类型（为0时沿用上次的支付类型）
     * @param rechargeTarget 用户充值目的
     * @param rechargeExtParam 用户充值扩展参数
     */
    fun pay(
        activity: Activity?,
        payRequestItem: PayRequestItem?,
        payType: Int = 0,
        rechargeTarget: Int = -1,
        rechargeExtParam: String = "",
        localRechargeEventModel: LocalRechargeEventModel? = null,
        seriesId: Long = 0,
    ) {
        // Runs before any early return, so CDPay is set up even when the purchase is abandoned.
        ensurePayModuleInit()

        // 广告加购事件上报
        payRequestItem?.let {
            // The add-to-cart event is sent before the activity checks, so it is reported even
            // when pay returns early.
            ReportManager.reportAFAddToCartEvent(seriesId, it.orderPrice)
        }

        if (null == activity || null == payRequestItem) return
        // A destroyed or finishing activity stops the flow before any dialog or order event.
        if (activity.isDestroyed || activity.isFinishing) return
        // payType 0 reuses the stored lastPayType. If nothing is stored (0), the default is 3 when
        // isRechargeChannelV2() is true, else 1. For example, with no history and V2 on, type
        // becomes 3.
        val type = if (payType == 0) {
            val t = AppPrefs.payPrefs.getInt("lastPayType", 0)
            if (t == 0) {
                if (CDConfigs.isRechargeChannelV2()) {
                    3
                } else {
                    1
                }
            } else {
                t
            }
        } else payType

        // Stores the resolved type, so the next call with payType 0 reuses it.
        AppPrefs.payPrefs.putInt("lastPayType", type)

        // Maps internal types 1 to 4 onto CDPay codes 14, 3, 12 and 24; dispatchPay does the
        // reverse. Any other stored type falls back to 12 or 14 according to
        // isRechargeChannelV2().
        val payType = when (type) {
            1 -> 14
            2 -> 3
            3 -> 12
            4 -> 24
            else -> {
                if (CDConfigs.isRechargeChannelV2()) {
                    12
                } else {
                    14
                }
            }
        }

        // The order-creation event is sent only when an event model is given, and always before
        // CDPay.pay.
        reportOrderCreate(localRechargeEventModel)

        val progressDialog = SimpleProgressDialog(activity)
        progressDialog.show()
        // Each outcome dismisses the dialog and posts a LocalRechargeResult carrying
        // rechargeTarget and rechargeExtParam on its own bus key.
        CDPay.pay(activity, payType, payRequestItem, object : IPayCallback {
            override fun cancel() {
                runCatching { progressDialog.dismiss() }
                // A cancel is reported as an order failure with a fixed reason and shows no toast.
                reportOrderFail(localRechargeEventModel, "用户主动取消支付")
                LiveEventBus.get<LocalRechargeResult>("rechargeCancel")
                    .post(LocalRechargeResult(rechargeTarget, rechargeExtParam))
            }

            override fun failed(errorCode: Int, payReportMessage: PayErrorDetailMessage?) {
                runCatching { progressDialog.dismiss() }
                ToastUtil.showToast(R.string.recharge_fail)
                // The failure reason is the module's bizMsg, or empty when no message is given.
                val errorMessage = payReportMessage?.bizMsg ?: ""
                reportOrderFail(
                    localRechargeEventModel,
                    errorMessage
                )
                LiveEventBus.get<LocalRechargeResult>("rechargeFailed")
                    .post(LocalRechargeResult(rechargeTarget, rechargeExtParam))
            }

            // The success result also carries cdOrderId; no orderFail event is sent on this path.
            override fun success(cdOrderId: String, thirdOrderId: String) {
                runCatching { progressDialog.dismiss() }
                ToastUtil.showToast(R.string.recharge_success)
                ReportManager.rechargeSuccess(payRequestItem.orderPrice, seriesId)
                LiveEventBus.get<LocalRechargeResult>("rechargeSuccess")
                    .post(LocalRechargeResult(rechargeTarget, rechargeExtParam, cdOrderId))
            }
        })
    }

    // 订单失败上报
    private fun reportOrderFail(localRechargeEventModel: LocalRechargeEventModel?, errorMsg: String) {
        // Nothing is reported without an event model.
        val data = localRechargeEventModel ?: return
        // Wallet coin and bonus are read at report time, so they reflect the balance when the
        // failure arrives.
        val params = mutableMapOf<String, Any?>(
            "czlx" to data.czlx,
            "recharge_amount" to data.rechargeAmount,
            "present_gift" to data.presentGift,
            "real_recharge" to data.realRecharge,
            "current_coin" to CDAccountManager.walletInfo.coin,
            "current_gift" to CDAccountManager.walletInfo.bonus,
            "zffs" to data.zffs,
            "subscription_days" to data.subscriptionDays,
            "element_type" to data.elementType,
            "failure_reason" to errorMsg,
        )
        // Optional ids are added only when non-null, so the event omits those keys instead of
        // carrying null values.
        if (data.eventStrategyId != null) params["event_strategy_id"] = data.eventStrategyId
        if (data.groupId != null) params["group_id"] = data.groupId
        if (data.activityId != null) params["activity_id"] = data.activityId
        // send_id is always sent. For example, pageId "p1", elementId "e2" and seriesId 42 give
        // "p1_e2_42"; a null part appears as "null" through the string template.
        params["send_id"] = "${data.pageId}_${data.elementId}_${data.seriesId}"
        if (data.sfzfStrategyId != null) params["sfzf_strategy_id"] = data.sfzfStrategyId
        if (data.preZffs != null) params["pre_zffs"] = data.preZffs

        SensorsDataHelper.reportEvent("orderFail", params)
    }

    // 订单创建上报
    private fun reportOrderCreate(localRechargeEventModel: LocalRechargeEventModel?) {
        // Same rules as reportOrderFail; the base map differs only in having page and element ids
        // and names instead of failure_reason.
        val data = localRechargeEventModel ?: return
        val params = mutableMapOf<String, Any?>(
            "czlx" to data.czlx,
            "recharge_amount" to data.rechargeAmount,
            "present_gift" to data.presentGift,
            "real_recharge" to data.realRecharge,
            "current_coin" to CDAccountManager.walletInfo.coin,
            "current_gift" to CDAccountManager.walletInfo.bonus,
            "zffs" to data.zffs,
            "subscription_days" to data.subscriptionDays,
            "element_type" to data.elementType,
            "page_id" to data.pageId,
            "page_name" to data.pageName,
            "element_id" to data.elementId,
            "element_name" to data.elementName,
        )
        if (data.eventStrategyId != null) params["event_strategy_id"] = data.eventStrategyId
        if (data.groupId != null) params["group_id"] = data.groupId
        if (data.activityId != null) params["activity_id"] = data.activityId
        params["send_id"] = "${data.pageId}_${data.elementId}_${data.seriesId}"
        if (data.sfzfStrategyId != null) params["sfzf_strategy_id"] = data.sfzfStrategyId
        if (data.preZffs != null) params["pre_zffs"] = data.preZffs

        SensorsDataHelper.reportEvent("orderCreateAction", params)
    }

    fun formatPriceTemplateWithRate(formatString: String, itemId: String, ratio: Double): String {
        // Looks only at subscriptions and returns "" when the item isn't cached.
        val model = subsItems[itemId] ?: return ""
        val price =
            formatCurrency(model.priceCurrencyCode, model.priceAmountMicros, ratio)
        // Replaces every "{0}" in the template.
        return formatString.replace("{0}", price)
    }

    fun formatPriceTemplate(formatString: String, itemId: String): String {
        // Uses the store's own formatted price, with no conversion.
        val price = getSubsFormattedPrice(itemId) ?: return ""
        return formatString.replace("{0}", price)
    }

    fun getSubsFormattedPrice(itemId: String): String? = subsItems[itemId]?.formattedPrice


    /**
     *  itemid: 商品ID
     *  price: 商品格式化价格
     *  ratePrice: 金额*转换比例后的格式化价格
     * @param itemId 商品ID
     * @param rate 目标货币价格 = 源货币 * 转换比例
     */
    fun buildPriceInfo(
        itemId: String,
        rate: Double
    ): HashMap<String, String>? {
        // Checks one-time items before subscriptions and returns null if neither map holds the id.
        val model = inAppItems[itemId] ?: subsItems[itemId] ?: return null
        val price = model.formattedPrice
        // Converts the price by rate. For example, 1990000 micros at rate 7.2 gives 14.328,
        // formatted with at most two decimals as 14.33 in the item's currency.
        val nonLocalPrice =
            formatCurrency(model.priceCurrencyCode, model.priceAmountMicros, rate)
        return hashMapOf(
            "itemid" to itemId,
            "price" to price,
            "ratePrice" to nonLocalPrice
        )
    }

    fun formatSubsPriceTemplate(formatString: String, itemId: String): String {
        // Checks subscriptions before one-time items, the opposite order to buildPriceInfo.
        val price = getSubsFormattedPrice(itemId) ?: getInAppFormattedPrice(itemId) ?: return ""
        return formatString.replace("{0}", price)
    }

    fun getInAppFormattedPrice(itemId: String): String? =
        inAppItems[itemId]?.formattedPrice

    fun ensurePayModuleInit() {
        // Fast path without locking once initialisation has finished.
        if (payModuleInitialized) {
            return
        }
        synchronized(initLock) {
            // Checked again under the lock, so only the first of several concurrent callers
            // initialises.
            if (payModuleInitialized) {
                return
            }
            // The recharge item config version is set before CDPay.init.
            CDPay.setRechargeItemConfigVersion(CDConfigs.rechargeItemConfigVersion())
            val payConfig =
                CDComponentPayConfigs(
                    "2".toInt(),
                    CDConfigs.mpayId,
                    CDConfigs.payMerchantId(),
                    CDConfigs.mpayHost,
                    CDConfigs.payKey(),
                    "Buy coins"
                )
            // Registers module-wide callbacks: store purchase successes and the module's report
            // messages.
            CDPay.init(payConfig, object : CDPay.OnPayModuleListener {
                override fun googlePlayPurchaseSuccess(
                    cdOrderId: String?,
                    isSubscribe: Boolean,
                    price: String?,
                    sku: String?,
                    receiptOriginalJson: String?,
                    receiptSignature: String?,
                    purchaseToken: String?,
                    purchaseTime: Long,
                    callbackPayInfo: String
                ) {
                    // Null purchase fields are reported as empty strings.
                    ReportManager.googlePlayPurchase(
                        isSubscribe,
                        price ?: "",
                        sku ?: "",
                        receiptOriginalJson ?: "",
                        receiptSignature ?: "",
                        purchaseToken ?: "",
                        purchaseTime,
                    )
                    // Uploads callbackPayInfo on the IO scope; the result is not checked here.
                    KtCoroutineUtil.globalIOCoroutineScope.launch {
                        PayRepository.getInstance().reportPayOrderInfo(callbackPayInfo)
                    }
                }

                override fun onReceiveReportMessage(payReportMessage: PayErrorDetailMessage) {
                    // A null or empty bizType is reported as "PayBizError".
                    SensorsDataHelper.reportAppClientBiz(
                        payReportMessage.bizType?.takeIf { it.isNotEmpty() }
                            ?: "PayBizError",
                        payReportMessage.bizMsg,
                        payReportMessage.bizContent,
                        payReportMessage.bizReferer,
                        payReportMessage.bizInPageOperation,
                        payReportMessage.customBizParamMap
                    )
                }
            })
            // Set last inside the lock: concurrent callers wait on the lock and then see true. If
            // CDPay.init throws, the flag stays false and the next call tries again.
            payModuleInitialized = true
        }
    }

    /**
     * 支付分发
     * @param channelExtInfo 不为空时先创建订单再拉起H5支付
     */
    fun dispatchPay(
        activity: Activity?,
        requestCode: Int,
        payServerCode: Int,
        payRequestItem: PayRequestItem,
        paymentTypeInfo: PaymentTypeInfo,
        rechargeTarget: Int = -1,
        rechargeExtParam: String = "",
        localRechargeEventModel: LocalRechargeEventModel? = null,
        seriesId: Long = 0,
        channelExtInfo: String?,
    ) {
        // Codes 14, 3, 12 and 24 become pay types 1 to 4, which pay maps back to the same code.
        // For example, 12 becomes type 3, which pay turns back into 12, and the type is stored as
        // the last used.
        when (payServerCode) {
            14 -> {
                pay(
                    activity,
                    payRequestItem,
                    1,
                    rechargeTarget,
                    rechargeExtParam,
                    localRechargeEventModel,
                    seriesId
                )
            }

            3 -> {
                pay(
                    activity,
                    payRequestItem,
                    2,
                    rechargeTarget,
                    rechargeExtParam,
                    localRechargeEventModel,
                    seriesId
                )
            }

            12 -> {
                pay(
                    activity,
                    payRequestItem,
                    3,
                    rechargeTarget,
                    rechargeExtParam,
                    localRechargeEventModel,
                    seriesId
                )
            }

            24 -> {
                pay(
                    activity,
                    payRequestItem,
                    4,
                    rechargeTarget,
                    rechargeExtParam,
                    localRechargeEventModel,
                    seriesId
                )
            }

            else -> {
                //其它渠道拉取H5支付
                when {
                    // For any other code, the checks run in this order: a default channel uses pay
                    // with 0 (last or default type), a non-blank channelExtInfo creates an order
                    // first, and otherwise the H5 URL is built locally.
                    paymentTypeInfo.isDefault -> {
                        pay(
                            activity,
                            payRequestItem,
                            0,
                            rechargeTarget,
                            rechargeExtParam,
                            localRechargeEventModel,
                            seriesId
                        )
                    }
                    !channelExtInfo.isNullOrBlank() -> {
                        payH5WithCreateOrder(
                            activity,
                            requestCode,
                            payRequestItem,
                            paymentTypeInfo,
                            rechargeTarget,
                            rechargeExtParam,
                            channelExtInfo
                        )
                    }
                    else -> {
                        payH5(
                            activity,
                            requestCode,
                            payRequestItem,
                            paymentTypeInfo,
                            rechargeTarget,
                            rechargeExtParam,
                        )
                    }
                }
            }
        }
    }

    /**
     * 检查支付状态
     */
    fun checkPayStatus() {
        // Initialises first so that CDPay is set up before it checks the status.
        ensurePayModuleInit()
        CDPay.checkPayStatus()
    }

    /**
     * 查询安卓系统是否能唤起这个uri（http/https 直接视为可唤起）
     * @param activity 发起意图的activity
     */
    private fun canHandleDeepLink(
        activity: Activity,
        url: String?
    ): Boolean {
        // Null or blank links count as not handled.
        if (url.isNullOrBlank()) return false
        try {
            val uri = Uri.parse(url)
            // Web links are accepted without resolving them.
            if (uri?.scheme == "http" || uri?.scheme == "https") {
                return true
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            // A resolved component whose short form equals FALLBACK_COMPONENT counts as no
            // handler, as does no resolution at all. Any exception also returns false.
            val resolveActivity = intent.resolveActivity(activity.packageManager)
            val canParse = resolveActivity?.toShortString()
            return !canParse.isNullOrBlank() && FALLBACK_COMPONENT != canParse
        } catch (e: Throwable) {
        }
        return false
    }

    /**
     * @param isoCode 货币代码，如：USD
     * @param price 要格式化的金额（micros 单位）
     */
    private fun formatCurrency(isoCode: String, price: Long, ratio: Double): String {
        try {
            // Currency.getInstance throws on an unknown code, and the catch then returns "".
            val currency = Currency.getInstance(isoCode)
            // Uses the device's default locale for symbol placement and separators; the currency
            // is overridden with the item's.
            val numberFormat = NumberFormat.getCurrencyInstance()
            numberFormat.currency = currency
            numberFormat.maximumFractionDigits = 2
            // The ratio is applied before dividing micros by one million. For example, 4990000
            // micros at ratio 1.0 gives 4.99.
            return numberFormat.format(price * ratio / 1000000)
        } catch (e: Throwable) {
            return ""
        }
    }

    /**
     * Compared with ComponentName.toShortString() output, which uses this braces-and-slash form.
     */
    private const val FALLBACK_COMPONENT = "{com.android.fallback/com.android.fallback.Fallback}"
}
