package com.tormelin.moboshort.ui.agreement

import android.view.View
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import moboserver.MoboServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication

/** The terms and privacy entries open the server's pages in the app's web screen. */
@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {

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

    @Test
    fun eachEntryOpensItsPageInTheWebScreen() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()

        val opened = listOf(R.id.serviceAgreementBtn, R.id.privacyPolicyBtn).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity
        }

        assertEquals(listOf(CDWebViewActivity::class.java.name), opened.map { it.component!!.className }.distinct())
        assertEquals(listOf(server.baseUrl + "page/agreement.html", server.baseUrl + "page/privacy.html"), opened.map { it.getStringExtra("url") })
    }
}
