/*
 * Checks that an install referrer sent through GooglePlayInstallReferrerReceiver makes
 * DeepLinkManager start the matching screen from the front activity exactly once. Both tests share
 * the backend through the companion's class rule, and @Before resets the manager's stored referrer
 * by reflection. Each test calls handleIntent(null) and then delivers the same referrer twice. The
 * first delivery is awaited until an activity is started. The second gets a fixed wait and a
 * main-looper drain, after which no start may appear. In the link case, the upload request count
 * must also have risen by exactly one.
 */
package com.tormelin.moboshort.deeplink

import android.content.Intent
import android.os.Looper
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.deeplink.googleplayinstallreferrer.GooglePlayInstallReferrerManager
import com.tormelin.moboshort.deeplink.googleplayinstallreferrer.GooglePlayInstallReferrerReceiver
import com.tormelin.moboshort.ui.agreement.AgreementActivity
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** The install referrer, decrypted by the server stand-in, leads the app where it says (a link or a series), once. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkManagerTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    /** The Play Store's install broadcast with the referrer the ad gave the store. */
    private fun installReferrer(referrer: String) = GooglePlayInstallReferrerReceiver().onReceive(
        RuntimeEnvironment.getApplication(),
        Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
    )

    /** Each test is a new install: the manager keeps its last result for the process's lifetime. */
    @Before
    fun forgetTheLastResult() {
        // The manager is a Kotlin object, so the object itself is passed to set() as the receiver
        // that owns the private field.
        GooglePlayInstallReferrerManager::class.java.getDeclaredField("rawInstallReferrer")
            .apply { isAccessible = true }.set(GooglePlayInstallReferrerManager, "")
    }

    /** The activity in front; what an earlier test left pending opened as it came to the front. */
    private fun front() = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    @Test
    fun aReferrerWithALinkRunsItOnce() {
        val front = front()
        // The count is taken before the referrer is sent, so only the uploads this test causes are
        // measured; earlier tests in the process may have added their own.
        val uploads = server.requests.count { it == "POST account/app/deeplink/upload" }
        DeepLinkManager.handleIntent(null)
        // The link is URL-encoded so its colon and parentheses stay inside the link parameter of
        // the referrer's query string.
        val referrer = "utm_source=ads&link=" + URLEncoder.encode("ndaction:rechargecenter()", "UTF-8")

        installReferrer(referrer)
        // The start is not immediate, so the test polls until an activity is queued on the front
        // activity instead of asserting at once.
        waitUntil { shadowOf(front).peekNextStartedActivity() != null }
        assertEquals(RechargeCenterActivity::class.java.name, shadowOf(front).nextStartedActivity.component!!.className)

        installReferrer(referrer)
        // A start that never comes cannot be awaited, so the test sleeps and drains the main
        // looper, giving any second start time to appear before asserting there is none.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(front).nextStartedActivity)
        // Exactly one more upload shows the repeated referrer was not reported a second time.
        assertEquals(uploads + 1, server.requests.count { it == "POST account/app/deeplink/upload" })
    }

    @Test
    fun aReferrerWithASeriesPlaysItOnce() {
        val front = front()
        DeepLinkManager.handleIntent(null)

        installReferrer("utm_source=ads&seriesId=1003322")
        waitUntil { shadowOf(front).peekNextStartedActivity() != null }
        val started = shadowOf(front).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component!!.className)
        // The series id from the referrer's query string must arrive as a long extra; 0 is the
        // default the read falls back to when the extra is absent.
        assertEquals(1003322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))

        installReferrer("utm_source=ads&seriesId=1003322")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(front).nextStartedActivity)
    }
}
