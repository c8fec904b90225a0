/*
 * Checks that watching the ad offered by PlayExtraTaskDialogFragment pays the offer's bonus into
 * the server's account. The test logs in a device account and starts ADManager once the app posts
 * "requestUMPInit". It then preloads the PLAY_HALF_PAGE ad, shows the dialog and taps its watch
 * button. The main looper is advanced by AppLovinStandIn's load and watch times, so the ad's
 * delayed callbacks run in simulated time. The @After step lets the ad that a close reloads finish
 * loading inside this test.
 */
package com.tormelin.moboshort.ui.play.pay

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.applovin.sdk.AppLovinStandIn
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.ExtraHalfRewardModel
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The player's extra reward offer, through the app's Application, ADManager and the AppLovin stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayExtraTaskDialogFragmentTest {

    companion object {
        /**
         * The class rule starts BackendStandIn once for all tests in the class. server is its
         * state, which the test reads directly to see what the app's requests changed.
         */
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /**
     * Runs the main-looper tasks due within the next millis of simulated time, so posted and
     * delayed callbacks fire without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(condition: () -> Boolean) = waitUntil("the condition", done = condition)

    /** The ad that a close reloads finishes loading before the test ends. */
    @After
    fun settleAds() = idleFor(AppLovinStandIn.loadMillis + 100)

    @Test
    fun theWatchedAdPaysTheExtraRewardAndTheOfferCloses() {
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var started = false
        // The observer is registered before loadAds, and the test then waits until the event has
        // run ADManager.init. started is the only sign that init happened; the half-page load is
        // requested only after it.
        LiveEventBus.get<Unit>("requestUMPInit").observe(activity) {
            ADManager.init(activity)
            started = true
        }
        ADManager.loadAds()
        waitFor { started }
        ADManager.loadAd(ADScene.PLAY_HALF_PAGE)
        // The extra 100 ms past AppLovinStandIn.loadMillis makes sure the load callback is due
        // before the dialog asks for the ad.
        idleFor(AppLovinStandIn.loadMillis + 100)
        // The baseline is read after login and ad setup, so the final check counts only what the
        // watched ad paid.
        val bonus = account.bonus

        val offer = ExtraHalfRewardModel(
            titleStr = "Get 15 bonus back", popBtnStr = "Watch", detailId = 7001, adType = 1,
            platformAdConfig = arrayListOf(ADItemEntity(adId = "standin-half-page", serviceScene = 2, position = 201)),
            positionId = 201, localSeriesId = 1001322, localEpisId = 1001322004, localPosition = 3,
        )
        val dialog = PlayExtraTaskDialogFragment.create(offer)!!
        dialog.show(activity.supportFragmentManager, "playExtraTaskDialogFragment")
        idleFor(100)
        dialog.requireView().findViewById<View>(R.id.watchBtnView).performClick()
        // Simulated time must pass the watch duration before the reward is reported and the dialog
        // dismisses itself. The wait below covers the network round trip.
        idleFor(AppLovinStandIn.watchMillis + 100)
        waitFor { !dialog.isAdded }

        // The 15 matches the offer's title, and 7001 is the detailId passed in the offer, which
        // the server records as claimed.
        assertEquals(bonus + 15, account.bonus)
        assertTrue(7001L in account.extraRewards)
    }
}
