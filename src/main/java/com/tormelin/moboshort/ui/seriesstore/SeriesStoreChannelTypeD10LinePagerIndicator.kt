/*
 * Draws a magicindicator tab line from the titles' PositionData. onPositionDataProvide stores the
 * titles, and onPageScrolled and onPageSelected store the current position and fraction. relocate
 * turns these and the styling setters into lineRect and a fresh gradient. onDraw only paints the
 * rect, so every change has to go through relocate first.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/**
 * The D10 block's tab line: a rounded bar under the selected title's text, xOffset shorter at each
 * end and yOffset above the bottom, filled with a gradient from its left end to its right end. It
 * slides to the next title as the list scrolls.
 */
class SeriesStoreChannelTypeD10LinePagerIndicator(context: Context) : View(context), IPagerIndicator {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val lineRect = RectF()
    /**
     * ArrayList makes a copy, so later changes to the caller's list don't move the line.
     */
    private var positions: List<PositionData> = emptyList()
    private var lineHeight = 0f
    private var roundRadius = 0f
    private var xOffset = 0f
    private var yOffset = 0f
    private var startColor = 0
    private var endColor = 0
    /**
     * The title index and scroll fraction from the last onPageScrolled.
     */
    private var position = 0
    private var offset = 0f

    fun setLineHeight(lineHeight: Float) {
        this.lineHeight = lineHeight
        relocate()
    }

    /**
     * The radius doesn't move the rect, so a redraw is enough.
     */
    fun setRoundRadius(roundRadius: Float) {
        this.roundRadius = roundRadius
        invalidate()
    }

    fun setXOffset(xOffset: Float) {
        this.xOffset = xOffset
        relocate()
    }

    fun setYOffset(yOffset: Float) {
        this.yOffset = yOffset
        relocate()
    }

    fun setGradientColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        relocate()
    }

    private fun relocate() {
        if (positions.isNotEmpty()) {
            // Clamping keeps both indexes in range; on the last title, to equals from and the line
            // stays put.
            val from = positions[position.coerceIn(0, positions.size - 1)]
            val to = positions[(position + 1).coerceIn(0, positions.size - 1)]
            // Example: with from at 10..50, to at 70..130, xOffset 4 and offset 0.5, left is 10 +
            // 4 + 30 = 44 and right is 50 − 4 + 40 = 86.
            lineRect.left = from.contentLeft + xOffset + (to.contentLeft - from.contentLeft) * offset
            lineRect.right = from.contentRight - xOffset + (to.contentRight - from.contentRight) * offset
            // height is 0 before layout, so onSizeChanged calls relocate again.
            lineRect.bottom = height - yOffset
            lineRect.top = lineRect.bottom - lineHeight
            // The gradient is rebuilt each time because it spans the bar's current ends.
            paint.shader = LinearGradient(lineRect.left, 0f, lineRect.right, 0f, startColor, endColor, Shader.TileMode.CLAMP)
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relocate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until titles are provided.
        if (positions.isNotEmpty()) {
            canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.position = position
        offset = positionOffset
        relocate()
    }

    override fun onPageSelected(position: Int) {
        // A selection is drawn as a scroll at fraction 0.
        onPageScrolled(position, 0f, 0)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPositionDataProvide(dataList: List<PositionData>) {
        positions = ArrayList(dataList)
        relocate()
    }
}
