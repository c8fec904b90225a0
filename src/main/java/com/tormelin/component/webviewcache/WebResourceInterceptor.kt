package com.tormelin.component.webviewcache

/**
 * One link of the chain: answers the chain's request itself, hands it on with
 * chain.process(request), or returns null to leave it to the WebView.
 */
interface WebResourceInterceptor {
    fun intercept(chain: WebResourceInterceptorChain): CDWebResourceResponse?
}
