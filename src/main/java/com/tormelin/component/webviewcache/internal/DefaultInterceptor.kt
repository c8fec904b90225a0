/*
 * Answers http(s) requests through OkHttp with a 50 MiB disk cache, so repeat loads follow the
 * server's cache headers. The load function below turns an OkHttp response into a
 * CDWebResourceResponse, and ForcedCacheInterceptor downloads with it too. Any other scheme, any
 * failure and any non-success status give null.
 */
package com.tormelin.component.webviewcache.internal

import android.content.Context
import com.tormelin.component.webviewcache.CDWebResourceResponse
import com.tormelin.component.webviewcache.CacheRequest
import com.tormelin.component.webviewcache.Destroyable
import com.tormelin.component.webviewcache.WebResourceInterceptor
import com.tormelin.component.webviewcache.WebResourceInterceptorChain
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** Loads http(s) resources through an HTTP cache that follows the server's cache headers. */
class DefaultInterceptor(context: Context) : WebResourceInterceptor, Destroyable {
    /**
     * 50L * 1024 * 1024 = 52,428,800 bytes, kept in a directory apart from the forced cache's
     * default one.
     */
    private val cache = Cache(File(context.cacheDir, "cd_webview_http"), 50L * 1024 * 1024)
    private val client = OkHttpClient.Builder().cache(cache).build()

    override fun intercept(chain: WebResourceInterceptorChain): CDWebResourceResponse? {
        val request = chain.request
        // chain.process is never called here, so interceptors after this one never see the
        // request.
        if (!request.url.startsWith("http://") && !request.url.startsWith("https://")) return null
        return load(client, request)
    }

    /**
     * close() may throw; the exception is swallowed so that destroy never fails.
     */
    override fun destroy() {
        try {
            cache.close()
        } catch (_: Exception) {
        }
    }
}

/** A GET of the request's URL with its headers; null when it fails or is not a success. */
internal fun load(client: OkHttpClient, request: CacheRequest): CDWebResourceResponse? {
    return try {
        val builder = Request.Builder().url(request.url)
        // header() replaces earlier values of the same name, so request.userAgent, set after this
        // loop, wins over a User-Agent in request.headers.
        request.headers?.forEach { (name, value) -> builder.header(name, value) }
        request.userAgent?.let { builder.header("User-Agent", it) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val contentType = body.contentType()
            val headers = HashMap<String, String>()
            // A repeated header name keeps one entry, the last value that response.header returns.
            response.headers.names().forEach { headers[it] = response.header(it) ?: "" }
            // Parameters are split off the content type, so "text/css; charset=utf-8" gives
            // mimeType "text/css" and encoding "UTF-8". A blank message becomes "OK" because the
            // platform response rejects an empty reason phrase.
            CDWebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" },
                contentType?.charset()?.name(),
                response.code,
                response.message.ifBlank { "OK" },
                headers,
                body.bytes()
            )
        }
    } catch (e: Exception) {
        null
    }
}
