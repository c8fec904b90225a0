/*
 * A RecyclerView for nesting inside a parent that scrolls along the same axis; it decides on every
 * move whether it or the parent handles the gesture. On down it claims the stream through
 * requestDisallowInterceptTouchEvent(true). On a move it hands control back when the motion runs
 * mostly across its own axis, or when an end is visible and the finger keeps pushing past it;
 * otherwise it claims the stream again. orientation is read from whichever layout manager is set.
 * lastX and lastY hold the previous event's coordinates, which give the direction of each move.
 */
package com.tormelin.moboshort.ui.widget.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import kotlin.math.abs

class SameOrientationInnerRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * The coordinate along the scroll axis, set on down and moved to the current position after
     * each claimed move, so comparing against it gives the direction of the latest step.
     */
    private var downPosition = 0f

    private var lastX = 0f
    private var lastY = 0f

    private var orientation = LinearLayoutManager.VERTICAL

    /**
     * Both are cleared at the start of every same-axis move and are set only when that move pushes
     * outward at an end.
     */
    private var reachedStart = true
    private var reachedEnd = false

    /**
     * Each span reports its own completely visible positions, so the range is the smallest first
     * and the largest last: firsts [4,2] and lasts [9,11] give [2,11].
     */
    private fun getStaggeredVisibleRange(lm: StaggeredGridLayoutManager): IntArray {
        val spanCount = lm.spanCount
        val firstPositions = IntArray(spanCount)
        val lastPositions = IntArray(spanCount)
        lm.findFirstCompletelyVisibleItemPositions(firstPositions)
        lm.findLastCompletelyVisibleItemPositions(lastPositions)
        var firstVisible = firstPositions[0]
        var lastVisible = lastPositions[0]
        for (i in 1 until spanCount) {
            val p = firstPositions[i]
            if (firstVisible > p) firstVisible = p
        }
        for (i in 1 until spanCount) {
            val p = lastPositions[i]
            if (lastVisible < p) lastVisible = p
        }
        return intArrayOf(firstVisible, lastVisible)
    }

    private fun getLinearVisibleRange(lm: LinearLayoutManager): IntArray {
        val firstVisible = lm.findFirstCompletelyVisibleItemPosition()
        val lastVisible = lm.findLastCompletelyVisibleItemPosition()
        return intArrayOf(firstVisible, lastVisible)
    }

    private fun getGridVisibleRange(lm: GridLayoutManager): IntArray {
        val firstVisible = lm.findFirstCompletelyVisibleItemPosition()
        val lastVisible = lm.findLastCompletelyVisibleItemPosition()
        return intArrayOf(firstVisible, lastVisible)
    }


    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = if (orientation == LinearLayoutManager.HORIZONTAL) {
                    e.x
                } else {
                    e.y
                }
                // Claims the stream up front so the parent cannot intercept the first moves before
                // direction is known.
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                // This early return and the next one skip the update at the end, so lastX and
                // lastY keep the older values and later deltas are measured from there.
                if (orientation == LinearLayoutManager.HORIZONTAL && abs(e.x - lastX) < abs(e.y - lastY)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(e)
                }
                if (orientation == LinearLayoutManager.VERTICAL && abs(e.x - lastX) > abs(e.y - lastY)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(e)
                }
                // Read before the end checks because both branches compare it with downPosition.
                val position = (if (orientation == LinearLayoutManager.HORIZONTAL) e.x else e.y)
                reachedStart = false
                reachedEnd = false
                // Requires a layout manager; the !! throws if none is set.
                if (layoutManager!!.childCount > 0) {
                    val first: Int
                    val last: Int
                    val lm: LayoutManager? = layoutManager
                    val visibleRange = when (lm) {
                        is LinearLayoutManager -> {
                            getLinearVisibleRange(lm)
                        }

                        is GridLayoutManager -> {
                            getGridVisibleRange(lm)
                        }

                        is StaggeredGridLayoutManager -> {
                            getStaggeredVisibleRange(lm)
                        }

                        else -> null
                    }
                    // Layout managers other than the listed ones yield null, which skips the end
                    // checks, so the list keeps the gesture.
                    if (visibleRange != null && visibleRange.size == 2) {
                        val itemCount = lm?.itemCount ?: 0
                        first = visibleRange[0]
                        last = visibleRange[1]
                        // End case: with 20 items and the last visible at 19, a finger moving
                        // toward the start (position below downPosition) while the list can still
                        // scroll backward marks reachedEnd. The start case is checked only when
                        // the last item is not the final one.
                        if (last == itemCount - 1) {
                            if ((if (orientation == LinearLayoutManager.HORIZONTAL) canScrollHorizontally(-1) else canScrollVertically(
                                    -1
                                )) && position < downPosition
                            ) {
                                reachedEnd = true
                            }
                        } else if (first == 0 &&
                            (if (orientation == LinearLayoutManager.HORIZONTAL) canScrollHorizontally(1) else canScrollVertically(
                                1
                            )) &&
                            position > downPosition
                        ) {
                            reachedStart = true
                        }
                    }
                }

                if (reachedEnd || reachedStart) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    // Returns without calling super, so the list does not act on this move, and
                    // downPosition, lastX and lastY keep their values.
                    return false
                }
                // Claims the stream again and advances the reference, so the next move is compared
                // with this one.
                parent.requestDisallowInterceptTouchEvent(true)
                downPosition = position
            }

            MotionEvent.ACTION_CANCEL -> {
                // Releases the parent on cancel and on up, so the next gesture starts with the
                // parent free to intercept.
                parent.requestDisallowInterceptTouchEvent(false)
            }

            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }

        }
        lastX = e.x
        lastY = e.y
        return super.dispatchTouchEvent(e)
    }

    /**
     * Keeps orientation in step with the manager; null or an unlisted manager falls back to
     * vertical.
     */
    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        when (layout) {
            is LinearLayoutManager -> {
                orientation = layout.orientation
            }

            is GridLayoutManager -> {
                orientation = layout.orientation
            }

            is StaggeredGridLayoutManager -> {
                orientation = layout.orientation
            }

            else -> {
                orientation = LinearLayoutManager.VERTICAL
            }
        }
    }

}
