package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt

/**
 * Reusable tooltip bubble with a downward arrow.
 * Shown as a popup whose arrow points at a relative position (0-1) on an anchor view.
 */
class SmartTooltipView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private val textView: TextView

    /** Arrow position within its range on the bubble (0..1). */
    private var arrowPosition: Float = 0.5f

    /** True if the arrow sits in the left part of the bubble (tooltip extends rightward), false for the right part. */
    private var arrowOnLeft: Boolean = true

    private var gradientStartColor: Int = Color.parseColor("#df4931")
    private var gradientEndColor: Int = Color.parseColor("#e88829")

    init {
        // FrameLayout skips onDraw by default, so without this the bubble path would never be
        // painted.
        setWillNotDraw(false)
        textView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            // The bottom padding is 6dp larger than the top so that the arrow strip fits under the
            // text, and the measured height already includes the arrow.
            setPadding(
                11.dpToPxInt(), 7.dpToPxInt(), 11.dpToPxInt(), 13.dpToPxInt()
            )
        }
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private fun buildBubblePath(w: Int, h: Int) {
        path.reset()
        val radius = 5.dpToPx()
        val arrowWidth = 12.dpToPx()
        val arrowHeight = 6.dpToPx()
        // The bottom 6dp holds the arrow. The body ends here and the arrow tip lands exactly on h.
        val bottomY = h - 6.dpToPx()

        // Rounded rect body (bottom area reserved for arrow)
        val rect = RectF(0f, 0f, w.toFloat(), bottomY)
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)

        // Arrow position: left shows at 0.1~0.4, right shows at 0.6~0.9
        val displayPos = if (arrowOnLeft) 0.1f + arrowPosition * 0.3f
        else 0.6f + arrowPosition * 0.3f
        // Example: arrowOnLeft with arrowPosition 0.5 gives displayPos 0.25, so on a 200px bubble
        // the tip is at x=50.
        val ax = w * displayPos
        path.moveTo(ax - arrowWidth / 2, bottomY)
        path.lineTo(ax + arrowWidth / 2, bottomY)
        path.lineTo(ax, bottomY + arrowHeight)
        path.close()
    }

    private fun updateGradient() {
        val w = width; val h = height
        // Colors set before layout are applied later, when onSizeChanged calls this with real
        // sizes.
        if (w <= 0 || h <= 0) return
        val shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP
        )
        // Equal start and end colors, as set by setTooltipBackgroundColor, give a solid fill.
        paint.shader = shader
        invalidate()
    }

    /**
     * Sets arrow position on the bubble dynamically.
     * @param position Clamped to 0-1. Semantics depend on [onLeft]:
     *   - onLeft=true (tooltip extends rightward): arrow tip drawn at 10%~40% of bubble width
     *   - onLeft=false (tooltip extends leftward): arrow tip drawn at 60%~90% of bubble width
     */
    fun setArrowPosition(position: Float, onLeft: Boolean) {
        // The path is built from these fields only in onSizeChanged, so this must be called before
        // the view gets its size to affect the arrow.
        arrowPosition = position.coerceIn(0f, 1f)
        arrowOnLeft = onLeft
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The bubble is drawn first, then super draws the children, so the text sits on top.
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildBubblePath(w, h)
        updateGradient()
    }

    /** Set text. Supports the highlight syntax of SpannableStrUtil.buildSpannable. */
    fun setText(text: String) {
        textView.text = SpannableStrUtil.buildSpannable(text, Color.parseColor("#ffee00"), isBold = true)
    }

    /** Set solid tooltip background color */
    fun setTooltipBackgroundColor(@ColorInt color: Int) {
        gradientStartColor = color
        gradientEndColor = color
        updateGradient()
    }

    companion object {
        /**
         * Show tooltip with auto-positioned arrow & location.
         * @param anchorView The view to point to.
         * @param text Tooltip text. Supports the highlight syntax of SpannableStrUtil.buildSpannable.
         * @param arrowPosition Relative horizontal position on the anchor view, 0–1, that the arrow points at.
         * @param backgroundColor Optional tooltip background color. Null = default gradient.
         */
        fun show(
            anchorView: View,
            text: String,
            arrowPosition: Float = 0.5f,
            @ColorInt backgroundColor: Int? = null
        ): PopupWindow? {
            val tooltip = SmartTooltipView(anchorView.context)
            tooltip.setText(text)
            backgroundColor?.let { tooltip.setTooltipBackgroundColor(it) }
            // UNSPECIFIED specs measure the text at its natural size with no width limit.
            tooltip.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            val tw = tooltip.measuredWidth
            val th = tooltip.measuredHeight

            // The popup is not focusable, so it does not take input focus from the current window.
            val popup = PopupWindow(tooltip, tw, th, false)

            positionPopup(
                popupWindow = popup,
                tooltipView = tooltip,
                anchorView = anchorView,
                arrowPos = arrowPosition,
                tooltipWidth = tw,
                tooltipHeight = th
            )

            ServerConfigManager.requestServerConfig()
            return popup
        }

        private fun positionPopup(
            popupWindow: PopupWindow,
            tooltipView: SmartTooltipView,
            anchorView: View,
            arrowPos: Float,
            tooltipWidth: Int,
            tooltipHeight: Int
        ) {
            val loc = IntArray(2)
            anchorView.getLocationOnScreen(loc)
            val iconX = loc[0]
            val iconY = loc[1]
            // This is the screen x the arrow points at, not necessarily the anchor center.
            // Example: an anchor 100px wide at x=40 with arrowPos 0.25 gives 65.
            val iconCenterX = iconX + (anchorView.width * arrowPos).toInt()

            val metrics = anchorView.context.resources.displayMetrics
            val sw = metrics.widthPixels
            val sh = metrics.heightPixels

            // Falls back to 0 when the platform dimension is missing or the lookup throws.
            val statusBar = try {
                val resources = anchorView.context.resources
                val resId = resources.getIdentifier(
                    "status_bar_height", "dimen", "android"
                )
                if (resId > 0) resources.getDimensionPixelSize(resId) else 0
            } catch (e: Exception) {
                0
            }
            val margin = 16.dpToPxInt()
            val usableH = sh - statusBar
            // Caps the width so the bubble fits with a 16dp margin on each side.
            val effectiveW = minOf(tooltipWidth, sw - margin * 2)
            // A capped width wraps the text, so the height is measured again at that width.
            val effectiveH = if (effectiveW != tooltipWidth) {
                tooltipView.measure(
                    View.MeasureSpec.makeMeasureSpec(effectiveW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                tooltipView.measuredHeight
            } else tooltipHeight
            val spaceR = sw - iconCenterX - margin

            val spaceL = iconCenterX - margin
            // Open rightward when the right side has enough room, or more room than a too-small left side
            val openRight = if (spaceR >= effectiveW * 0.7f || spaceL < effectiveW * 0.7f && spaceR > spaceL) true else false
            var tx = when {
                // Puts the target at 20% (opening right) or 80% (opening left) of the bubble
                // width, inside the 10–40% and 60–90% arrow ranges. Screen clamping may shift it
                // outside those ranges.
                openRight -> iconCenterX - effectiveW * 0.2f
                else -> iconCenterX - effectiveW * 0.8f
            }.coerceIn(margin.toFloat(), (sw - effectiveW - margin).toFloat()).toInt()
            
            // Prefer above the anchor; fall back to below it when there's no room on top
            val tyTop = iconY - effectiveH - 8.dpToPxInt()
            val ty = when {
                // Places the bubble 8dp below the anchor, capped so its bottom stays a margin
                // above the usable height.
                tyTop < statusBar + margin ->
                    (iconY + anchorView.height + 8.dpToPxInt()).coerceAtMost(usableH - effectiveH - margin)
                tyTop + effectiveH > usableH - margin -> 
                    (usableH - effectiveH - margin).coerceAtLeast(statusBar + margin)
                else -> tyTop
            }

            // Calculate position: relative position on tooltip = arrow target_X minus tooltip left edge
            val arrowPixelInTooltip = iconCenterX - tx
            // Uses effectiveW to match the popup width after any shrink.
            val tooltipAreaWidth = effectiveW.toFloat()

            val displayArrowPosition = when {
                // Inverts the mapping in buildBubblePath. Example: a target at 20% of the width
                // when opening right gives (0.2-0.1)/0.3 ≈ 0.33. The coercion pins the arrow to
                // the range end when clamping moved the target out of range.
                openRight -> ((arrowPixelInTooltip / tooltipAreaWidth) - 0.1f) / 0.3f
                else -> ((arrowPixelInTooltip / tooltipAreaWidth) - 0.6f) / 0.3f
            }.coerceIn(0f, 1f)
            
            tooltipView.setArrowPosition(displayArrowPosition, openRight)
            
            // The popup is resized only when the width was capped; the height follows the wrapped text.
            if (effectiveW != tooltipWidth) popupWindow.width = effectiveW
            popupWindow.height = effectiveH

            // Clamped again, because the branch results for ty are not guaranteed to be within
            // these bounds.
            popupWindow.showAtLocation(
                anchorView, Gravity.NO_GRAVITY,
                tx.coerceIn(margin, sw - effectiveW - margin),
                ty.coerceIn(statusBar + margin, usableH - effectiveH - margin)
            )
        }
    }
}
