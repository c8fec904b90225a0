package com.tormelin.moboshort.core.ui

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MultiStateViewTest {

    @Test
    fun showsOnlyTheViewOfTheCurrentState() {
        val context = RuntimeEnvironment.getApplication()
        val stateView = MultiStateView(context)
        val content = TextView(context)
        stateView.addView(content)
        val error = TextView(context)
        stateView.showStateView(error, MultiStateView.ViewState.ERROR)

        // Registering the error view does not leave the content state.
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, error.visibility)

        stateView.setViewState(MultiStateView.ViewState.ERROR)
        assertEquals(View.GONE, content.visibility)
        assertEquals(View.VISIBLE, error.visibility)
        assertSame(error, stateView.getViewForState(stateView.getViewState()))

        stateView.setViewState(MultiStateView.ViewState.CONTENT)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, error.visibility)
    }
}
