/*
 * Draws a run of text as a pill: a rounded rectangle filled with a solid color or a diagonal
 * gradient, with padding and optional icons before and after the text. getSize reports the width
 * the layout reserves, and draw computes the same sum in floats to place the background, icons and
 * text within it. Both switch the shared paint to textSize while measuring and restore it
 * afterwards.
 */
package com.tormelin.moboshort.core.util

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import kotlin.math.max

/**
 * backgroundColor is used only when gradientColors is null; if both are null the pill is filled
 * with the paint's current color.
 */
class RoundedBackgroundSpan(
    private val backgroundColor: Int? = null,
    private val textColor: Int,
    private val cornerRadius: Float,
    private val gradientColors: IntArray? = null,
    private val textSize: Float? = null,
    private val paddingHorizontal: Float = 0f,
    private val paddingVertical: Float = 0f,
    private val leadingDrawable: Drawable? = null,
    private val trailingDrawable: Drawable? = null,
    private val drawablePadding: Float = 0f,
    private val originalTextSize: Float? = null
) : ReplacementSpan() {

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // 保存原始文字大小
        val originalTextSize = paint.textSize

        // 设置新的文字大小
        textSize?.let { paint.textSize = it }

        // Measured after the size switch so it matches the width getSize reserved.
        val width = paint.measureText(text, start, end)
        val textHeight = paint.descent() - paint.ascent()

        // 准备绘制图标的空间
        var leadingWidth = 0f
        leadingDrawable?.let { leadingWidth = it.intrinsicWidth.toFloat() }

        var trailingWidth = 0f
        trailingDrawable?.let { trailingWidth = it.intrinsicWidth.toFloat() }

        var leadingHeight = 0f
        leadingDrawable?.let { leadingHeight = it.intrinsicHeight.toFloat() }

        var trailingHeight = 0f
        trailingDrawable?.let { trailingHeight = it.intrinsicHeight.toFloat() }

        // The pill's height follows the tallest of the text and the two icons, plus vertical
        // padding on both sides.
        val iconHeight = max(textHeight, max(leadingHeight, trailingHeight))
        val backgroundHeight = iconHeight + paddingVertical * 2

        // Centers the background on the text's ascent-to-descent box, e.g. ascent -30, descent 8
        // (text height 38), a 48 px icon and padding 4 give height 56, top y - 39 and bottom y +
        // 17.
        val top = y + paint.ascent() - (backgroundHeight - textHeight) / 2
        val bottom = top + backgroundHeight

        // The right edge adds the same parts as getSize: text, both paddings, each icon and one
        // drawablePadding per present icon.
        val rect = RectF(
            x,
            top,
            x + width + paddingHorizontal * 2 + trailingWidth + (if (trailingWidth > 0) drawablePadding else 0f) +
                    leadingWidth + (if (leadingWidth > 0) drawablePadding else 0f),
            bottom
        )

        if (gradientColors != null) {
            // The gradient runs from the rectangle's top-left to its bottom-right corner, with
            // colors spaced evenly because positions are null.
            val gradient = LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                gradientColors, null, Shader.TileMode.CLAMP
            )
            paint.shader = gradient
        } else {
            backgroundColor?.let { paint.color = it }
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // The shader is cleared so the text and icons are not painted with the gradient.
        paint.shader = null

        // 绘制前导图标
        leadingDrawable?.let {
            // intrinsicHeight / 2 is integer division, so odd heights sit up to half a pixel off
            // center.
            val iconTop = rect.centerY() - it.intrinsicHeight / 2
            val iconLeft = rect.left + paddingHorizontal
            val iconRight = iconLeft + it.intrinsicWidth

            it.setBounds(iconLeft.toInt(), iconTop.toInt(), iconRight.toInt(), (iconTop + it.intrinsicHeight).toInt())
            it.draw(canvas)
        }

        // 绘制文字
        val textLeft = x + paddingHorizontal + leadingWidth + (if (leadingWidth > 0) drawablePadding else 0f)
        // Places the baseline so the glyph box is centered on the pill, e.g. ascent -30 and
        // descent 8 put it 11 px below the center.
        val textY = rect.centerY() - (paint.descent() + paint.ascent()) / 2

        paint.color = textColor
        canvas.drawText(text, start, end, textLeft, textY, paint)

        // 绘制尾部图标
        trailingDrawable?.let {
            val iconTop = rect.centerY() - it.intrinsicHeight / 2
            // The trailing icon is anchored from the right edge inward, so it stays flush with the
            // padding.
            val iconLeft = rect.right - trailingWidth - paddingHorizontal
            val iconRight = rect.right - paddingHorizontal

            it.setBounds(iconLeft.toInt(), iconTop.toInt(), iconRight.toInt(), (iconTop + it.intrinsicHeight).toInt())
            it.draw(canvas)
        }

        // 恢复原始文字大小
        paint.textSize = originalTextSize
    }

    /**
     * fm is left unchanged, so the taller background does not change the line's height.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // 保存原始文字大小
        val originalTextSize = originalTextSize ?: paint.textSize

        // 设置新的文字大小
        textSize?.let { paint.textSize = it }

        var leadingWidth = 0
        leadingDrawable?.let { leadingWidth = it.intrinsicWidth }

        var trailingWidth = 0
        trailingDrawable?.let { trailingWidth = it.intrinsicWidth }

        val baseWidth = paint.measureText(text, start, end).toInt()

        // 恢复原始文字大小
        paint.textSize = originalTextSize

        // drawablePadding is added once for each icon that is present.
        return baseWidth + (2 * paddingHorizontal).toInt() +
                leadingWidth + trailingWidth +
                (if (leadingWidth > 0) drawablePadding.toInt() else 0) +
                (if (trailingWidth > 0) drawablePadding.toInt() else 0)
    }
}
