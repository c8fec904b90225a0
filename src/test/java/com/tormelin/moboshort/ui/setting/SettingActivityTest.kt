/*
 * Tests two SettingActivity actions against the class rule's server. Each test logs the device
 * account in with runBlocking so the server holds an account. It then opens the activity, clicks a
 * control and polls until the change shows in CDAccountManager or the activity's state, then
 * checks the server's records.
 */
package com.tormelin.moboshort.ui.setting

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.ui.widget.CommonAlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The settings that reach the server, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /**
     * Gives the shared waitUntil a fixed label and only the condition.
     */
    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    @Test
    fun deletingTheAccountLogsTheDeviceInToANewAccount() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val oldId = CDAccountManager.userInfo.id
        val oldDevice = server.state.account(oldId)!!.deviceId
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()

        controller.get().findViewById<View>(R.id.deleteAccountBtn).performClick()
        (ShadowDialog.getLatestDialog() as CommonAlertDialog).findViewById<View>(R.id.confirmBtn).performClick()
        waitUntil { controller.get().isFinishing }

        assertTrue(controller.get().isFinishing)
        // The old account is gone from the server, and a new account for the same device takes its
        // place.
        assertNull(server.state.account(oldId))
        assertNotEquals(oldId, CDAccountManager.userInfo.id)
        // the same device's new account
        assertEquals(oldDevice, server.state.account(CDAccountManager.userInfo.id)!!.deviceId)
    }

    @Test
    fun theSignInReminderSwitchReachesTheServer() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        // Read before the click, so the later check expects the server to update this same account
        // object.
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchCompat>(R.id.signNotifySwitch)

        switch.performClick()
        waitUntil { CDAccountManager.userInfo.signNotify }

        assertTrue(account.signNotify)
        assertTrue(CDAccountManager.userInfo.signNotify)
    }
}
