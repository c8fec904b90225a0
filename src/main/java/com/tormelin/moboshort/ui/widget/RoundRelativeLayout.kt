package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.annotation.ColorInt

/**
 * 圆角背景 的 相对排版布局
 */
class RoundRelativeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {
    /**
     * setBackgroundColor recolours and reinstalls this drawable; a caller may replace it, e.g. with
     * one that has rounded corners.
     */
    var backgroundDrawable = GradientDrawable()

    override fun setBackgroundColor(@ColorInt color: Int) {
        backgroundDrawable.setColor(color)
        background = backgroundDrawable
    }
}
