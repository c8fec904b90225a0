/*
 * Linear layout whose background is set once, at construction, to what createRoundBackground
 * builds from its attributes; no reference is kept.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.tormelin.moboshort.createRoundBackground

class RoundLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        initBackground(attrs)
    }

    fun initBackground(attrs: AttributeSet?) {
        background = createRoundBackground(attrs)
    }
}
