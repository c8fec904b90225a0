package com.tormelin.moboshort.ad

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.applovin.sdk.AppLovinStandIn
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.play.pay.PlayUnlockView
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import moboserver.core.Account
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Rewarded ads from the player's unlock view: ADManager with the server's ad configuration, started
 * as the main screen starts it, the AppLovin MAX stand-in behind MaxChannel, and the player as
 * startPlayVideo opens it at a locked episode (the series' 2 ads to unlock one).
 */
@RunWith(RobolectricTestRunner::class)
class ADManagerTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
        private const val SERIES = 1001322L

        @BeforeClass
        @JvmStatic
        fun setRevenue() {
            // an ad takes it when it finishes loading
            AppLovinStandIn.revenue = 0.012
        }

        @AfterClass
        @JvmStatic
        fun resetAds() {
            AppLovinStandIn.fill = true
            AppLovinStandIn.revenue = 0.0
        }
    }

    private lateinit var account: Account
    private lateinit var main: ActivityController<AppCompatActivity>
    private lateinit var controller: ActivityController<PlayVideoActivity>
    private val player get() = controller.get()

    /**
     * The device logged in with coins enough (no recharge page on arrival), no ad watched and
     * auto-unlock off; then the main screen's part: the ad configuration loads and its answer
     * starts the SDK.
     */
    @Before
    fun loggedInWithAds() {
        assertTrue(runBlocking { CDAccountManager.loginDeviceAccount() })
        account = server.state.account(CDAccountManager.userInfo.id)!!
        account.coins = 100
        account.unlockedEpisodes.clear()
        account.adWatches.clear()
        account.episHistory.clear()
        AppPrefs.autoUnlockNextEpis = false
        main = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        var started = false
        LiveEventBus.get<Unit>("requestUMPInit").observe(main.get()) {
            ADManager.init(main.get())
            started = true
        }
        ADManager.loadAds()
        waitFor { started }
    }

    /**
     * The ad that a close reloads finishes loading; the screens close, so that their event-bus
     * observers (static) don't answer the next test's requests.
     */
    @After
    fun closeScreens() {
        idleFor(AppLovinStandIn.loadMillis + 100)
        AppLovinStandIn.fill = true
        if (::controller.isInitialized) controller.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(condition: () -> Boolean) = waitUntil("the condition", 10, condition)

    /** Opens the player at episode [index] (locked) and taps its unlock view's watch-ad control. */
    private fun openAndWatchAd(index: Int): PlayUnlockView {
        PlayVideoActivity.startPlayVideo(main.get(), SERIES, startPlayIndex = index)
        controller = Robolectric.buildActivity(PlayVideoActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        val pager = player.findViewById<ViewPager2>(R.id.viewPager2)
        var unlockView: PlayUnlockView? = null
        waitFor {
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView
            unlockView = page?.allViews?.filterIsInstance<PlayUnlockView>()?.firstOrNull()
            unlockView != null
        }
        // the half page's ad loads
        idleFor(AppLovinStandIn.loadMillis + 100)
        unlockView!!.findViewById<View>(R.id.adUnlockBtn).performClick()
        return unlockView!!
    }

    private fun progressDialog() = player.supportFragmentManager.findFragmentByTag("watchADUnlockProgressDialogFragment")

    @Test
    fun rewardedAdsFromTheUnlockViewUnlockTheEpisodeOnTheServerAndReportTheAd() {
        val episId = SERIES * 1000 + 4

        // the first of the two ads: the progress dialog shows, the episode stays locked
        openAndWatchAd(3)
        idleFor(AppLovinStandIn.watchMillis + 100)
        waitFor { progressDialog() != null }
        assertFalse(episId in account.unlockedEpisodes)

        // the second, from the progress dialog, once the ad that the close reloads is in
        idleFor(AppLovinStandIn.loadMillis + 100)
        progressDialog()!!.requireView().findViewById<View>(R.id.watchBtnView).performClick()
        idleFor(AppLovinStandIn.watchMillis + 100)
        waitFor { "HEAD media/$episId.mp4" in server.requests }
        assertTrue(episId in account.unlockedEpisodes)
        assertNull(progressDialog())
        assertEquals(listOf(5, 5), account.watchReports.filter { it.episId == episId }.map { it.watchTaskType })
        waitFor { account.adEvents.size >= 2 && account.adRevenues.isNotEmpty() }
        assertEquals("standin-half-page", account.adEvents.last().adUnitId)
        // the second ad loaded after the first closed, with this class's revenue
        assertEquals(0.012, account.adEvents.last().valueMicros, 0.0)
        assertEquals("standin-half-page", account.adRevenues.last().adUnitId)
    }

    @Test
    fun anAdClosedBeforeItsRewardLeavesTheEpisodeLockedAndWithNoAdReadyThePlayerSaysSo() {
        val episId = SERIES * 1000 + 5
        val unlockView = openAndWatchAd(4)
        idleFor(1_000)
        // no fill from here on: the ad that the close reloads does not come
        AppLovinStandIn.fill = false
        player.window.decorView.findViewWithTag<View>(AppLovinStandIn.CLOSE_BUTTON_TAG).performClick()
        idleFor(AppLovinStandIn.loadMillis + 100)

        assertTrue(account.watchReports.none { it.episId == episId })
        assertFalse(episId in account.unlockedEpisodes)
        assertNull(progressDialog())

        unlockView.findViewById<View>(R.id.adUnlockBtn).performClick()
        idleFor(100)
        assertEquals(player.getString(R.string.sign_in_watch_video_fail), ShadowToast.getTextOfLatestToast())
        assertNull(player.window.decorView.findViewWithTag<View>(AppLovinStandIn.CLOSE_BUTTON_TAG))
    }
}
