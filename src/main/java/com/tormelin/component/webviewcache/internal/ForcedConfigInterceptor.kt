package com.tormelin.component.webviewcache.internal

import android.net.Uri
import com.tormelin.component.webviewcache.CDWebResourceResponse
import com.tormelin.component.webviewcache.WebResourceInterceptor
import com.tormelin.component.webviewcache.WebResourceInterceptorChain
import com.tormelin.component.webviewcache.config.CacheConfig

/**
 * Lets only http(s) resources with one of the config's extensions on to the forced cache; the
 * WebView loads everything else (pages included) itself.
 */
class ForcedConfigInterceptor(private val cacheConfig: CacheConfig) : WebResourceInterceptor {
    override fun intercept(chain: WebResourceInterceptorChain): CDWebResourceResponse? {
        val uri = Uri.parse(chain.request.url)
        if (uri.scheme != "http" && uri.scheme != "https") return null
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase() ?: ""
        if (extension !in cacheConfig.extensions) return null
        return chain.process(chain.request)
    }
}
