package com.tormelin.moboshort.ui.play

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import kotlinx.coroutines.runBlocking
import moboserver.core.Catalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rm.aa.adremover.TestRMApplication
import java.io.File

/**
 * A link ad (the sponsor's page of a link series) from the player's half page: the visit is timed
 * from leaving the player to coming back to it, against the catalogue's linkSeconds (2 here).
 */
@RunWith(RobolectricTestRunner::class)
class PlayVideoLinkAdTest {

    companion object {
        private const val LINK_SECONDS = 2

        @JvmField @ClassRule val standIn = BackendStandIn(linkCatalogue())
        private val server = standIn.server

        /** The catalogue with [LINK_SECONDS] for its link series' visit. */
        private fun linkCatalogue(): Catalogue {
            val json = Catalogue::class.java.getResource(Catalogue.RESOURCE)!!.readText()
                .replace("\"linkSeconds\": 15", "\"linkSeconds\": $LINK_SECONDS")
            val file = File.createTempFile("catalogue", ".json").apply { writeText(json); deleteOnExit() }
            return Catalogue.load(file)
        }
    }

    private fun waitUntil(what: String, done: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, 10, done)

    /** Taps [viewId] and returns the page the player sent the user to. */
    private fun visitSponsor(player: PlayVideoActivity, viewId: Int): Intent {
        val view = player.window.decorView.findViewById<View>(viewId)
            ?: player.supportFragmentManager.findFragmentByTag("watchADUnlockProgressDialogFragment")!!.requireView().findViewById(viewId)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(player).nextStartedActivity
    }

    private fun awayFor(controller: ActivityController<PlayVideoActivity>, millis: Long) {
        controller.pause().stop()
        Thread.sleep(millis)
        controller.restart().resume()
    }

    @Test
    fun leavingTheSponsorsPageTooSoonShowsTheProgressDialogAndStayingLongEnoughUnlocks() {
        assertTrue(runBlocking { CDAccountManager.loginDeviceAccount() })
        val account = server.state.deviceAccount(System.getProperty(TestRMApplication.ANDROID_ID_PROPERTY, "robolectric-device"))
        val series = server.state.catalogue.series(1002322)!!
        val locked = series.episodeList[4]
        val fromController = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val from = fromController.get()
        PlayVideoActivity.startPlayVideo(from, series.seriesId, startPlayIndex = 4)
        val controller = Robolectric.buildActivity(PlayVideoActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val player = controller.get()
        waitUntil("the half page's link offer") {
            player.findViewById<View>(R.id.adUnlockViewGroup)?.visibility == View.VISIBLE
        }

        // back at once: the progress dialog, still locked
        val page = visitSponsor(player, R.id.adUnlockViewGroup)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${server.baseUrl}page/advert.html", page.dataString)
        awayFor(controller, 0)
        waitUntil("the progress dialog") {
            player.supportFragmentManager.findFragmentByTag("watchADUnlockProgressDialogFragment") != null
        }
        assertTrue(account.watchReports.none { it.episId == locked.episId })
        assertFalse(locked.episId in account.unlockedEpisodes)

        // from the dialog, back after linkSeconds: unlocked on the server, the dialog gone, it plays
        assertEquals("${server.baseUrl}page/advert.html", visitSponsor(player, R.id.watchBtnView).dataString)
        awayFor(controller, LINK_SECONDS * 1000L + 200)
        waitUntil("the episode playing") { "HEAD media/${locked.episId}.mp4" in server.requests }
        assertTrue(locked.episId in account.unlockedEpisodes)
        assertEquals(listOf(5), account.watchReports.filter { it.episId == locked.episId }.map { it.watchTaskType })
        assertNull(player.supportFragmentManager.findFragmentByTag("watchADUnlockProgressDialogFragment"))
        // the screens close, so that they answer nothing of the next class's (the event bus lives on)
        controller.close()
        fromController.close()
    }
}
