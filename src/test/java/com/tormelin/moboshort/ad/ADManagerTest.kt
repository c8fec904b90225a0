package com.tormelin.moboshort.ad

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.applovin.sdk.AppLovinStandIn
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.PlayRewardADExt
import com.tormelin.moboshort.repository.VideoRepository
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.tormelin.moboshort.ui.play.pay.PlayUnlockView
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import moboserver.core.Account
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Rewarded ads through the app's Application: ADManager with the server's ad configuration, the
 * AppLovin MAX stand-in behind MaxChannel, and the player's unlock view and view-model. The play
 * screen (PlayFragment posting playVideoRequestWatchRewardAD, PlayVideoActivity answering with
 * ADManager.showRewardAd and unlockByAd on a reward) is not built yet; [PlayScreen] does its part.
 */
@RunWith(RobolectricTestRunner::class)
class ADManagerTest {

    companion object {
        private val server = MoboServer()
        private const val SERIES = 1001322L

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            System.setProperty(TestRMApplication.GATEWAY_HOST_PROPERTY, server.baseUrl)
            // an ad takes it when it finishes loading
            AppLovinStandIn.revenue = 0.012
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty(TestRMApplication.GATEWAY_HOST_PROPERTY)
            server.stop()
            AppLovinStandIn.fill = true
            AppLovinStandIn.revenue = 0.0
        }
    }

    private lateinit var activity: AppCompatActivity
    private lateinit var viewModel: PlayVideoViewModel

    @Before
    fun openScreen() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        viewModel = ViewModelProvider(activity)[PlayVideoViewModel::class.java]
    }

    /** The ad that a close reloads finishes loading before the test ends. */
    @After
    fun settleAds() = idleFor(AppLovinStandIn.loadMillis + 100)

    /** The play screen's part: shows the ad the unlock view asks for and unlocks on its reward. */
    private inner class PlayScreen : RewardADListener<PlayRewardADExt>, PlayUnlockView.Listener {
        val closed = ArrayList<Boolean>()
        var unavailable = 0
        var episId = 0L

        override fun onRewardClosed(adSource: String?, adapterClassName: String?, isReward: Boolean, extData: PlayRewardADExt) {
            closed += isReward
            if (isReward) viewModel.unlockByAd(extData.seriesId, extData.episId, extData.position)
        }

        override fun onAdUnavailable() {
            unavailable++
        }

        override fun onAdConfigRequested(adConfig: ArrayList<ADItemEntity>?) {
            ADManager.showRewardAd(
                activity, adConfig, WeakReference(this),
                LocalADEventModel(pageId = SAEvent.playPage.id, pageName = SAEvent.playPage.name, positionId = 201),
                PlayRewardADExt(SERIES, episId, 0),
            )
        }

        override fun onAdUnlockClick(href: String, taskSeconds: Int) {}
        override fun onUnlockConfirmed() {}
        override fun onUnlockClick() {}
        override fun onWelfareGuideClick() {}
        override fun onPlayAheadEnded() {}
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Logs the device in and loads the ad configuration; the main screen's answer starts the SDK. */
    private fun loggedInWithAds(): Account {
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        var started = false
        LiveEventBus.get<Unit>("requestUMPInit").observe(activity) {
            ADManager.init(activity)
            started = true
        }
        ADManager.loadAds()
        waitFor { started }
        return server.state.account(CDAccountManager.userInfo.id)!!
    }

    /** The unlock view of a locked episode, as the server describes it, with the play screen's part. */
    private fun unlockView(episId: Long, screen: PlayScreen): PlayUnlockView {
        screen.episId = episId
        val detail = runBlocking { VideoRepository.getInstance().getEpisDetail(episId) }.data!!
        return PlayUnlockView(activity).also {
            it.setData(detail)
            it.setListener(screen)
            activity.setContentView(it, FrameLayout.LayoutParams(1080, 2000))
            // the half page's ad loads
            idleFor(AppLovinStandIn.loadMillis + 100)
        }
    }

    private fun watchAd(view: PlayUnlockView) {
        view.findViewById<View>(R.id.adUnlockBtn).performClick()
        idleFor(AppLovinStandIn.watchMillis + 100)
    }

    @Test
    fun rewardedAdsFromTheUnlockViewUnlockTheEpisodeOnTheServerAndReportTheAd() {
        val account = loggedInWithAds()
        val episId = SERIES * 1000 + 4
        val screen = PlayScreen()
        var view = unlockView(episId, screen)

        // the first of the two ads: the episode shows its progress and stays locked
        watchAd(view)
        waitFor { viewModel.getUnlockProgressLiveData().value != null }
        assertEquals(listOf(true), screen.closed)
        assertEquals("Watch ads to unlock (1/2)", viewModel.getUnlockProgressLiveData().value!!.unlockEntity!!.watchCountDesc)
        assertFalse(episId in account.unlockedEpisodes)

        // the second, from the unlock view of the reloaded episode
        view = unlockView(episId, screen)
        watchAd(view)
        waitFor { viewModel.getUnlockProgressLiveData().value == null }
        assertTrue(episId in account.unlockedEpisodes)
        assertTrue(viewModel.episodeDetails[episId]!!.canPlay())
        assertEquals(listOf(5, 5), account.watchReports.map { it.watchTaskType })
        waitFor { account.adEvents.size == 2 && account.adRevenues.isNotEmpty() }
        assertEquals("standin-half-page", account.adEvents[1].adUnitId)
        assertEquals(201, account.adEvents[1].position)
        // the second ad loaded after the first closed, with this class's revenue
        assertEquals(0.012, account.adEvents[1].valueMicros, 0.0)
        assertEquals("standin-half-page", account.adRevenues[0].adUnitId)
    }

    @Test
    fun anAdClosedBeforeItsRewardLeavesTheEpisodeLocked() {
        val account = loggedInWithAds()
        val episId = SERIES * 1000 + 5
        val screen = PlayScreen()
        val view = unlockView(episId, screen)

        view.findViewById<View>(R.id.adUnlockBtn).performClick()
        idleFor(1_000)
        activity.window.decorView.findViewWithTag<View>(AppLovinStandIn.CLOSE_BUTTON_TAG).performClick()
        idleFor(100)

        assertEquals(listOf(false), screen.closed)
        assertTrue(account.watchReports.none { it.episId == episId })
        assertFalse(episId in account.unlockedEpisodes)
    }

    @Test
    fun withNoAdReadyTheScreenHearsTheAdIsUnavailable() {
        loggedInWithAds()
        AppLovinStandIn.fill = false
        val screen = PlayScreen()
        screen.episId = SERIES * 1000 + 6

        screen.onAdConfigRequested(arrayListOf(ADItemEntity(adId = "standin-unfilled", serviceScene = 2)))
        idleFor(AppLovinStandIn.loadMillis + 100)

        assertEquals(1, screen.unavailable)
        assertNull(activity.window.decorView.findViewWithTag<View>(AppLovinStandIn.CLOSE_BUTTON_TAG))
        assertTrue(screen.closed.isEmpty())
        AppLovinStandIn.fill = true
    }
}
