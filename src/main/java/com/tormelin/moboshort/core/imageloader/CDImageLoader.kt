/*
 * Wraps one process-wide Coil ImageLoader behind a singleton object. init builds an OkHttp client
 * with its own SSL socket factory and hostname verifier, a memory cache sized by device RAM and a
 * disk cache in the app cache directory, then registers a factory with SingletonImageLoader. Every
 * other method builds an ImageRequest from its flags and passes it to SingletonImageLoader.get, so
 * this configuration only applies if init ran before the first get. preload and downloadImage
 * suspend until the result is ready, while enqueueDownload and displayImage queue the request and
 * return at once. clearCache empties the same shared caches.
 */
package com.tormelin.moboshort.core.imageloader

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.Px
import androidx.annotation.WorkerThread
import coil3.Image
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.decode.BlackholeDecoder
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.allowHardware
import coil3.request.allowRgb565
import coil3.request.bitmapConfig
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.target
import coil3.request.transformations
import coil3.transform.Transformation
import coil3.util.DebugLogger
import coil3.toBitmap
import com.tormelin.component.http.HttpRequest
import com.tormelin.moboshort.core.util.AppUtil
import okhttp3.OkHttpClient
import java.io.File
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.coroutines.cancellation.CancellationException

/**
 * 图片加载器
 *
 * 基于 Coil 3.x 实现，使用 OkHttp 作为网络层。
 * 提供图片预加载、显示、缓存清理等功能。
 *
 * 使用方式：
 * ```kotlin
 * // 初始化
 * CDImageLoader.init(this)
 *
 * // 显示图片
 * CDImageLoader.displayImage(
 *     imageView = imageView,
 *     data = "https://example.com/image.jpg",
 *     placeholderResId = R.drawable.placeholder,
 *     errorResId = R.drawable.error
 * )
 *
 * // 预加载图片（仅缓存到磁盘）
 * CDImageLoader.enqueueDownload(context, "https://example.com/image.jpg", onlyToDisk = true)
 * ```
 */
object CDImageLoader {

    /**
     * 初始化状态标识
     */
    private var initialized = false

    /**
     * 调试模式标识（低内存设备启用）
     */
    private var debuggable = false

    /**
     * 创建内存缓存
     *
     * @param context Context 上下文
     * @return MemoryCache 内存缓存实例
     */
    private fun createMemoryCache(context: Context): MemoryCache {
        // Caps the in-memory cache as a fraction of the app's available memory, taken from
        // getMemoryCachePercent: 0.15 normally and 0.1 on low-RAM devices.
        return MemoryCache.Builder()
            .maxSizePercent(context, getMemoryCachePercent(context))
            .build()
    }

    /**
     * 创建磁盘缓存
     *
     * @param context Context 上下文
     * @return DiskCache 磁盘缓存实例
     */
    private fun createDiskCache(context: Context): DiskCache {
        // Image files go into their own cd_image_cache subfolder of the app cache directory, and
        // the size limit is 2% of that volume's space.
        return DiskCache.Builder()
            .directory(File(context.cacheDir, "cd_image_cache"))
            .maxSizePercent(0.02) // 2% of disk space
            .build()
    }

    /**
     * 构建 ImageLoader
     */
    private fun buildImageLoader(builder: ImageLoader.Builder, context: Context): ImageLoader {
        // SingletonImageLoader calls this lazily on first get. The builder still holds init's
        // context, and the cache lambdas passed to it run only when the loader first needs them.
        return builder.build()
    }

    /**
     * 初始化图片加载器
     *
     * 配置 HTTPS 支持和缓存策略。
     *
     * @param context Context 上下文
     * @param debug 调试模式（启用调试日志）
     */
    @JvmOverloads
    fun init(context: Context, debug: Boolean = false) {
        // Repeat calls return here, so the debug flag and configuration from the first call stay
        // in effect.
        if (initialized) return
        initialized = true

        // debuggable is set from the device's low-memory status, not from the debug argument, and
        // getDebuggable returns this value.
        debuggable = AppUtil.isLowMemoryDevice(context)

        try {
            // 配置 SSL 上下文
            val sc: SSLContext = SSLContext.getInstance("SSL")
            // The same SslHelper.trustManager is given to the SSLContext and to OkHttp's
            // sslSocketFactory, which needs the matching trust manager for its certificate checks.
            sc.init(null, arrayOf<TrustManager>(SslHelper.trustManager), null)

            // 配置 OkHttp 客户端
            val okHttpClient: OkHttpClient = HttpRequest.createNewOkHttpClientBuilder()
                .sslSocketFactory(sc.getSocketFactory(), SslHelper.trustManager)
                .hostnameVerifier(SslHelper.hostnameVerifier)
                .build()

            // 构建 ImageLoader
            val builder = ImageLoader.Builder(context)
                .crossfade(false)
                .memoryCache { createMemoryCache(context) }
                .diskCache { createDiskCache(context) }
                .components {
                    // Registering the OkHttp fetcher for Uri data sends network loads through
                    // okHttpClient and its SSL settings.
                    add(OkHttpNetworkFetcherFactory(okHttpClient), Uri::class)
                }

            if (debug) {
                // The logger has to be set on the builder now, because the builder is only built
                // later inside the setSafe factory.
                builder.logger(DebugLogger())
            }
            // setSafe installs the factory only if no singleton loader exists yet, so if get ran
            // before init, the existing default loader is kept.
            SingletonImageLoader.setSafe { context ->
                buildImageLoader(builder, context)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 预加载图片
     *
     * @param context Context 上下文
     * @param url 图片 URL
     * @param onlyToDisk 是否仅缓存到磁盘（不加载到内存）
     * @param width 目标宽度
     * @param height 目标高度
     * @return Image? 加载源
     */
    @WorkerThread
    suspend fun preload(
        context: Context, url: String, onlyToDisk: Boolean,
        @Px width: Int, @Px height: Int
    ): Image? {
        val imageRequest: ImageRequest.Builder = ImageRequest.Builder(context)
            .data(url)
        if (onlyToDisk) {
            // Turning off the memory cache together with BlackholeDecoder means the file is
            // fetched and written to the disk cache but not decoded, so the returned Image is not
            // the real picture.
            imageRequest.memoryCachePolicy(CachePolicy.DISABLED)
            imageRequest.decoderFactory(BlackholeDecoder.Factory()) // 不填充view里的bitmap
        }

        // Size is applied only when both sides are positive. For example, width 300 with height 0
        // keeps Coil's default sizing.
        if (width > 0 && height > 0) {
            imageRequest.size(width, height)
        }
        val imageLoader = SingletonImageLoader.get(context)
        // execute suspends until the request succeeds or fails. No error image is set, so a
        // failure returns null.
        val imageResult = imageLoader.execute(imageRequest.build())
        return imageResult.image
    }

    /**
     * 异步预加载图片
     *
     * 相比 [preload] 方法，不挂起，直接将请求加入队列
     *
     * @param onlyToDisk 是否仅缓存到磁盘
     * @param width 目标宽度（可选）
     * @param height 目标高度（可选）
     * @return Disposable 可取消的加载任务
     */
    fun enqueueDownload(
        context: Context, url: String, onlyToDisk: Boolean = false,
        @Px width: Int = -1, @Px height: Int = -1
    ): Disposable {
        val imageRequest: ImageRequest.Builder = ImageRequest.Builder(context)
            .data(url)
        if (onlyToDisk) {
            imageRequest.memoryCachePolicy(CachePolicy.DISABLED)
            imageRequest.decoderFactory(BlackholeDecoder.Factory())
        }
        if (width > 0 && height > 0) {
            imageRequest.size(width, height)
        }
        val imageLoader = SingletonImageLoader.get(context)
        // enqueue returns at once, and the Disposable lets the caller cancel the job or await it.
        return imageLoader.enqueue(imageRequest.build())
    }

    /**
     * 显示图片到 ImageView
     *
     * @param imageView 目标 ImageView
     * @param data 图片数据（URL、资源 ID 等）
     * @param placeholderResId 加载中占位图资源 ID
     * @param errorResId 加载失败占位图资源 ID
     * @param fallbackResId 空数据时占位图资源 ID
     * @param skipMemoryCache 是否跳过内存缓存
     * @param skipDiskCache 是否跳过磁盘缓存
     * @param allowAutoRgb565 是否允许自动使用 RGB_565 减少内存
     * @param forceRgb565 是否强制使用 RGB_565
     * @param disableHardware 是否禁用硬件位图
     * @param width 目标宽度
     * @param height 目标高度
     * @param transformations 图片变换列表
     */
    fun displayImage(
        imageView: ImageView,
        data: Any?,
        placeholderResId: Int = -1,
        errorResId: Int = -1,
        fallbackResId: Int = -1,
        skipMemoryCache: Boolean = false,
        skipDiskCache: Boolean = false,
        allowAutoRgb565: Boolean = false,
        forceRgb565: Boolean = false,
        disableHardware: Boolean = false,
        @Px width: Int = -1,
        @Px height: Int = -1,
        vararg transformations: Transformation = arrayOf()
    ) {
        val imageLoader = SingletonImageLoader.get(imageView.context)
        val imageRequest: ImageRequest.Builder = ImageRequest.Builder(imageView.context)
            .data(data)
            .target(imageView)
        // Resource IDs are applied only when positive, so the -1 defaults mean no drawable.
        if (placeholderResId > 0) {
            imageRequest.placeholder(placeholderResId)
        }

        if (errorResId > 0) {
            imageRequest.error(errorResId)
        }

        // The fallback drawable is shown when data is null, as opposed to the error drawable,
        // which is shown when loading fails.
        if (fallbackResId > 0) {
            imageRequest.fallback(fallbackResId)
        }

        if (skipMemoryCache) {
            imageRequest.memoryCachePolicy(CachePolicy.DISABLED)
        }

        if (skipDiskCache) {
            imageRequest.diskCachePolicy(CachePolicy.DISABLED)
        }

        // allowRgb565 lets Coil pick RGB_565 only for images without alpha, while forceRgb565
        // below sets the config outright, and both can be combined.
        if (allowAutoRgb565) {
            imageRequest.allowRgb565(true)
        }

        if (forceRgb565) {
            imageRequest.bitmapConfig(Bitmap.Config.RGB_565)
        }

        // Turning off hardware bitmaps is needed when the resulting bitmap's pixels will be read
        // or drawn on a software canvas.
        if (disableHardware) {
            imageRequest.allowHardware(false)
        }

        if (width > 0 && height > 0) {
            imageRequest.size(width, height)
        }

        // 图片变换（如圆角、模糊等）
        if (transformations.isNotEmpty()) {
            // Transformations run in the given order, and each changes the cache key, so
            // transformed and plain results are cached separately.
            imageRequest.transformations(*transformations)
        }

        // 执行图片请求
        imageLoader.enqueue(imageRequest.build())
    }

    /**
     * 下载并返回 Bitmap
     *
     * @return Bitmap? 下载的位图，失败返回 null
     */
    suspend fun downloadImage(
        context: Context, url: String, skipMemoryCache: Boolean = false,
        skipDiskCache: Boolean = false, allowAutoRgb565: Boolean = false, forceRgb565: Boolean = false,
        disableHardware: Boolean = false, @Px width: Int = -1, @Px height: Int = -1
    ): Bitmap? {
        // Every failure becomes null except cancellation, which is rethrown below.
        try {
            val imageRequest: ImageRequest.Builder = ImageRequest.Builder(context)
                .data(url)
            if (skipMemoryCache) {
                imageRequest.memoryCachePolicy(CachePolicy.DISABLED)
            }

            if (skipDiskCache) {
                imageRequest.diskCachePolicy(CachePolicy.DISABLED)
            }

            if (allowAutoRgb565) {
                imageRequest.allowRgb565(true)
            }

            if (forceRgb565) {
                imageRequest.bitmapConfig(Bitmap.Config.RGB_565)
            }

            if (disableHardware) {
                imageRequest.allowHardware(false)
            }

            if (width > 0 && height > 0) {
                imageRequest.size(width, height)
            }
            val imageLoader = SingletonImageLoader.get(context)
            val imageResult = imageLoader.execute(imageRequest.build())
            if (imageResult.image != null) {
                // The smart cast is unavailable on the property, hence the explicit cast; toBitmap
                // converts the Coil Image into an Android Bitmap.
                return (imageResult.image as Image).toBitmap()
            }
            return null
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working, so the caller's coroutine stops
            // instead of seeing a null result.
            throw e
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 清理缓存
     *
     * @param memory 是否清理内存缓存
     * @param disk 是否清理磁盘缓存
     */
    fun clearCache(context: Context, memory: Boolean, disk: Boolean) {
        // When both flags are false there is nothing to clear, so the singleton loader is not
        // fetched at all.
        if (!memory && !disk) return
        val imageLoader = SingletonImageLoader.get(context)
        if (memory) {
            try {
                // The cache is null when the loader was built without one, and any error from
                // clearing is dropped so the disk step still runs.
                imageLoader.memoryCache?.clear()
            } catch (e: Throwable) {
            }
        }
        if (disk) {
            try {
                imageLoader.diskCache?.clear()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * 获取调试模式状态
     *
     * @return Boolean 是否为调试模式
     */
    fun getDebuggable() = debuggable

    /**
     * The blur that blurred images use.
     */
    fun blurTransformation(): Transformation = BlurTransformation(15, 0.5f)

    /**
     * 获取内存缓存占用比例
     *
     * @param context Context 上下文
     * @return Double 内存比例
     */
    private fun getMemoryCachePercent(context: Context): Double {
        // The default share is 15% of app memory, and the returned value feeds createMemoryCache.
        val percent = 0.15
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // 根据设备内存动态调整
            if (activityManager.isLowRamDevice) {
                // For example, on a device that reports isLowRamDevice the memory cache gets 10%
                // instead of 15%.
                return 0.1 // 低内存设备减少到 10%
            }
        } catch (e: Exception) {
        }
        return percent
    }
}
