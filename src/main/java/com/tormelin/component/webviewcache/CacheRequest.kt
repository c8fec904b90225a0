package com.tormelin.component.webviewcache

import com.tormelin.component.webviewcache.config.CacheMode

/** One resource request of the page, as the interceptor chain sees it. */
class CacheRequest {
    var url: String = ""
    var mimeType: String? = null
    var cacheMode: CacheMode = CacheMode.DEFAULT
    var userAgent: String? = null
    var webViewRawCacheMode: Int = 0
    var headers: Map<String, String>? = null
}
