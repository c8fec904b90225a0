/*
 * Checks three routes of NdActionBizUtil.handleNdAction with a bare Activity as caller. A plain
 * https link opens CDWebViewActivity with the URL unchanged, tobrowser starts an ACTION_VIEW
 * intent for result, and playvideo opens PlayVideoActivity with the series id as a long.
 */
package com.tormelin.moboshort.util

import android.app.Activity
import android.content.Intent
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NdActionBizUtilTest {

    /**
     * A new activity for each test, since JUnit makes a new instance per test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun aPlainWebLinkOpensTheInAppWebScreen() {
        NdActionBizUtil.handleNdAction(activity, "https://example.org/offer?a=1")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CDWebViewActivity::class.java.name, started.component!!.className)
        // The query string is passed on as is.
        assertEquals("https://example.org/offer?a=1", started.getStringExtra("url"))
    }

    @Test
    fun aBrowserLinkIsStartedForResultOnlyUnderTheCallersRequestCode() {
        NdActionBizUtil.handleNdAction(activity, "ndaction:tobrowser(https://example.org/a?b=1)")
        val plain = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, plain.intent.action)
        assertEquals("https://example.org/a?b=1", plain.intent.dataString)
        // Without extra params the start uses request code -1.
        assertEquals(-1, plain.requestCode)

        // With activityRequestCode = 7 the same route uses 7 instead.
        NdActionBizUtil.handleNdAction(activity, "ndaction:tobrowser(https://example.org/a)", LocalNdActionExtraParams(activityRequestCode = 7))
        assertEquals(7, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun aPlayVideoLinkOpensThePlayerAtTheSeries() {
        NdActionBizUtil.handleNdAction(activity, "ndaction:playvideo(seriesId=1003322,TrackPosition=banner)")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component!!.className)
        // The seriesId text becomes a long extra; 0L only shows up if the extra is missing.
        assertEquals(1003322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }
}
