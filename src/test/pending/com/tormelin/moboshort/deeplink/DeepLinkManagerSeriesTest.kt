package com.tormelin.moboshort.deeplink

import android.content.Intent
import android.os.Looper
import com.tormelin.moboshort.deeplink.googleplayinstallreferrer.GooglePlayInstallReferrerReceiver
import com.tormelin.moboshort.ui.agreement.AgreementActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import moboserver.MoboServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication

/**
 * Waits here (not compiled) until PlayVideoActivity joins the build and NdActionBizUtil's
 * playvideo branch with it (README, "Files left out of the build"); then it belongs in
 * src/test/java with DeepLinkManagerTest.
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkManagerSeriesTest {

    companion object {
        private val server = MoboServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            System.setProperty(TestRMApplication.GATEWAY_HOST_PROPERTY, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty(TestRMApplication.GATEWAY_HOST_PROPERTY)
            server.stop()
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun installReferrer(referrer: String) = GooglePlayInstallReferrerReceiver().onReceive(
        RuntimeEnvironment.getApplication(),
        Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
    )

    @Test
    fun aReferrerWithASeriesPlaysItOnce() {
        val front = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        DeepLinkManager.handleIntent(null)

        installReferrer("utm_source=ads&seriesId=1003322")
        waitUntil { shadowOf(front).peekNextStartedActivity() != null }
        val started = shadowOf(front).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component!!.className)
        assertEquals(1003322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))

        installReferrer("utm_source=ads&seriesId=1003322")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(front).nextStartedActivity)
    }
}
