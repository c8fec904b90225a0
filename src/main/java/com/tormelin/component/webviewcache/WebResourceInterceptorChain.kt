package com.tormelin.component.webviewcache

/** Runs one request through the interceptors in order; one chain serves one request. */
class WebResourceInterceptorChain(private val interceptors: List<WebResourceInterceptor>) {
    private var index = 0

    lateinit var request: CacheRequest
        private set

    /** The next interceptor's answer; null after the last one. */
    fun process(request: CacheRequest): CDWebResourceResponse? {
        if (index >= interceptors.size) return null
        this.request = request
        return interceptors[index++].intercept(this)
    }
}
