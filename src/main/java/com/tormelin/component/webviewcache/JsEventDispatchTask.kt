package com.tormelin.component.webviewcache

/** Hands a page event (name and parameters) to the web view's bridge listener as it is built. */
class JsEventDispatchTask(jsInterface: CDJsInterface, eventName: String, params: Map<String, Any?>) {
    init {
        jsInterface.webView?.cdJsBridgeListener?.firebaseDataReport(eventName, params)
    }
}
