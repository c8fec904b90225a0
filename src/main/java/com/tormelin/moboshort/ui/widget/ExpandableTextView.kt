/*
 * Shows a text either in full or cut down to a few lines ending in "..." followed by a bold 14 dp
 * more label. setTextWithToggle stores the full text and renders it in the current state, while
 * expand and collapse flip the state and re-render. The collapsed form is computed in a posted
 * task after layout, using the line breaks of the full text, and replaces the displayed text with
 * a spannable.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    /**
     * This is the unmodified source text. Every render starts from it, since the displayed text
     * may be the shortened spannable.
     */
    private var fullText: String = ""
    private var collapsedLines = 2
    var isExpanded = false
        private set
    /**
     * This label is appended after "...". It stays empty until setMoreBtnText is called, and it is
     * only read at the next collapsed render.
     */
    private var moreBtnText : String = ""

    fun setMoreBtnText(more: String) {
        moreBtnText = more
    }

    fun setTextWithToggle(text: String) {
        fullText = text
        if (isExpanded) showFullText() else showCollapsedText()
    }

    /** ---------- Toggle ---------- */
    fun expand() {
        isExpanded = true
        showFullText()
    }

    fun collapse() {
        isExpanded = false
        showCollapsedText()
    }

    private fun showFullText() {
        // Lifts any line limit so the whole text is visible.
        maxLines = Int.MAX_VALUE
        text = fullText
    }

    private fun showCollapsedText() {
        // The full text is set first so that a layout exists to measure line breaks against.
        text = fullText

        post {
            // The task is skipped if the view was expanded before it ran, or if there is no layout
            // yet.
            if (isExpanded || layout == null) return@post
            // Text that already fits within collapsedLines lines is left as is.
            if (layout.lineCount <= collapsedLines) return@post

            val paint = this.paint
            val moreWidth = paint.measureText(moreBtnText)
            val dotsWidth = paint.measureText("...")
            // This is the room left for the last visible line. For example, width 300, label 40
            // and dots 12 gives 248 pixels.
            val maxWidth = width - moreWidth - dotsWidth

            val layout = getLayout()

            val firstLineEnd = layout.getLineEnd(collapsedLines)

            var startIndex = 0
            for (i in 0 until (collapsedLines - 1)) {
                startIndex += layout.getLineEnd(i)
            }

            val lineText = fullText.substring(startIndex, firstLineEnd).trim()

            // Shorten the last visible line until it fits next to "..." and the more button text
            var safeText = lineText
            // Drops one character at a time, trimming whitespace, until the line fits or is empty.
            while (paint.measureText(safeText) > maxWidth && safeText.isNotEmpty()) {
                safeText = safeText.substring(0, safeText.length - 1).trim()
            }

            val finalText = fullText.substring(0, startIndex) + safeText + "..."
            val spannable = SpannableString(finalText + moreBtnText)

            // The size is given in dp because the second argument is true, and it applies only to
            // the more label.
            spannable.setSpan(
                AbsoluteSizeSpan(14, true),
                finalText.length,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 加粗
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                finalText.length,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            setText(spannable)
        }
    }
}
