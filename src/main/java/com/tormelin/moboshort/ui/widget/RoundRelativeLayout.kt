package com.tormelin.moboshort.ui.widget

import android.graphics.drawable.GradientDrawable
import android.widget.RelativeLayout
import androidx.annotation.ColorInt

/**
 * 圆角背景 的 相对排版布局
 */
class RoundRelativeLayout protected constructor() : RelativeLayout(null) {
    /**
     * This must be assigned before setBackgroundColor is called, because that method recolours and
     * reinstalls this drawable.
     */
    lateinit var backgroundDrawable: GradientDrawable

    override fun setBackgroundColor(@ColorInt color: Int) {
        backgroundDrawable.setColor(color)
        background = backgroundDrawable
    }
}
