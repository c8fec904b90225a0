package com.tormelin.moboshort.util

import android.app.Activity
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.ui.customerservice.CustomerServiceActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A talktoxiaoan link (from a push, a banner or a chat message) opens the chat at its thread. */
@RunWith(RobolectricTestRunner::class)
class NdActionBizUtilChatTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
    }

    @Test
    fun aTalkLinkOpensTheChatAtItsThread() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The parameters are separated by '&' and ','; TrackPosition is not checked here.
        NdActionBizUtil.handleNdAction(activity, "ndaction:talktoxiaoan(threadId=0000000001&title=Help,TrackPosition=push)")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CustomerServiceActivity::class.java.name, started.component!!.className)
        // The thread id is passed as a string, so its leading zeros are kept.
        assertEquals("0000000001", started.getStringExtra("threadId"))
        assertEquals("Help", started.getStringExtra("title"))
    }
}
