package com.tormelin.moboshort.util

import android.app.Activity
import android.content.Intent
import com.tormelin.moboshort.model.LocalNdActionExtraParams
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

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun aBrowserLinkIsStartedForResultOnlyUnderTheCallersRequestCode() {
        NdActionBizUtil.handleNdAction(activity, "ndaction:tobrowser(https://example.org/a?b=1)")
        val plain = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, plain.intent.action)
        assertEquals("https://example.org/a?b=1", plain.intent.dataString)
        assertEquals(-1, plain.requestCode)

        NdActionBizUtil.handleNdAction(activity, "ndaction:tobrowser(https://example.org/a)", LocalNdActionExtraParams(activityRequestCode = 7))
        assertEquals(7, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
