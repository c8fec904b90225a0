/*
 * Frame layout whose background is a GradientDrawable built from its XML attributes by
 * createRoundBackground. The drawable is kept in backgroundDrawable so later colour changes reuse
 * it.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.tormelin.moboshort.createRoundBackground

/**
 * 圆角 背景 FrameLayout
 */
class RoundFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        initBackground(attrs)
    }

    lateinit var backgroundDrawable: GradientDrawable

    fun initBackground(attrs: AttributeSet?) {
        val drawable = createRoundBackground(attrs)
        backgroundDrawable = drawable
        background = drawable
    }

    /**
     * Recolours the kept drawable instead of installing a plain colour drawable, so its shape
     * survives.
     */
    override fun setBackgroundColor(@ColorInt color: Int) {
        backgroundDrawable.setColor(color)
        background = backgroundDrawable
    }
}
