/*
 * Applies locale-specific drawables to an ImageView by turning each attribute name and resource id
 * pair into an image or a background. Each recognized pair goes through one shared loader, which
 * resolves the id against the view's own resources and hands the drawable to a setter lambda.
 */
package com.tormelin.component.languageresource.drawable

import android.graphics.drawable.Drawable
import android.widget.ImageView
import dev.b3nedikt.reword.transformer.ViewTransformer

internal object ImageViewDrawableTransformer :
    ViewTransformer<ImageView> {
    private const val ATTRIBUTE_ANDROID_BACKGROUND = "android:background"
    private const val ATTRIBUTE_ANDROID_SRC = "android:src"
    private const val ATTRIBUTE_BACKGROUND = "background"
    private const val ATTRIBUTE_SRC = "src"

    /**
     * Any failure to load or apply a drawable is printed and swallowed, so one bad id leaves that
     * attribute unchanged without stopping the rest.
     */
    private fun updateDrawable(
        imgObj: ImageView,
        resId: Int,
        realUpdateDrawable: (drawable: Drawable) -> Unit
    ) {
        try {
            realUpdateDrawable(imgObj.resources.getDrawable(resId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override val viewType = ImageView::class.java

    override fun ImageView.transform(attrs: Map<String, Int>) {
        // Keys outside the four recognized names fall through the when and are ignored.
        attrs.forEach { (key: String, resId: Int) ->
            when (key) {
                ATTRIBUTE_SRC, ATTRIBUTE_ANDROID_SRC -> updateDrawable(
                    this,
                    resId,
                    { setImageDrawable(it) }
                )
                ATTRIBUTE_BACKGROUND, ATTRIBUTE_ANDROID_BACKGROUND ->
                    updateDrawable(
                        this,
                        resId,
                        { background = it }
                    )
            }
        }
    }


    /**
     * Both the plain and the android-prefixed names are accepted.
     */
    override val supportedAttributes: Set<String> = setOf(
        ATTRIBUTE_SRC,
        ATTRIBUTE_ANDROID_SRC,
        ATTRIBUTE_BACKGROUND,
        ATTRIBUTE_ANDROID_BACKGROUND,
    )

}
