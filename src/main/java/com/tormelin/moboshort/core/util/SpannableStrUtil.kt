package com.tormelin.moboshort.core.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

object SpannableStrUtil {

    /**
     * Builds styled text from a server or resource string. The parts wrapped in braces, as in
     * "Signed in for {3} days", are the highlighted ones: they lose their braces and get the
     * style. A text with no such part is styled as a whole. A "{" without a closing "}" stays as
     * it is. Null text gives an empty result.
     *
     * [color] colours the highlighted parts (null keeps the view's colour), [isItalic] and
     * [isBold] set their typeface style, and [sizeDp] gives them an absolute size in dp (0 keeps
     * the view's size).
     */
    fun buildSpannable(
        text: String?,
        color: Int? = null,
        isItalic: Boolean = false,
        isBold: Boolean = false,
        sizeDp: Int = 0
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (text.isNullOrEmpty()) return builder
        val highlights = ArrayList<IntRange>()
        var index = 0
        while (index < text.length) {
            val open = text.indexOf('{', index)
            val close = if (open < 0) -1 else text.indexOf('}', open + 1)
            if (close < 0) {
                builder.append(text, index, text.length)
                break
            }
            builder.append(text, index, open)
            val start = builder.length
            builder.append(text, open + 1, close)
            highlights.add(start until builder.length)
            index = close + 1
        }
        if (highlights.isEmpty()) highlights.add(0 until builder.length)
        for (range in highlights) {
            if (range.isEmpty()) continue
            val start = range.first
            val end = range.last + 1
            color?.let { builder.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            val style = when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            if (style != Typeface.NORMAL) {
                builder.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (sizeDp > 0) {
                builder.setSpan(AbsoluteSizeSpan(sizeDp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
}
