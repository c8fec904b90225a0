package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.google.android.flexbox.FlexWrap
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt

/**
 * One row of small tag labels (a series' types); tags that do not fit in the row are left out.
 */
class TagListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FlexboxLayoutWithMaxLines(context, attrs) {

    init {
        flexWrap = FlexWrap.WRAP
        maxLine = 1
    }

    fun setTags(tags: List<String>?) {
        removeAllViews()
        tags?.filter { it.isNotBlank() }?.forEach { tag ->
            addView(TextView(context).apply {
                text = tag
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                setTextColor(Color.parseColor("#999999"))
                background = ImageUtil.roundedSolid(2.dpToPx(), Color.parseColor("#f2f2f2"))
                setPadding(4.dpToPxInt(), 1.dpToPxInt(), 4.dpToPxInt(), 1.dpToPxInt())
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginEnd = 4.dpToPxInt()
            })
        }
    }
}
