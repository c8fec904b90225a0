/*
 * Checks how the state view switches between the content added to it and its error page. A plain
 * TextView serves as the content; showError hides it and shows the error page with the message,
 * whose retry button calls the callback given to configureRetry.
 */
package com.tormelin.moboshort.ui.common

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tormelin.moboshort.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommonStateViewTest {

    @Test
    fun errorPageShowsTheMessageAndItsRetryButtonCallsBack() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val stateView = CommonStateView(activity)
        val content = TextView(activity)
        stateView.addView(content)
        var retries = 0
        stateView.configureRetry(false, true) { retries++ }

        stateView.showError("Server busy")
        assertEquals(View.GONE, content.visibility)
        val errorView = stateView.errorView!!
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals("Server busy", errorView.findViewById<TextView>(R.id.contentView).text.toString())

        errorView.retryButton.performClick()
        assertEquals(1, retries)

        // showContent makes the content VISIBLE again and sets the same error view, still held
        // from above, to GONE.
        stateView.showContent()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, errorView.visibility)
    }
}
