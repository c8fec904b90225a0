package com.tormelin.component.webviewcache

/** A resource answered by the interceptor chain instead of the WebView's own loader. */
class CDWebResourceResponse(
    val mimeType: String?,
    val encoding: String?,
    val statusCode: Int,
    val reasonPhrase: String,
    val headers: Map<String, String>,
    val data: ByteArray
)
