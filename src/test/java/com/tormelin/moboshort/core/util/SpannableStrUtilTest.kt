/*
 * Tests SpannableStrUtil.buildSpannable. Each braced part loses its braces and gets its own color
 * span, plus bold, italic or a dp size span when asked. Text with no braces is styled as a whole,
 * an unclosed brace stays as written, and null gives an empty result.
 */
package com.tormelin.moboshort.core.util

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpannableStrUtilTest {

    /**
     * Gives the range a span covers as an IntRange, start inclusive and end exclusive, to compare
     * with until ranges.
     */
    private fun Spanned.rangeOf(span: Any) = getSpanStart(span) until getSpanEnd(span)

    @Test
    fun bracedPartsAreStyledAndLoseTheirBraces() {
        // As the bonus centre shows the signed-in days: red, bold, 29dp on the number only.
        val text = SpannableStrUtil.buildSpannable("Signed in {3} days, {+50} coins", Color.RED, isBold = true, sizeDp = 29)

        assertEquals("Signed in 3 days, +50 coins", text.toString())
        val colors = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        // After the braces are removed, "3" sits at index 10 and "+50" at 18 to 21 of "Signed in 3
        // days, +50 coins", so each span covers only a braced part.
        assertEquals(listOf(10 until 11, 18 until 21), colors.map { text.rangeOf(it) }.sortedBy { it.first })
        assertTrue(colors.all { it.foregroundColor == Color.RED })
        val styles = text.getSpans(0, text.length, StyleSpan::class.java)
        assertEquals(2, styles.size)
        assertTrue(styles.all { it.style == Typeface.BOLD })
        val sizes = text.getSpans(0, text.length, AbsoluteSizeSpan::class.java)
        assertTrue(sizes.all { it.size == 29 && it.dip })
        assertEquals(2, sizes.size)
    }

    @Test
    fun textWithoutBracesIsStyledWholeAndAnOpenBraceStays() {
        val whole = SpannableStrUtil.buildSpannable("Network busy", Color.RED)
        val span = whole.getSpans(0, whole.length, ForegroundColorSpan::class.java).single()
        // With no braces, the single color span covers all 12 characters, and since no style flag
        // is passed no StyleSpan is added.
        assertEquals(0 until 12, whole.rangeOf(span))
        assertEquals(0, whole.getSpans(0, whole.length, StyleSpan::class.java).size)

        val open = SpannableStrUtil.buildSpannable("a {b", Color.RED, isItalic = true)
        assertEquals("a {b", open.toString())
        assertEquals(Typeface.ITALIC, open.getSpans(0, open.length, StyleSpan::class.java).single().style)

        assertEquals("", SpannableStrUtil.buildSpannable(null, Color.RED).toString())
    }
}
