/*
 * Keeps a vertically scrolling ObservableScrollView from losing its gesture to the parent until
 * the content reaches an edge. onOverScrolled records the latest offset and whether it was
 * clamped, and dispatchTouchEvent reads those two fields on each move, before the view handles the
 * event itself. Down claims the gesture, a move beyond the threshold hands it back only at the
 * matching edge, and up, cancel or a pointer lifting release it.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class VerticalObservableScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ObservableScrollView(context, attrs) {

    /**
     * Offset last reported to onOverScrolled; it is read by the move branch, not taken from the
     * view directly.
     */
    private var scrollY = 0
    private var clampedY = false
    private var lastTouchY = 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // 禁止父容器拦截
                parent.requestDisallowInterceptTouchEvent(true)
                lastTouchY = ev.y.toInt()
            }

            MotionEvent.ACTION_MOVE -> {
                val currentY = ev.y.toInt()
                val deltaY = currentY - lastTouchY
                // Moves of 8 px or less leave lastTouchY unchanged, so small steps add up; for
                // example, 5 px and then 4 px makes a 9 px delta that passes.
                val THRESHOLD = 8 // 可根据实际调整

                if (deltaY > THRESHOLD) {
                    // 向下滑，判断是否顶部
                    lastTouchY = currentY
                    // A downward drag while the offset is 0 and clamped means the top edge is
                    // reached, so the parent may take over.
                    if (scrollY == 0 && clampedY) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else if (deltaY < -THRESHOLD) {
                    // 向上滑，判断是否底部
                    lastTouchY = currentY
                    // An upward drag with a clamped, nonzero offset is taken as the bottom edge.
                    if (scrollY > 0 && clampedY) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                }
                // 如果变化很小，维持上一个状态
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP -> {
                // 允许父容器重新介入
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        this.scrollY = scrollY
        this.clampedY = clampedY
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }
}
