/*
 * Stand-in for Reword (dev.b3nedikt.reword.Reword), which no reachable registry serves. Written
 * from the project's callers (CDLanguageResourceManager): while a layout is inflated,
 * RewordInterceptor hands each view here; the resource ids of the attributes that a transformer
 * for the view's type supports are remembered and applied at once. reword(view) applies them
 * again to the view and all views below it, so text set from resources follows a language change.
 * A TextView transformer (text, hint) is built in; addViewTransformer adds more.
 */
package dev.b3nedikt.reword

import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.b3nedikt.reword.transformer.ViewTransformer
import java.util.WeakHashMap

object Reword {
    private val transformers = mutableListOf<ViewTransformer<*>>(TextViewTransformer)
    private val recorded = WeakHashMap<View, Map<ViewTransformer<*>, Map<String, Int>>>()

    @JvmStatic
    fun addViewTransformer(transformer: ViewTransformer<*>) {
        if (transformer !in transformers) {
            transformers += transformer
        }
    }

    @JvmStatic
    fun reword(view: View) {
        recorded[view]?.forEach { (transformer, attrs) -> apply(transformer, view, attrs) }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                reword(view.getChildAt(i))
            }
        }
    }

    internal fun onInflated(view: View, attrs: AttributeSet) {
        val found = mutableMapOf<ViewTransformer<*>, Map<String, Int>>()
        for (transformer in transformers) {
            if (!transformer.viewType.isInstance(view)) continue
            val ids = mutableMapOf<String, Int>()
            for (i in 0 until attrs.attributeCount) {
                val name = attrs.getAttributeName(i)
                if (name in transformer.supportedAttributes) {
                    val resId = attrs.getAttributeResourceValue(i, 0)
                    if (resId != 0) ids[name] = resId
                }
            }
            if (ids.isNotEmpty()) found[transformer] = ids
        }
        if (found.isEmpty()) return
        recorded[view] = found
        found.forEach { (transformer, ids) -> apply(transformer, view, ids) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun apply(transformer: ViewTransformer<*>, view: View, attrs: Map<String, Int>) {
        with(transformer as ViewTransformer<View>) { view.transform(attrs) }
    }

    private object TextViewTransformer : ViewTransformer<TextView> {
        override val viewType = TextView::class.java

        override val supportedAttributes = setOf("text", "android:text", "hint", "android:hint")

        override fun TextView.transform(attrs: Map<String, Int>) {
            attrs.forEach { (name, resId) ->
                when (name) {
                    "text", "android:text" -> text = resources.getText(resId)
                    "hint", "android:hint" -> hint = resources.getText(resId)
                }
            }
        }
    }
}
