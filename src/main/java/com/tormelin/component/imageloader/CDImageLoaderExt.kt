/*
 * Extension functions that load images into an ImageView through Coil. The flag-based overload
 * turns its resource ids and switches into a configure lambda and hands it to the general
 * overload. The general overload builds an ImageRequest aimed at this view and enqueues it on the
 * loader. The dispose and result helpers then act on whatever request CoilUtils has tied to the
 * view.
 */
package com.tormelin.component.imageloader

import android.graphics.Bitmap
import android.widget.ImageView
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.util.CoilUtils

fun ImageView.disposeLoadImage() = CoilUtils.dispose(this)

fun ImageView.getLoadImageResult(): ImageResult? = CoilUtils.result(this)

/**
 * The configure lambda runs after data and target are set, so it can still override either; the
 * returned Disposable lets the caller cancel the request.
 */
fun ImageView.loadImage(
    data: Any?,
    loader: ImageLoader = Coil.imageLoader(this.context),
    configure: (ImageRequest.Builder) -> Unit = {}
): Disposable = loader.enqueue(
    ImageRequest.Builder(this.context)
        .data(data)
        .target(this)
        .apply(configure)
        .build()
)

/**
 * A resource id is applied only when it is above zero, so the default -1 or 0 keeps the loader's
 * behaviour; the Disposable is dropped here.
 */
fun ImageView.loadImage(
    data: Any?,
    placeholderResId: Int=-1,
    errorResId: Int=-1,
    fallbackResId: Int=-1,
    memoryCacheDisabled: Boolean=false,
    diskCacheDisabled: Boolean=false,
    allowHardware: Boolean=false,
    bitmapRgb565: Boolean=false,
    disableCrossfade: Boolean=false
) {
    loadImage(
        data = data,
        loader = Coil.imageLoader(this.context),
        configure = {
            if(placeholderResId>0){
                it.placeholder(placeholderResId)
            }
            if(errorResId>0){
                it.error(errorResId)
            }
            if(fallbackResId >0){
                it.fallback(fallbackResId)
            }
            if(memoryCacheDisabled){
                it.memoryCachePolicy(CachePolicy.DISABLED)
            }
            if(diskCacheDisabled){
                it.diskCachePolicy(CachePolicy.DISABLED)
            }
            if(allowHardware){
                // Passing false does not call allowHardware(false); it just keeps the loader's
                // default, and the crossfade flag below works the same way.
                it.allowHardware(true)
            }
            if(bitmapRgb565){
                it.bitmapConfig(Bitmap.Config.RGB_565)
            }

            if(disableCrossfade){
                it.crossfade(false)
            }
        }
    )
}
