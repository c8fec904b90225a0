/*
 * Converts the chain's result into the platform's WebResourceResponse, copying its headers and
 * streaming its bytes.
 */
package com.tormelin.component.webviewcache.internal

import android.webkit.WebResourceResponse
import com.tormelin.component.webviewcache.CDWebResourceResponse
import java.io.ByteArrayInputStream

object ResponseAdapter {

    /** The platform response, typed by mimeType when given; null leaves the request to the WebView. */
    @JvmStatic
    fun toWebResourceResponse(response: CDWebResourceResponse?, mimeType: String?): WebResourceResponse? {
        response ?: return null
        val headers = HashMap(response.headers)
        // The header goes into a copy, so the source map stays unchanged, and the answer allows
        // cross-origin reads by any page.
        headers["Access-Control-Allow-Origin"] = "*"
        return WebResourceResponse(
            mimeType ?: response.mimeType,
            response.encoding,
            response.statusCode,
            response.reasonPhrase,
            headers,
            ByteArrayInputStream(response.data)
        )
    }
}
