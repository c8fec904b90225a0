package com.tormelin.moboshort.core.imageloader

import android.widget.ImageView
import androidx.annotation.Px
import coil3.transform.Transformation

/**
 * ImageView 的模糊变换扩展方法（变换统一为 blur(15, 0.5f)）
 * data 使用 Any 类型，支持 String/Uri/File/ByteArray 等。
 *
 * @param data 资源数据
 * @param placeholderResId 占位图资源 ID
 * @param errorResId 错误图资源 ID
 * @param fallbackResId 兜底图资源 ID
 * @param skipMemoryCache 是否跳过内存缓存
 * @param skipDiskCache 是否跳过磁盘缓存
 * @param allowAutoRgb565 是否允许根据是否有透明通道自动选择 RGB_565 格式
 * @param forceRgb565 是否强制使用 RGB_565 格式（无条件使用，优先级最高）
 * @param disableHardware 是否禁用硬件位图
 * @param width 目标宽度（像素），-1 表示不限制
 * @param height 目标高度（像素），-1 表示不限制
 */
fun ImageView.loadBlurredImage(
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
    @Px height: Int = -1
) {
    // 统一使用 blur(15, 0.5f)
    CDImageLoader.displayImage(
        this,
        data,
        placeholderResId,
        errorResId,
        fallbackResId,
        skipMemoryCache,
        skipDiskCache,
        allowAutoRgb565,
        forceRgb565,
        disableHardware,
        width,
        height,
        BlurTransformation(15, 0.5f)
    )
}

/**
 * ImageView 的扩展方法，支持自定义 Transformations
 *
 * @param width 目标宽度（像素），-1 表示不限制
 * @param height 目标高度（像素），-1 表示不限制
 */
fun ImageView.loadImage(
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
    vararg transformations: Transformation
) {
    // Spread with * so each transformation goes through as its own vararg element, since an Array
    // is not a Transformation. With none given, an empty list is forwarded. As this parameter
    // follows eleven defaulted ones, callers reach it positionally only by passing all of them
    // first; otherwise they name it.
    CDImageLoader.displayImage(
        this,
        data,
        placeholderResId,
        errorResId,
        fallbackResId,
        skipMemoryCache,
        skipDiskCache,
        allowAutoRgb565,
        forceRgb565,
        disableHardware,
        width,
        height,
        *transformations
    )
}
