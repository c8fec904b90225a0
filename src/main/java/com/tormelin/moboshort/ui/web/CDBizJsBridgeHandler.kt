/*
 * Turns JavaScript bridge requests from a web page into native actions. onReceiveJsBridgeRequest
 * hands named methods to dispatchMethod, which handles Facebook authorization and batch price
 * conversion and returns a map only for the price conversion. The other overrides send page,
 * pull-to-refresh, title bar, reporting, navigation and payment requests to the host listener,
 * ReportManager, NdActionBizUtil or PayBizManager. The activity, web view and listener sit in
 * nullable fields so destroy can drop them. After destroy, calls through them are skipped, return
 * false, or pass null onward.
 */
package com.tormelin.moboshort.ui.web

import androidx.fragment.app.FragmentActivity
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.webviewcache.CDWebView
import com.tormelin.component.webviewcache.CDWebViewJsBridgeListener
import com.tormelin.moboshort.login.facebook.FacebookLoginManager
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.util.NdActionBizUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.json.JSONObject

/**
 * CDWebViewJS桥接具体业务实现
 */
class CDBizJsBridgeHandler(
    private var activity: FragmentActivity?,
    private var webView: CDWebView?,
    private var bizListener: OnBizListener?
) : CDWebViewJsBridgeListener() {

    companion object

    // 子线程协程
    private var coroutineScope: CoroutineScope? = KtCoroutineUtil.ioCoroutineScope("CDBizJsBridgeHandlerCoroutineIO")

    /**
     * Implemented by the host screen. The bridge reaches it only through closePage,
     * nativeTitleBarVisible and the two pull-to-refresh overrides.
     */
    interface OnBizListener {

        /**
         * 关闭页面
         */
        fun onClosePage()

        /**
         * native视图标题是否显示
         * @param visible
         * @return
         */
        fun onNativeTitleBarVisible(visible: Boolean): Boolean

        /**
         * 设置native下拉刷新是否启用
         */
        fun setNativePullToRefreshEnabled(enable: Boolean)

    }

    /**
     * Cancels the scope first, then drops the handler's own references. Later bridge calls see
     * null and skip their work or return defaults.
     */
    fun destroy() {
        coroutineScope?.cancel()
        coroutineScope = null
        activity = null
        webView = null
        bizListener = null
    }

    /**
     * Names are matched exactly and case-sensitively. facebookAuthorize starts an asynchronous
     * login and returns null at once, price_convertFromItemId returns the converted price map, and
     * any other name returns null.
     */
    fun dispatchMethod(methodName: String, jsRequestParamJson: JSONObject): HashMap<String, Any?>? {
        if (methodName == "facebookAuthorize") {
            authorizeFacebook(jsRequestParamJson)
        } else if (methodName == "price_convertFromItemId") {
            return convertItemPrices(jsRequestParamJson)
        }
        return null
    }

    override fun onReceiveJsBridgeRequest(methodName: String, jsRequestParamJson: JSONObject): HashMap<String, Any?>? {
        return dispatchMethod(methodName, jsRequestParamJson)
    }

    /**
     * 批量转换商品价格
     * @param jsRequestParamJson
     * @return
     */
    private fun convertItemPrices(jsRequestParamJson: JSONObject): HashMap<String, Any?>? {
        // Expects {"itemids":[{"itemid":"a","rate":0.5},...]}. An entry is dropped if its itemid
        // is blank, its rate is missing or negative, or buildPriceInfo returns null. If the
        // itemids key is absent, or an element is not an object, the result is null.
        try {
            val productIds: MutableList<HashMap<String, String>> = mutableListOf()
            if (jsRequestParamJson.has("itemids")) {
                val jsonArray = jsRequestParamJson.getJSONArray("itemids")
                val length = jsonArray.length()
                for (i in 0..<length) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val thirdPartItemId = jsonObj.optString("itemid")
                    if (thirdPartItemId.isNotBlank()) {
                        // A missing or non-numeric rate falls back to -1.0 and is skipped, while a
                        // rate of 0 is kept.
                        val rate = jsonObj.optDouble("rate", -1.0)
                        if (rate < 0) {
                            continue
                        }
                        val productObj = PayBizManager.buildPriceInfo(thirdPartItemId, rate)
                        if (productObj != null) {
                            productIds.add(productObj)
                        }
                    }
                }
                // The map is returned even when every entry was dropped, as long as itemids was
                // present, e.g. a single rate of -1 gives {"itemids":[]}.
                return hashMapOf("itemids" to productIds)
            }
        } catch (e: Exception) {

        }
        return null
    }

    private fun authorizeFacebook(jsRequestParamJson: JSONObject) {
        // The callback captures this local copy, so it still sees the activity after destroy
        // clears the field.
        val activity = activity
        if (activity == null) {
            return
        }
        FacebookLoginManager.authorize(activity, object : FacebookLoginManager.OnFacebookLoginListener {

            override fun onSuccess(fbUserId: String, fbToken: String) {
                // Drops the result if either credential is blank, the handler was destroyed
                // (webView is null), or the activity is finishing, destroyed or being recreated
                // for a configuration change.
                if (fbUserId.isBlank() ||
                    fbToken.isBlank() ||
                    webView == null ||
                    activity.isFinishing ||
                    activity.isDestroyed ||
                    activity.isChangingConfigurations
                ) {
                    return
                }
                // The request itself names the JavaScript function to call back. That name goes to
                // runJavaScript together with the user id and token; with no name, the login
                // result is discarded.
                val cb = jsRequestParamJson.optString("jsfunctionname")
                if (cb.isBlank()) {
                    return
                }
                webView?.runJavaScript(cb, fbUserId, fbToken)
            }

            override fun onFailure() {

            }

        })
    }

    /**
     * Opens the url in a new CDWebViewActivity; after destroy the activity passed here is null.
     */
    override fun openWebView(jsRequestParamJson: JSONObject, url: String) {
        CDWebViewActivity.startWebView(activity, url)
    }

    override fun closePage() {
        bizListener?.onClosePage()
    }

    override fun enableNativePullToRefresh() {
        bizListener?.setNativePullToRefreshEnabled(true)
    }

    override fun disableNativePullToRefresh() {
        bizListener?.setNativePullToRefreshEnabled(false)
    }

    /**
     * Requests with a blank event name are dropped. Otherwise every parameter is sent as a string,
     * with the fixed third argument 4, to ReportManager.
     */
    override fun firebaseDataReport(eventName: String, eventParams: Map<String, Any?>) {
        if (eventName.isBlank()) {
            return
        }
        val params = HashMap<String, String>()
        for (entry in eventParams) {
            val key = entry.key
            val value = entry.value
            try {
                // Kotlin's Any?.toString gives "null" for a null value, so null entries are kept
                // as that text.
                params[key] = value.toString()
            } catch (e: Exception) {

            }
        }
        ReportManager.reportEvent(eventName, params, 4)
    }

    /**
     * Returns false when no listener is attached, including after destroy.
     */
    override fun nativeTitleBarVisible(visible: Boolean): Boolean {
        return bizListener?.onNativeTitleBarVisible(visible) ?: false
    }

    override fun showBookDetail(jsRequestParamJson: JSONObject, bookId: String) {

    }

    override fun readBook(jsRequestParamJson: JSONObject, bookId: String, chapterIndex: Int, pageIndex: Int) {

    }

    override fun showBookList(jsRequestParamJson: JSONObject, channel: String, title: String, id: String, type: String, isVipArea: Boolean) {

    }

    override fun showBookstore() {

    }

    override fun showBookshelf() {

    }

    override fun showRechargeCoin() {

    }

    override fun showRechargeVipsCard() {

    }

    override fun showRechargeSignCard() {

    }

    override fun showVipPayView(jsRequestParamJson: JSONObject, selectIndex: Int) {

    }

    /**
     * 显示VIP会员中心
     */
    override fun showVipMembership() {

    }

    override fun showVipTask() {

    }

    override fun showPointsCenter() {

    }

    /**
     * Ignored once the activity is null; otherwise the action string goes to NdActionBizUtil
     * unchanged.
     */
    override fun ndAction(jsRequestParamJson: JSONObject, ndActionStr: String) {
        activity?.let { NdActionBizUtil.handleNdAction(it, ndActionStr) }
    }

    override fun pay(jsRequestParamJson: JSONObject, money: String, itemId: String, hwItemId: String, paySource: String, payCustomData: String) {
        // A blank amount opens the recharge center instead of starting a purchase.
        if (money.isBlank()) {
            PayBizManager.openRechargeCenter(activity)
            return
        }
        // Builds a single purchase with no shop item and coupon "0".
        val payRequestItem = PayRequestItem(
            productType = 0, // 单独购买
            itemId = itemId,
            shopItemId = "",
            orderPrice = money,
            hwItemId = hwItemId,
            couponId = "0",
            paySource = paySource,
            payCustomData = payCustomData
        )
        PayBizManager.pay(activity, payRequestItem)
    }

    /**
     * Takes the shop item and coupon from the page. Unlike pay, there is no blank-amount check,
     * and productType is also 0.
     */
    override fun paySubs(jsRequestParamJson: JSONObject, itemId: String, shopItemId: String, money: String, hwItemId: String, couponId: String, paySource: String, payCustomData: String) {
        val payRequestItem = PayRequestItem(
            productType = 0,
            itemId = itemId,
            shopItemId = shopItemId,
            orderPrice = money,
            hwItemId = hwItemId,
            couponId = couponId,
            paySource = paySource,
            payCustomData = payCustomData
        )
        PayBizManager.pay(activity, payRequestItem)
    }

}
