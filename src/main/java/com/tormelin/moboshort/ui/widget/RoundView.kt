/*
 * Plain view that only shows the background createRoundBackground builds from its XML attributes
 * at construction.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.tormelin.moboshort.createRoundBackground

class RoundView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    init {
        initBackground(attrs)
    }

    fun initBackground(attrs: AttributeSet?) {
        background = createRoundBackground(attrs)
    }
}
