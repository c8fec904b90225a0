/*
 * Stand-in for Reword's ViewTransformer (dev.b3nedikt.reword.transformer), which no reachable
 * registry serves. Written from the project's ImageViewDrawableTransformer: for views of viewType,
 * the attributes it handles (by name, with and without "android:"), and how to apply them again
 * from their resource ids.
 */
package dev.b3nedikt.reword.transformer

import android.view.View

interface ViewTransformer<V : View> {
    val viewType: Class<V>

    val supportedAttributes: Set<String>

    fun V.transform(attrs: Map<String, Int>)
}
