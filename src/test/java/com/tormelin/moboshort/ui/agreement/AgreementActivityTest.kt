package com.tormelin.moboshort.ui.agreement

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
    fun thePrivacyButtonOpensTheServersPrivacyPageInTheWebScreen() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.privacyPolicyBtn).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CDWebViewActivity::class.java.name, started.component!!.className)
        assertEquals(server.baseUrl + "page/privacy.html", started.getStringExtra("url"))
    }
}
