/*
 * Runs a push through the app. CDFirebaseMessagingService receives a token and a data message, and
 * the notification it posts is tapped through SplashActivity. The action in the message then opens
 * a browser intent. The second test caches a push with PushManager and opens it from a running
 * activity. Both tests first log in the device account on the class-wide backend. They then watch
 * that account on the server for the uploaded token and for recorded push wake-ups; the wake-ups
 * are cleared at login, so only this test's appear.
 */
package com.tormelin.moboshort.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.RemoteMessage
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.splash.SplashActivity
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J30: a push handed to the app's messaging service by the host, through to its target. */
@RunWith(RobolectricTestRunner::class)
class PushManagerTest {

    companion object {
        /**
         * A static class rule, so one backend serves both tests.
         */
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitFor(what: String, condition: () -> Boolean) = waitUntil(what, done = condition)

    private fun loggedInAccount() = runBlocking {
        RuntimeEnvironment.getApplication()
        assertTrue(CDAccountManager.loginDeviceAccount())
        // Clearing the recorded wake-ups lets the equality checks later see only this test's
        // pushes.
        server.state.deviceAccount("robolectric-device").apply { pushAwakenings.clear() }
    }

    /**
     * Uses the same keys as the data message in the first test, here in a Bundle for
     * flagDelayExecutePushMessage.
     */
    private fun pushBundle(messageId: String, act: String) = Bundle().apply {
        putString("moboVideoMessageId", messageId)
        putString("act", act)
        putString("title", "New episode")
    }

    @Test
    fun theTokenIsUploadedAndADataMessageBecomesANotificationWhoseTapOpensItsActionAndReportsTheWakeUp() {
        val account = loggedInAccount()
        val service = Robolectric.setupService(CDFirebaseMessagingService::class.java)
        service.onNewToken("fcm-token-1")
        // The test waits until the server-side account holds the token before sending a message.
        waitFor("the token upload") { account.deviceToken == "fcm-token-1" }
        service.onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("moboVideoMessageId", "m1")
                .addData("act", "ndaction:tobrowser(https://example.org/news)")
                .addData("title", "New episode")
                .build()
        )
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        waitFor("the notification") { shadowOf(notifications).allNotifications.isNotEmpty() }
        // single() fails the test if the message produced anything other than one notification.
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("New episode", shadowOf(notification).contentTitle)

        // The tap, while the app runs: the splash screen is not the task's root
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap)
        // Set before create(), so the flag already holds when onCreate runs.
        shadowOf(splash.get()).setIsTaskRoot(false)
        splash.create()

        // The browser intent is read from the activities started for a result; the URL inside
        // tobrowser(...) comes out unchanged.
        val opened = shadowOf(splash.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/news", opened.dataString)
        // The server records the message id m1 once the wake-up is reported.
        waitFor("awakeByPush") { account.pushAwakenings == listOf("m1") }
    }

    @Test
    fun aCachedPushIsOpenedOnce() {
        val account = loggedInAccount()
        PushManager.flagDelayExecutePushMessage(pushBundle("m2", "ndaction:tobrowser(https://example.org/later)"))
        val main = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The push is stored in the local cache under pushMsg, and the test waits for that entry
        // before handling it.
        waitFor("the cached push") { AppBizDataManager.getLocalCache()?.getString("pushMsg") != null }
        PushManager.handleCachedPushMessage(main)
        waitFor("awakeByPush") { account.pushAwakenings.isNotEmpty() }
        // A second call after the first was reported must open nothing and report nothing.
        PushManager.handleCachedPushMessage(main)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // The first read returns the cached link. The next returns null, showing the second call
        // started nothing, and the server holds a single wake-up for m2.
        assertEquals("https://example.org/later", shadowOf(main).nextStartedActivityForResult.intent.dataString)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(listOf("m2"), account.pushAwakenings)
    }
}
