/*
 * Extends NestedScrollView to report a scroll state (idle, dragging or settling) and every offset
 * change to one listener. A touch down seen during interception marks a touch scroll, and up or
 * cancel clears it. Each scroll change reports dragging while touched, or settling otherwise. When
 * settling, a check is posted to a main-looper handler that polls scrollY every 80 ms. Idle is
 * reported once two checks in a row see the same offset with no finger down.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

open class ObservableScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : NestedScrollView(context, attrs) {
    private var touchScrolling = false

    /**
     * Starting at idle means the first scroll is reported as a state change.
     */
    private var scrollState = SCROLL_STATE_IDLE
    private var scrollListener: OnScrollListener? = null

    // Reports idle once the scroll position stays unchanged between two checks while not touched
    private val scrollHandler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        // Int.MIN_VALUE never matches a real offset, so the first check only records it. A scroll
        // stopping at 500 is reported idle on the second check, about 160 ms later.
        private var lastScrollY = Int.MIN_VALUE
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what != 1) {
                return false
            }
            val scrollY = scrollY
            // While a finger is down, polling continues even if the offset is still.
            if (!touchScrolling && lastScrollY == scrollY) {
                // Reset so the next idle cycle again needs two matching checks.
                lastScrollY = Int.MIN_VALUE
                setScrollState(SCROLL_STATE_IDLE)
            } else {
                lastScrollY = scrollY
                scheduleScrollIdleCheck()
            }
            return true
        }
    })

    private fun setScrollState(state: Int) {
        // The listener only hears real transitions, not repeats of the same state.
        if (scrollState != state) {
            scrollState = state
            scrollListener?.onScrollStateChanged(this, state)
        }
    }

    fun scheduleScrollIdleCheck() {
        // Removing the pending check first restarts the 80 ms delay on each scroll change. Only
        // one check is ever queued.
        scrollHandler.removeMessages(MSG_SCROLL_TIMEOUT)
        scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_TIMEOUT, SAME_SCROLL_THRESHOLD.toLong())
    }

    public override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (touchScrolling) {
            setScrollState(SCROLL_STATE_DRAGGING)
        } else {
            setScrollState(SCROLL_STATE_SETTLING)
            scheduleScrollIdleCheck()
        }
        // Sent for every offset change, whether or not the state changed.
        scrollListener?.onScrolled(this, touchScrolling, l, t, oldl, oldt)
    }

    fun handleTouchRelease(ev: MotionEvent) {
        when (ev.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // This may run for the same up event from both dispatchTouchEvent and
                // onTouchEvent. The repeat only restarts the same pending check.
                touchScrolling = false
                scheduleScrollIdleCheck()
            }
        }
    }

    fun handleTouchDown(ev: MotionEvent) {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // The finger state is set from onInterceptTouchEvent, which receives the down before
            // any child handles it.
            touchScrolling = true
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        handleTouchRelease(ev)
        return super.onTouchEvent(ev)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Release is also tracked here because dispatch sees it even when a child consumes the
        // touch.
        handleTouchRelease(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleTouchDown(ev)
        return super.onInterceptTouchEvent(ev)
    }

    fun setOnScrollListener(onScrollListener: OnScrollListener?) {
        scrollListener = onScrollListener
    }

    companion object {
        const val SCROLL_STATE_IDLE: Int = 0
        const val SCROLL_STATE_DRAGGING: Int = 1
        const val SCROLL_STATE_SETTLING: Int = 2
        private const val MSG_SCROLL_TIMEOUT = 1

        /**
         * Delay in milliseconds between idle checks.
         */
        private const val SAME_SCROLL_THRESHOLD: Long = 80
    }

    interface OnScrollListener {
        fun onScrollStateChanged(view: ObservableScrollView?, scrollState: Int)

        fun onScrolled(
            view: ObservableScrollView?,
            isTouchScroll: Boolean,
            l: Int,
            t: Int,
            oldl: Int,
            oldt: Int
        )
    }
}
