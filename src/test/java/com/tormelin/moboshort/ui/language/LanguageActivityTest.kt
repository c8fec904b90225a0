/*
 * Tests language switching against the class rule's server. The first test logs in the device
 * account and opens LanguageActivity. It taps the row named Español and waits until the screen
 * finishes and the server's account holds the new id. It then checks that one rebuild event was
 * posted, that the saved preference changed, and that a screen opened afterwards shows Spanish
 * text. The second test only checks which locale the default language id maps to on a Malay
 * device.
 */
package com.tormelin.moboshort.ui.language

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.ui.unlockrecord.UnlockRecordActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Choosing another of the server's languages, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {

    companion object {
        /**
         * As a ClassRule, JUnit applies it once around the whole class, so server state written by
         * one test is still there in the next.
         */
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    @Test
    fun choosingALanguageAppliesItsStringsAndTellsTheServer() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        var rebuilds = 0
        // Counts posts on the rebuildMainActivity channel so the test can require exactly one
        // rebuild per language switch.
        LiveEventBus.get<Unit>("rebuildMainActivity").observeForever { rebuilds++ }

        val controller = Robolectric.buildActivity(LanguageActivity::class.java).setup()
        val recyclerView = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
        // A holder at position 1 means the list has loaded and been laid out; the search below
        // uses !! on each position's holder, so every row must already be bound.
        waitUntil { recyclerView.findViewHolderForAdapterPosition(1) != null }
        val spanish = (0 until recyclerView.adapter!!.itemCount).map { recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.nameView).text == "Español" }
        spanish.performClick()
        // The server side is polled as well as the finish, because the account's langId changes on
        // the server only after the app's call reaches it.
        waitUntil { controller.get().isFinishing && account.langId == 4 }

        assertTrue(controller.get().isFinishing)
        assertEquals(1, rebuilds)
        assertEquals(4, AppPrefs.currentLangId)
        assertEquals(4, account.langId)
        // A screen opened now speaks the new language
        val records = Robolectric.buildActivity(UnlockRecordActivity::class.java).setup().get()
        assertEquals("Episodios desbloqueados", records.findViewById<TextView>(R.id.titleView).text.toString())
    }

    @Test
    @Config(qualifiers = "ms")
    fun onAMalayDeviceTheAppStartsInMalay() {
        // The ms qualifier gives the device a Malay locale, so the id chosen as defaultLangId must
        // map back to malayLocale through getLocale.
        assertEquals(CDLanguageBizManager.malayLocale, CDLanguageBizManager.getLocale(CDLanguageBizManager.defaultLangId))
    }
}
