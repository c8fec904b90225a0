/*
 * Drives a SwipeRefreshLayout with synthetic touch gestures and counts how often its refresh
 * listener fires. JUnit builds a new instance for each test, so every test gets a fresh count and
 * a fresh layout. The layout is measured and laid out at 1080×1920, and pull() feeds it a down,
 * ten evenly spaced moves and an up. A long pull starts one refresh, which stays on until the test
 * clears it. Short pulls, content that can still scroll up, and a disabled layout start none.
 */
package com.tormelin.moboshort.core.widget.swiperefreshloading

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SwipeRefreshLayoutTest {

    private class Content(context: android.content.Context) : View(context) {
        var scrolledDown = false
        /**
         * Only the upward check (a negative direction) can return true, and only while
         * scrolledDown is set. In that case a downward pull must scroll the content rather than
         * refresh.
         */
        override fun canScrollVertically(direction: Int) = direction < 0 && scrolledDown
    }

    private var refreshes = 0
    private val context = RuntimeEnvironment.getApplication()
    private val content = Content(context)
    private val layout = SwipeRefreshLayout(context).apply {
        addView(content)
        setOnRefreshListener { refreshes++ }
        // Without an exact measure and layout the child has no bounds, and the touch points at x
        // 500, y 100 would not land on it.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun pull(distance: Float) {
        val t = SystemClock.uptimeMillis()
        val y = 100f
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, y, 0))
        for (step in 1..10) {
            // Each step moves one tenth of the distance, 10 ms apart, so the layout sees a
            // continuous drag. For example, 1000f gives y 200, 300 and so on up to 1100.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 500f, y + distance * step / 10, 0))
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 500f, y + distance, 0))
    }

    @Test
    fun pullingPastTheThresholdRefreshesOnce() {
        pull(1000f)
        assertEquals(1, refreshes)
        assertTrue(layout.isRefreshing)

        // While refreshing, another pull starts nothing; the caller ends the refresh.
        pull(1000f)
        assertEquals(1, refreshes)
        layout.isRefreshing = false
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun shortPullScrolledContentOrDisabledLayoutDoNotRefresh() {
        pull(60f)
        content.scrolledDown = true
        pull(1000f)
        content.scrolledDown = false
        layout.isEnabled = false
        pull(1000f)

        assertEquals(0, refreshes)
        assertFalse(layout.isRefreshing)
    }
}
