/*
 * Extends WebView with three features that share its state: a JavaScript bridge registered at
 * construction, a forced disk cache switched on through setEnableCustomCache, and a wrapping
 * client that gives that cache the first chance at each resource request before the app's client
 * sees it. Whatever client the app installs is wrapped the same way, so cache interception holds
 * whether setWebViewClient comes before or after enabling the cache. runJavaScript is the single
 * path for native-to-page calls, used by the bridge for answers and by notifyVisible. destroy
 * tears down the bridge, listener and cache before the WebView itself.
 */
package com.tormelin.component.webviewcache

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.util.AttributeSet
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tormelin.component.webviewcache.config.CacheConfig
import com.tormelin.component.webviewcache.config.CacheMode
import com.tormelin.component.webviewcache.internal.WebResourceCacheHandler
import org.json.JSONObject

/**
 * A WebView with the page bridge window.CDJsBridge (CDJsInterface), an optional forced cache of
 * static resources (WebResourceCacheHandler) and URL parameter injection (parseHtmlUrl).
 */
@SuppressLint("SetJavaScriptEnabled")
open class CDWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    companion object {
        const val JS_INTERFACE_NAME = "CDJsBridge"

        /**
         * The http(s) URL with each parameter added to its query, unless the query already has
         * that name: a URL that went through once comes back unchanged. Other URLs stay as they are.
         */
        fun parseHtmlUrl(url: String, params: Map<String, String>): String {
            val uri = Uri.parse(url)
            // Other schemes and scheme-less strings come back untouched, since Uri.parse of a
            // relative path has a null scheme.
            if (uri.scheme != "http" && uri.scheme != "https") return url
            // Names already in the query win over params: a query lang=en with params lang=fr and
            // uid=7 becomes lang=en&uid=7.
            val present = uri.queryParameterNames
            val builder = uri.buildUpon()
            params.forEach { (name, value) ->
                if (name !in present) builder.appendQueryParameter(name, value)
            }
            return builder.build().toString()
        }
    }

    private var jsBridgeListener: CDWebViewJsBridgeListener? = null

    val cdJsBridgeListener: CDWebViewJsBridgeListener?
        get() = jsBridgeListener

    /**
     * Built from this before init registers it with the page; it keeps a reference to the view
     * until destroy.
     */
    private val jsInterface = CDJsInterface(this)

    private var cacheHandler: WebResourceCacheHandler? = null

    /**
     * Remembered so that a handler created later by setEnableCustomCache picks up a size set
     * earlier; 0 leaves the handler's default config.
     */
    private var cacheSize = 0L

    /**
     * True once the app installs its own client, so enabling the cache afterwards must not replace
     * that client with a wrapper around a bare WebViewClient.
     */
    private var clientInstalled = false

    init {
        // The bridge needs JavaScript; DOM storage lets pages use localStorage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(jsInterface, JS_INTERFACE_NAME)
    }

    fun setCdJsBridgeListener(listener: CDWebViewJsBridgeListener?) {
        jsBridgeListener = listener
    }

    /** On, static resources are kept on disk and served from there (CacheMode.FORCE). */
    fun setEnableCustomCache(enable: Boolean) {
        if (!enable) {
            // Turning the cache off destroys the handler; the wrapping client stays installed,
            // finds no handler and passes every request to the wrapped client.
            cacheHandler?.destroy()
            cacheHandler = null
            return
        }
        if (cacheHandler == null) {
            cacheHandler = WebResourceCacheHandler(context).apply {
                cacheMode = CacheMode.FORCE
                if (cacheSize > 0) cacheConfig = CacheConfig.Builder(context).setCacheSize(cacheSize).build()
            }
        }
        // Without an app client, a wrapper around a default WebViewClient is installed so requests
        // reach the cache; calling super skips the override, so clientInstalled still means only
        // an app client.
        if (!clientInstalled) super.setWebViewClient(CacheWebViewClient(WebViewClient()))
    }

    /** The forced cache's size in bytes; it applies before the page's first resource request. */
    fun setCacheSize(size: Long) {
        cacheSize = size
        // Replaces the live handler's config if there is one; otherwise the size is used when the
        // cache is turned on.
        cacheHandler?.cacheConfig = CacheConfig.Builder(context).setCacheSize(size).build()
    }

    /** Tells the page whether it is on screen: window.onNativeVisibilityChange(visible), if defined. */
    fun notifyVisible(visible: Boolean) {
        runJavaScript("onNativeVisibilityChange", visible)
    }

    /**
     * Calls the page function funcName with the arguments as JavaScript values (text quoted,
     * maps as objects); nothing happens if the page has no such function.
     */
    fun runJavaScript(funcName: String, vararg args: Any?) {
        // Example: runJavaScript("cb", mapOf("ok" to true), "x") builds cb({"ok":true},"x").
        val call = args.joinToString(",", "$funcName(", ")") { jsValue(it) }
        // The try/catch swallows the ReferenceError of an undefined function and any error thrown
        // inside it.
        val script = "try{$call}catch(e){}"
        // evaluateJavascript must run on the UI thread, so calls from other threads are posted to
        // the view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null)
        } else {
            post { evaluateJavascript(script, null) }
        }
    }

    /**
     * JSONObject.quote escapes quotes and backslashes, so text arrives as one string literal;
     * lists and other objects become quoted toString text, not arrays.
     */
    private fun jsValue(value: Any?): String = when (value) {
        null -> "null"
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is JSONObject -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /** The client gets every callback; the cache answers resource requests first. */
    override fun setWebViewClient(client: WebViewClient) {
        // The flag is set first, so a later setEnableCustomCache keeps this client instead of
        // installing its own.
        clientInstalled = true
        super.setWebViewClient(CacheWebViewClient(client))
    }

    override fun destroy() {
        // The bridge's scope is cancelled before the listener is cleared, so no queued dispatch
        // reaches a half-destroyed listener.
        jsInterface.destroy()
        jsBridgeListener = null
        cacheHandler?.destroy()
        cacheHandler = null
        // The interface is removed while the WebView is still alive, since super.destroy ends its
        // use.
        removeJavascriptInterface(JS_INTERFACE_NAME)
        super.destroy()
    }

    /**
     * Forwards each overridden callback to the wrapped client; any callback not overridden here
     * gets WebViewClient's default behaviour, not the wrapped client's.
     */
    private inner class CacheWebViewClient(private val client: WebViewClient) : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // A cache error counts as a miss, so a failing cache never blocks a resource.
            val cached = try {
                cacheHandler?.interceptRequest(request, view.settings.cacheMode, view.settings.userAgentString)
            } catch (e: Exception) {
                null
            }
            // A cache hit is returned without asking the app client; on a miss, or with the cache
            // off, the app client decides.
            return cached ?: client.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            client.shouldOverrideUrlLoading(view, request)

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            client.shouldOverrideUrlLoading(view, url)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
            client.onPageStarted(view, url, favicon)

        override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(view, url)

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
            client.onReceivedError(view, errorCode, description, failingUrl)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
            client.onReceivedError(view, request, error)

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
            client.onReceivedHttpError(view, request, errorResponse)

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
            client.onReceivedSslError(view, handler, error)

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean =
            client.onRenderProcessGone(view, detail)

        override fun onLoadResource(view: WebView, url: String?) = client.onLoadResource(view, url)

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) =
            client.onReceivedHttpAuthRequest(view, handler, host, realm)

        override fun onPageCommitVisible(view: WebView, url: String?) = client.onPageCommitVisible(view, url)

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) =
            client.doUpdateVisitedHistory(view, url, isReload)
    }
}
