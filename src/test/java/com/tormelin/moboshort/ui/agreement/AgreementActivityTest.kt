/*
 * Checks that the agreement screen's two entries each open the web screen on the server's own
 * page. Each entry is clicked in turn and the intent it started is collected, so the list keeps
 * click order for the URL check.
 */
package com.tormelin.moboshort.ui.agreement

import android.view.View
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The terms and privacy entries open the server's pages in the app's web screen. */
@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Test
    fun eachEntryOpensItsPageInTheWebScreen() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()

        val opened = listOf(R.id.serviceAgreementBtn, R.id.privacyPolicyBtn).map {
            activity.findViewById<View>(it).performClick()
            // nextStartedActivity takes the started intent off the shadow's record, so each
            // click's intent is read once; a click that started nothing gives null and the !!
            // below fails.
            shadowOf(activity).nextStartedActivity
        }

        assertEquals(listOf(CDWebViewActivity::class.java.name), opened.map { it.component!!.className }.distinct())
        assertEquals(listOf(server.baseUrl + "page/agreement.html", server.baseUrl + "page/privacy.html"), opened.map { it.getStringExtra("url") })
    }
}
