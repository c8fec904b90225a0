/*
 * A text view that reports once, on its first draw after a listener is set, whether its laid-out
 * text has more lines than maxLines, and can then switch between unlimited lines and a stored
 * collapsed line count.
 */
package com.tormelin.moboshort.ui.play.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CommentTextView : AppCompatTextView {
    private var originMaxLines = 1
    private var expandable = false
    private var expandableListener: OnExpandableListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun expand() {
        if (expandable) {
            maxLines = Int.MAX_VALUE
        }
    }

    fun collapse() {
        maxLines = originMaxLines
    }

    override fun onDraw(canvas: Canvas) {
        if (expandableListener != null && layout != null) {
            expandable = layout.lineCount > maxLines
            expandableListener?.onExpandableChanged(expandable)
            // The listener is cleared after one report, so the check runs once per
            // setOnExpandableListener call, and expand() does nothing until that report has found
            // more lines than maxLines.
            expandableListener = null
        }
        super.onDraw(canvas)
    }

    fun setOnExpandableListener(listener: OnExpandableListener) {
        expandableListener = listener
    }

    fun setOriginMaxLines(originMaxLines: Int) {
        this.originMaxLines = originMaxLines
    }

    interface OnExpandableListener {
        fun onExpandableChanged(isExpandable: Boolean)
    }
}
