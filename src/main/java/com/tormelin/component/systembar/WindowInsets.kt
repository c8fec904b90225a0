package com.tormelin.component.systembar

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** A view's padding as it was before window insets were applied. */
data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** A view's margins as they were before window insets were applied. */
data class InitialMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * Calls [block] with each window insets the view receives, together with the view's padding and
 * margins from the time of this call, so that the block can add the insets to them.
 */
fun View.doOnApplyWindowInsets(block: (WindowInsetsCompat, InitialPadding, InitialMargin) -> Unit) {
    val padding = InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    val margin = InitialMargin(
        params?.leftMargin ?: 0, params?.topMargin ?: 0, params?.rightMargin ?: 0, params?.bottomMargin ?: 0
    )
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        block(insets, padding, margin)
        insets
    }
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

fun View.removeOnApplyWindowInsetsListener() {
    ViewCompat.setOnApplyWindowInsetsListener(this, null)
}

/** The status bar and display cutout: what content must keep clear of at the top. */
fun WindowInsetsCompat.getTopSafeInsets(): Insets =
    getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())

/** The navigation bar and display cutout: what content must keep clear of at the bottom. */
fun WindowInsetsCompat.getBottomSafeInsets(): Insets =
    getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())

/** All system bars and the display cutout. */
fun WindowInsetsCompat.getContentSafeInsets(): Insets =
    getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
