package com.tormelin.component.webviewcache

import org.json.JSONObject

/**
 * What the page's bridge calls (see CDJsInterface) do in the app; every call does nothing until
 * overridden. Each gets the call's whole parameter object first.
 */
abstract class CDWebViewJsBridgeListener {

    /** A call with no method of its own; a non-empty answer goes back to the page. */
    open fun onReceiveJsBridgeRequest(method: String, params: JSONObject): HashMap<String, Any?>? = null

    open fun openWebView(params: JSONObject, url: String) {}

    open fun closePage() {}

    open fun enableNativePullToRefresh() {}

    open fun disableNativePullToRefresh() {}

    open fun firebaseDataReport(eventName: String, eventParams: Map<String, Any?>) {}

    open fun nativeTitleBarVisible(visible: Boolean): Boolean = false

    open fun showBookDetail(params: JSONObject, bookId: String) {}

    open fun readBook(params: JSONObject, bookId: String, chapterIndex: Int, pageIndex: Int) {}

    open fun showBookList(params: JSONObject, channel: String, title: String, id: String, type: String, isVipArea: Boolean) {}

    open fun showBookstore() {}

    open fun showBookshelf() {}

    open fun showRechargeCoin() {}

    open fun showRechargeVipsCard() {}

    open fun showRechargeSignCard() {}

    open fun showVipPayView(params: JSONObject, selectIndex: Int) {}

    open fun showVipMembership() {}

    open fun showVipTask() {}

    open fun showPointsCenter() {}

    open fun ndAction(params: JSONObject, ndActionStr: String) {}

    open fun pay(params: JSONObject, money: String, itemId: String, hwItemId: String, paySource: String, payCustomData: String) {}

    open fun paySubs(params: JSONObject, itemId: String, shopItemId: String, money: String, hwItemId: String, couponId: String, paySource: String, payCustomData: String) {}
}
