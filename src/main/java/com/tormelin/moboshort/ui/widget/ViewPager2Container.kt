/*
 * Wraps a ViewPager2 and decides, during each gesture, whether its parent may intercept touches.
 * onFinishInflate finds the first ViewPager2 child and fails if there is none, so the other
 * methods can assume viewPager is set. onInterceptTouchEvent stores the down point, and on each
 * move it calls the handler for the pager's orientation. A swipe along the paging axis stays with
 * the pager unless it pushes past the first or last page, and a swipe across that axis is released
 * to the parent.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class ViewPager2Container @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var viewPager: ViewPager2? = null
    private var downX = 0
    private var downY = 0

    // 标志位控制父容器拦截
    var allowParentIntercept: Boolean = true

    /**
     * disX and disY are absolute distances from the down point, and when they are equal nothing
     * changes. Example: on page 0, a drag 30 px down and 5 px across gives disY > disX and endY -
     * downY = 30 > 0, so the parent may intercept.
     */
    private fun handleVerticalMove(endY: Int, disX: Int, disY: Int) {
        viewPager?.adapter?.let { adapter ->
            val firstItem = viewPager!!.currentItem
            // Single-page adapters are filtered out earlier, so page 0 and the last page are
            // distinct here.
            val lastItem = adapter.itemCount - 1
            if (disY > disX) {
                if (firstItem == 0) {
                    // 第一个子项，向下滑动
                    if (endY - downY > 0) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else if (firstItem == lastItem) {
                    // 最后一个子项，向上滑动
                    if (endY - downY < 0) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else {
                    // 中间的子项，不做拦截操作。
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            } else if (disX > disY) {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    /**
     * Mirrors handleVerticalMove on the other axis: a rightward drag on page 0 or a leftward drag
     * on the last page is released to the parent.
     */
    private fun handleHorizontalMove(endX: Int, disX: Int, disY: Int) {
        viewPager?.adapter?.let { adapter ->
            val firstItem = viewPager!!.currentItem
            val lastItem = adapter.itemCount - 1
            if (disX > disY) {
                if (firstItem == 0) {
                    // 第一个子项，向右滑动
                    if (endX - downX > 0) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else if (firstItem == lastItem) {
                    //最后一个子项，向左滑动
                    if (endX - downX < 0) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else {
                    // 中间的子项，不做拦截操作。
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            } else if (disY > disX) {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only direct children are checked, and the first ViewPager2 found wins.
        for (i in 0..<childCount) {
            val childAt = getChildAt(i)
            if (childAt is ViewPager2) {
                viewPager = childAt
                break
            }
        }
        checkNotNull(viewPager) { "The root child of ViewPager2Container must contains a ViewPager2" }
    }

    /**
     * Returns early, without recording the down point, when paging input is off or there are fewer
     * than two items.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 如果子容器的滑动被禁止，直接交给父容器处理
        if (!viewPager!!.isUserInputEnabled) return super.onInterceptTouchEvent(ev)
        viewPager?.adapter?.let { adapter ->
            if (adapter.itemCount <= 1) return super.onInterceptTouchEvent(ev)
        }
        // Compares the raw action without masking, so pointer-indexed actions fall through to the
        // empty branch.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x.toInt()
                downY = ev.y.toInt()
                parent.requestDisallowInterceptTouchEvent(!allowParentIntercept)
            }

            MotionEvent.ACTION_MOVE -> {
                val endX = ev.x.toInt()
                val endY = ev.y.toInt()
                val disX = abs(endX - downX)
                val disY = abs(endY - downY)
                if (viewPager!!.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                    handleVerticalMove(endY, disX, disY)
                } else if (viewPager!!.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    handleHorizontalMove(endX, disX, disY)
                }
            }

            MotionEvent.ACTION_CANCEL -> parent.requestDisallowInterceptTouchEvent(false)
            MotionEvent.ACTION_UP -> parent.requestDisallowInterceptTouchEvent(false)
            else -> {}
        }
        // The container never intercepts on its own behalf; it only changes what the parent is
        // allowed to do.
        return super.onInterceptTouchEvent(ev)
    }
}
