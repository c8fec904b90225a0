package com.tormelin.component.webviewcache.internal

import android.content.Context
import com.tormelin.component.webviewcache.WebResourceInterceptor
import com.tormelin.component.webviewcache.config.CacheConfig

/**
 * The interceptor lists of one WebResourceCacheHandler: the base ones (shared by both modes) and
 * the forced and default chains, which the handler builds on first use.
 */
class InterceptorHolder(@JvmField val context: Context, @JvmField val cacheConfig: CacheConfig) {
    @JvmField
    val baseInterceptors = ArrayList<WebResourceInterceptor>()

    @JvmField
    var forcedInterceptors: ArrayList<WebResourceInterceptor>? = null

    @JvmField
    var defaultInterceptors: ArrayList<WebResourceInterceptor>? = null
}
