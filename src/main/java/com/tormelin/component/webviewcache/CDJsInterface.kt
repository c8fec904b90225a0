/*
 * Receives the page's bridge calls on a WebView background thread, parses their JSON parameters
 * and moves to a main-thread coroutine scope. There, a when on the method name either calls the
 * owning web view's listener or hands the call to a handler object. Answers go back through
 * responseToWebView, which CDWebView.runJavaScript turns into a call of the page's named function.
 * After destroy, pending dispatches are cancelled and the web view is dropped, so later calls and
 * answers do nothing.
 */
package com.tormelin.component.webviewcache

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The page's bridge, window.CDJsBridge: the page calls
 * `CDJsBridge.postMessage(method, JSON.stringify(params))`. Calls reach the web view's
 * CDWebViewJsBridgeListener on the main thread. An answer goes back to the page function named by
 * the params' "jsfunctionname", called with the answer as a JSON object.
 */
class CDJsInterface(webView: CDWebView) {
    /**
     * Nulled by destroy, and every use goes through a null check, so late calls become no-ops.
     */
    var webView: CDWebView? = webView
        private set

    /**
     * The Main dispatcher lets listener calls touch UI; SupervisorJob keeps one failed dispatch
     * from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JavascriptInterface
    fun postMessage(method: String?, params: String?) {
        // A missing or blank method name ends the call without any answer to the page.
        if (method.isNullOrBlank()) return
        // Absent or malformed params become an empty object, so dispatch still runs and the opt
        // getters fall back to defaults, e.g. optString gives an empty string and
        // optBoolean("visible", true) gives true.
        val json = try {
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: Exception) {
            JSONObject()
        }
        val paramsData = CDJsInterfaceParamsData(method, json)
        // The listener is read only when the coroutine runs, so a listener set or cleared in
        // between is the one that counts.
        scope.launch { dispatch(paramsData) }
    }

    private suspend fun dispatch(data: CDJsInterfaceParamsData) {
        val listener = webView?.cdJsBridgeListener ?: return
        val p = data.paramsJson
        // Only nativeTitleBarVisible answers from here, by setting respData before
        // responseToWebView; methods not listed go to JsBridgeResponseHandler along with their
        // name.
        when (data.method) {
            "openWebView" -> listener.openWebView(p, p.optString("url"))
            "closePage" -> listener.closePage()
            "enableNativePullToRefresh" -> listener.enableNativePullToRefresh()
            "disableNativePullToRefresh" -> listener.disableNativePullToRefresh()
            "firebaseDataReport" -> JsEventRequestHandler(data, this).handle()
            "nativeTitleBarVisible" -> {
                data.respData = hashMapOf("result" to listener.nativeTitleBarVisible(p.optBoolean("visible", true)))
                responseToWebView(data)
            }
            "showBookDetail" -> listener.showBookDetail(p, p.optString("bookId"))
            "readBook" -> listener.readBook(p, p.optString("bookId"), p.optInt("chapterIndex"), p.optInt("pageIndex"))
            "showBookList" -> listener.showBookList(p, p.optString("channel"), p.optString("title"), p.optString("id"), p.optString("type"), p.optBoolean("isVipArea"))
            "showBookstore" -> listener.showBookstore()
            "showBookshelf" -> listener.showBookshelf()
            "showRechargeCoin" -> listener.showRechargeCoin()
            "showRechargeVipsCard" -> listener.showRechargeVipsCard()
            "showRechargeSignCard" -> listener.showRechargeSignCard()
            "showVipPayView" -> ShowVipPayHandler(data, listener).handle()
            "showVipMembership" -> listener.showVipMembership()
            "showVipTask" -> listener.showVipTask()
            "showPointsCenter" -> listener.showPointsCenter()
            "ndAction" -> listener.ndAction(p, p.optString("ndaction"))
            "pay" -> listener.pay(p, p.optString("money"), p.optString("itemId"), p.optString("hwItemId"), p.optString("paySource"), p.optString("payCustomData"))
            "paySubs" -> listener.paySubs(
                p, p.optString("itemId"), p.optString("shopItemId"), p.optString("money"), p.optString("hwItemId"),
                p.optString("couponId"), p.optString("paySource"), p.optString("payCustomData")
            )
            else -> JsBridgeResponseHandler(data, this, data.method).handle()
        }
    }

    /** Calls the page's "jsfunctionname" with the answer; nothing when the page named none. */
    fun responseToWebView(data: CDJsInterfaceParamsData) {
        // Both respData and a callback name must be present; e.g. params with jsfunctionname
        // onTitle and respData result=true lead to onTitle({"result":true}) in the page.
        val callback = data.paramsJson.optString("jsfunctionname")
        val resp = data.respData ?: return
        if (callback.isBlank()) return
        webView?.runJavaScript(callback, resp)
    }

    fun destroy() {
        // Cancelling first stops queued dispatches from still reaching the listener; a cancelled
        // scope can't be restarted, so this object is single-use.
        scope.cancel()
        webView = null
    }
}
