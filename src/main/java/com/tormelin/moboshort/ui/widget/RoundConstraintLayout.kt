/*
 * A ConstraintLayout whose background is the GradientDrawable that createRoundBackground builds
 * from its XML attributes. Color changes are applied to that same drawable rather than replacing
 * it.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.moboshort.createRoundBackground

class RoundConstraintLayout(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    private var backgroundDrawable: GradientDrawable? = null

    init {
        initRoundBackground(attrs)
    }

    fun initRoundBackground(attrs: AttributeSet?) {
        backgroundDrawable = createRoundBackground(attrs)
        background = backgroundDrawable
    }

    override fun setBackgroundColor(@ColorInt color: Int) {
        // setColor changes only the fill, so the drawable's other settings from the attributes are
        // kept.
        backgroundDrawable!!.setColor(color)
        background = backgroundDrawable
    }
}
