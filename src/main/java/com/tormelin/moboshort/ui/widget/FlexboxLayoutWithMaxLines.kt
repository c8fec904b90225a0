package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/**
 * A wrapping FlexboxLayout whose [maxLine] (FlexboxLayout's own) caps the rows: items that do
 * not fit in them are not shown.
 */
open class FlexboxLayoutWithMaxLines @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlexboxLayout(context, attrs, defStyleAttr) {

    init {
        if (attrs == null) flexWrap = FlexWrap.WRAP
    }
}
