/*
 * Text view whose background is a GradientDrawable built from its XML attributes by
 * createRoundBackground and kept for recolouring.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import com.tormelin.moboshort.createRoundBackground

/**
 * 动态圆角背景 TextView
 *
 */
class RoundTextView constructor(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    lateinit var backgroundDrawable: GradientDrawable

    init {
        initBackground(attrs)
    }

    private fun initBackground(attrs: AttributeSet?) {
        backgroundDrawable = createRoundBackground(attrs)
        background = backgroundDrawable
    }

    /**
     * Changes only the fill colour of the kept drawable, keeping its shape, and reinstalls it as
     * the background.
     */
    override fun setBackgroundColor(@ColorInt color: Int) {
        backgroundDrawable.setColor(color)
        background = backgroundDrawable
    }
}
