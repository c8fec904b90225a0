/*
 * Draws a solid rounded bubble with a downward arrow behind its text. Whenever the view size
 * changes, the bubble shape is rebuilt into one reused Path, and onDraw fills that path with the
 * current paint color before the text is drawn.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import com.tormelin.moboshort.core.util.dpToPx

class BubbleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(context, attrs) {

    var cornerRadius = 3.dpToPx()
    var arrowWidth = 5.dpToPx()
    var arrowHeight = 3.dpToPx()

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }

    // Rounded body with a small arrow pointing down from the bottom center
    private fun buildPath(w: Int, h: Int) {
        path.reset()

        // The bottom arrowHeight pixels are kept free for the arrow, so the body ends above the
        // view's bottom edge.
        val bodyBottom = h - arrowHeight
        val bodyRect = RectF(
            0f,
            0f,
            w.toFloat(),
            bodyBottom
        )

        path.addRoundRect(bodyRect, cornerRadius, cornerRadius, Path.Direction.CW)

        val center = w / 2f
        // This is a triangle of width arrowWidth, centered on the body's bottom edge, with its tip
        // reaching h. For example, w=100 and arrowWidth=10 gives a base running from 45 to 55.
        path.moveTo(center - arrowWidth / 2, bodyBottom)
        path.lineTo(center + arrowWidth / 2, bodyBottom)
        path.lineTo(center, bodyBottom + arrowHeight)
        path.close()
    }

    fun setBubbleColor(@ColorInt color: Int) {
        paint.color = color
    }

    override fun onDraw(canvas: Canvas) {
        // The bubble is filled first so the text drawn by super lies on top of it.
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildPath(w, h)
    }
}
