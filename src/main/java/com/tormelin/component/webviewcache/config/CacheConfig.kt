/*
 * Builds the immutable settings of the forced cache: the Builder starts from defaults, each setter
 * overrides one value, and build() fixes all three.
 */
package com.tormelin.component.webviewcache.config

import android.content.Context
import java.io.File

/** Where and how much the forced cache keeps, and which file extensions it keeps. */
class CacheConfig private constructor(
    val cacheDir: File,
    val cacheSize: Long,
    val extensions: Set<String>
) {
    class Builder(context: Context) {
        private var cacheDir = File(context.cacheDir, "cd_webview_cache")
        /**
         * 100L * 1024 * 1024 = 104,857,600 bytes, the total that ForcedCacheInterceptor's trim
         * cuts the directory back to.
         */
        private var cacheSize = 100L * 1024 * 1024
        /**
         * ForcedConfigInterceptor compares a lowercased suffix without its dot, so only lowercase
         * entries with no dot can match.
         */
        private var extensions = setOf("js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "otf")

        fun setCacheDir(dir: File) = apply { cacheDir = dir }

        fun setCacheSize(size: Long) = apply { cacheSize = size }

        fun setExtensions(set: Set<String>) = apply { extensions = set }

        fun build() = CacheConfig(cacheDir, cacheSize, extensions)
    }
}
