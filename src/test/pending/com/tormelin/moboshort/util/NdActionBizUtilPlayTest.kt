package com.tormelin.moboshort.util

import android.app.Activity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Waits here (not compiled) until PlayVideoActivity joins the build and NdActionBizUtil's
 * playvideo branch with it (README, "Files left out of the build"); then it belongs in
 * src/test/java with NdActionBizUtilTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NdActionBizUtilPlayTest {

    @Test
    fun aPlayVideoLinkOpensThePlayerAtTheSeries() {
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        NdActionBizUtil.handleNdAction(activity, "ndaction:playvideo(seriesId=1003322,TrackPosition=banner)")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component!!.className)
        assertEquals(1003322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }
}
