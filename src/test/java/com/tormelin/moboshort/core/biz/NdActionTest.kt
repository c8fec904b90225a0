/*
 * Tests NdAction.parse. An ndaction: string yields its action name, its &-separated key=value
 * params and the TrackPosition given after the comma. A plain https link becomes the in-app web
 * action. Other schemes, and blank text, give null.
 */
package com.tormelin.moboshort.core.biz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NdActionTest {

    @Test
    fun parsesNameParamsAndTrackPosition() {
        val action = NdAction.parse("ndaction:playvideo(seriesId=12&episId=3,TrackPosition=home)")!!
        assertEquals(NdAction.ND_ACTION_PLAY_VIDEO, action.actionName)
        assertEquals("12", action.parsedActionParamsMap["seriesId"])
        assertEquals("3", action.parsedActionParamsMap["episId"])
        assertEquals("home", action.cdTrackPosition)
    }

    @Test
    fun plainLinkBecomesInAppWebAndOtherTextIsRefused() {
        val action = NdAction.parse("https://example.org/page?a=1")!!
        assertEquals(NdAction.ND_ACTION_TO_IN_WEB, action.actionName)
        assertNull(NdAction.parse("tel:12345"))
        // A single space counts as blank, so it yields null rather than an action.
        assertNull(NdAction.parse(" "))
    }
}
