package com.tormelin.component.webviewcache.config

enum class CacheMode {
    /** The WebView loads everything itself. */
    DEFAULT,

    /** Resources load through the HTTP cache, honouring the server's cache headers. */
    NORMAL,

    /** Static resources (by extension) are kept on disk and served from there. */
    FORCE
}
