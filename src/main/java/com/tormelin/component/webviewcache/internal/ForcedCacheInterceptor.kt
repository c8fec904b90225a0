/*
 * Answers each request from a file named by the MD5 hex of its URL. On a miss it downloads with
 * load, writes through a temp file renamed into place, then trims the directory. It never hands a
 * request further down the chain.
 */
package com.tormelin.component.webviewcache.internal

import android.content.Context
import com.tormelin.component.webviewcache.CDWebResourceResponse
import com.tormelin.component.webviewcache.Destroyable
import com.tormelin.component.webviewcache.WebResourceInterceptor
import com.tormelin.component.webviewcache.WebResourceInterceptorChain
import com.tormelin.component.webviewcache.config.CacheConfig
import okhttp3.OkHttpClient
import java.io.File
import java.security.MessageDigest

/**
 * Keeps each resource on disk under the hash of its URL, whatever its cache headers say, and
 * answers later requests from there. The oldest files go when the directory outgrows the
 * config's size.
 */
class ForcedCacheInterceptor(context: Context, private val cacheConfig: CacheConfig) : WebResourceInterceptor, Destroyable {
    /**
     * A plain client with no disk cache, since this interceptor keeps the bytes itself.
     */
    private val client = OkHttpClient()

    override fun intercept(chain: WebResourceInterceptorChain): CDWebResourceResponse? {
        val request = chain.request
        val file = File(cacheConfig.cacheDir, md5(request.url))
        if (file.isFile) {
            // Touching the modification time marks the file as recently used, so trim deletes it
            // later than untouched files. The answer carries the request's mimeType, status 200
            // and no headers.
            file.setLastModified(System.currentTimeMillis())
            return CDWebResourceResponse(request.mimeType, null, 200, "OK", emptyMap(), file.readBytes())
        }
        // When the download fails, nothing is written and the WebView loads the resource itself.
        val response = load(client, request) ?: return null
        var tmp: File? = null
        try {
            cacheConfig.cacheDir.mkdirs()
            // The temp file sits in the same directory, so the rename stays on one filesystem and
            // no half-written file appears under the final name.
            tmp = File.createTempFile(file.name, ".tmp", cacheConfig.cacheDir)
            tmp.writeBytes(response.data)
            if (!tmp.renameTo(file)) tmp.delete()
            trim()
        } catch (_: Exception) {
            tmp?.delete()
        }
        return response
    }

    @Synchronized
    private fun trim() {
        val files = cacheConfig.cacheDir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (f in files) {
            // Files go oldest first: with sizes 40, 30 and 50 MiB and a 100 MiB limit, the total
            // is 120, and deleting the 40 leaves 80 and stops.
            if (size <= cacheConfig.cacheSize) break
            size -= f.length()
            f.delete()
        }
    }

    override fun destroy() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    /**
     * Gives 32 lowercase hex characters; URLs differing only in the query get different files.
     */
    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
