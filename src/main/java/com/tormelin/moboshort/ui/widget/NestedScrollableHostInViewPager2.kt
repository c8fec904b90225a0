/*
 * Lets a single scrollable child inside a ViewPager2 keep gestures that it can still scroll, and
 * lets the pager take the rest. On each intercepted event it finds the nearest ViewPager2 ancestor
 * and checks whether the first child can scroll along the pager's axis. ACTION_DOWN stores the
 * start point and blocks ancestor interception. Later ACTION_MOVE events compare against that
 * point and block or release the ancestors once the motion passes the touch slop.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue
import kotlin.math.sign

class NestedScrollableHostInViewPager2 : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    private var startX = 0f
    private var startY = 0f
    /**
     * Distance in pixels that scaled movement must exceed before any decision is made on move.
     */
    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val child: View?
        get() = if (childCount > 0) getChildAt(0) else null

    private val parentViewPager: ViewPager2?
        get() {
            var v = parent as? View
            while (v != null && v !is ViewPager2) {
                v = v.parent as? View
            }
            return v as? ViewPager2
        }

    // Keeps the parent ViewPager2 from intercepting while the child can still scroll in the gesture's direction
    fun handleInterceptTouchEvent(ev: MotionEvent) {
        // Without a ViewPager2 ancestor nothing is changed.
        val orientation = parentViewPager?.orientation ?: return
        // A child that cannot scroll either way along the pager's axis leaves the ancestors'
        // normal interception untouched.
        if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, 1f)) {
            return
        }
        if (ev.action == MotionEvent.ACTION_DOWN) {
            startX = ev.x
            startY = ev.y
            // Blocking on down lets the child see the first moves before the pager can claim the
            // gesture.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - startX
            val dy = ev.y - startY
            val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
            // Halving the pager-axis distance biases the choice toward the cross axis. For a
            // horizontal pager with slop 8, dx=12 and dy=10 give 6 and 10, so the cross-axis
            // branch releases the parent. dx=20 and dy=5 give 10 and 5, so the child's own scroll
            // ability decides.
            val scaledDx = dx.absoluteValue * if (isVpHorizontal) 0.5f else 1f
            val scaledDy = dy.absoluteValue * if (isVpHorizontal) 1f else 0.5f
            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                // Motion that is mostly across the pager's axis is handed back to the ancestors.
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    if (canScrollInDirection(orientation, if (isVpHorizontal) dx else dy)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    fun canScrollInDirection(orient: Int, direction: Float): Boolean {
        // Direction is negated: a finger moving right (dx=+30) asks canScrollHorizontally(-1),
        // because the content moves toward its start. Zero gives 0.
        val sign = -sign(direction).toInt()
        return when (orient) {
            // With no child, this always answers false.
            ViewPager2.ORIENTATION_HORIZONTAL -> child?.canScrollHorizontally(sign) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> child?.canScrollVertically(sign) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleInterceptTouchEvent(ev)
        // Only the ancestors' interception is adjusted; this host's own interception stays the
        // FrameLayout default.
        return super.onInterceptTouchEvent(ev)
    }
}
