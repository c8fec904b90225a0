package com.tormelin.moboshort.ui.play

import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.allViews
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingStandIn
import com.tormelin.component.pay.base.service.PayHttpRequest
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.ui.play.pay.PlayUnlockView
import com.tormelin.moboshort.ui.play.pay.bulkbuy.ReturnRechargeBulkBuyDialogFragment
import com.tormelin.moboshort.ui.play.pay.halfpage.RechargeDialog
import com.tormelin.moboshort.repository.PayTestEnv
import com.tormelin.moboshort.ui.play.widget.EndSeriesRecommendDialog
import com.tormelin.moboshort.ui.play.widget.returnseriesrecommend.ReturnSeriesRecommendDialog
import com.tormelin.moboshort.ui.play.widget.returnseriesrecommend.ReturnSeriesRecommendListAdapter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rm.aa.adremover.TestRMApplication
import java.time.Duration

/**
 * The player as startPlayVideo opens it, after the device login that the splash screen does,
 * against the backend stand-in and the stand-in video player.
 */
@RunWith(RobolectricTestRunner::class)
class PlayVideoActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private val account get() = server.state.deviceAccount(System.getProperty(TestRMApplication.ANDROID_ID_PROPERTY, "robolectric-device"))

    /**
     * Each test starts with no watch history (the player resumes a series where it was left), no
     * episode bought and auto-unlock off.
     */
    @Before
    fun login() {
        assertTrue(runBlocking { CDAccountManager.loginDeviceAccount() })
        account.episHistory.clear()
        account.unlockedEpisodes.clear()
        AppPrefs.autoUnlockNextEpis = false
    }

    /** The screens this test opened. */
    private val opened = ArrayList<ActivityController<*>>()

    /**
     * The settings and the app-wide event bus outlive the test in this JVM: auto-unlock goes off
     * again and the screens close, so that they answer nothing of the next class's.
     */
    @After
    fun autoUnlockOffAndScreensClosed() {
        AppPrefs.autoUnlockNextEpis = false
        BillingStandIn.responder = BillingStandIn.UNPAID
        opened.forEach { it.close() }
    }

    /** The server's requests before this test's player opened. */
    private var earlierRequests = 0

    /** This test's player asked for the episode's video. */
    private fun playing(episId: Long) = "HEAD media/$episId.mp4" in server.requests.drop(earlierRequests)

    /** Opens the player as a screen of the app does, through startPlayVideo. */
    private fun open(seriesId: Long, startIndex: Int = -1): ActivityController<PlayVideoActivity> {
        earlierRequests = server.requests.size
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { opened += it }.get()
        PlayVideoActivity.startPlayVideo(from, seriesId, startPlayIndex = startIndex)
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(PlayVideoActivity::class.java, intent).setup().also { opened += it }
    }

    /** The shared wait, its clock moving 10 ms a turn unless [stepMs] says otherwise. */
    private fun waitUntil(what: String, stepMs: Long = 10, done: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, stepMs, done)

    private fun pager(controller: ActivityController<PlayVideoActivity>) =
        controller.get().findViewById<ViewPager2>(R.id.viewPager2)

    /** The view of type [T] on the pager's current page, if it shows one. */
    private inline fun <reified T : View> onPage(controller: ActivityController<PlayVideoActivity>): T? {
        val pager = pager(controller)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView
        return page?.allViews?.filterIsInstance<T>()?.firstOrNull()
    }

    @Test
    fun aFreeEpisodePlaysAndItsProgressReachesTheServer() {
        val series = server.state.catalogue.series(1001322)!!
        val first = series.episodeList.first()
        val controller = open(series.seriesId)
        waitUntil("the episode playing") { playing(first.episId) }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        controller.pause()

        waitUntil("the history") { (account.episHistory[first.episId]?.watchStamp ?: 0) >= 12 }
        assertTrue(account.watchLogs.any { it.episId == first.episId })
    }

    @Test
    fun anEpisodeThatEndsMovesToTheNextOne() {
        val series = server.state.catalogue.series(1001322)!!
        val controller = open(series.seriesId, startIndex = 1)
        waitUntil("the second episode playing") { playing(series.episodeList[1].episId) }

        waitUntil("the end of the episode", stepMs = 1000) { pager(controller).currentItem == 2 }
    }

    @Test
    fun theLastEpisodeOfAFinishedSeriesStartsTheRecommendedSeries() {
        // finished (ending 1); its last episode bought
        val series = server.state.catalogue.series(1001322)!!
        val last = series.episodeList.last()
        account.unlockedEpisodes += last.episId
        val controller = open(series.seriesId, startIndex = series.episodes - 1)
        waitUntil("the last episode playing") { playing(last.episId) }

        waitUntil("the recommendation", stepMs = 1000) {
            controller.get().findViewById<View>(R.id.endSeriesRecommendView).visibility == View.VISIBLE
        }
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(server.state.catalogue.series[1].seriesId, next.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }

    @Test
    fun theLastEpisodeOfAnOngoingSeriesOffersTheRecommendationInADialog() {
        // ongoing (ending 0); its last episode bought
        val series = server.state.catalogue.series(1002322)!!
        val last = series.episodeList.last()
        account.unlockedEpisodes += last.episId
        val controller = open(series.seriesId, startIndex = series.episodes - 1)
        waitUntil("the last episode playing") { playing(last.episId) }

        waitUntil("the recommendation", stepMs = 1000) {
            controller.get().supportFragmentManager.findFragmentByTag("endSeriesRecommendDialog") != null
        }
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("endSeriesRecommendDialog") as? EndSeriesRecommendDialog)
    }

    @Test
    fun aLockedEpisodeUnlocksWithCoinsOnTheServerAndPlays() {
        // episode 4 costs 30 coins; the account holds 100 coins and no bonus
        val episode = server.state.catalogue.series(1001322)!!.episodeList[3]
        account.coins = 100
        account.bonus = 0
        val controller = open(episode.series.seriesId, startIndex = 3)
        waitUntil("the unlock panel") { onPage<PlayUnlockView>(controller) != null }
        assertFalse(playing(episode.episId))

        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()

        waitUntil("the episode playing") { playing(episode.episId) }
        assertTrue(episode.episId in account.unlockedEpisodes)
        // 30 coins an episode bought: the next page, preloaded after the tap, may already have
        // bought its own with the auto-unlock box (on), which is kept for the next locked episode
        assertEquals(100L - 30 * account.unlockedEpisodes.size, account.coins)
        assertTrue(AppPrefs.autoUnlockNextEpis)
    }

    @Test
    fun withAutoUnlockOnALockedEpisodeThatTheBalanceCoversUnlocksWithoutATap() {
        val episode = server.state.catalogue.series(1001322)!!.episodeList[3]
        account.coins = 100
        account.bonus = 0
        AppPrefs.autoUnlockNextEpis = true
        open(episode.series.seriesId, startIndex = 3)

        waitUntil("the episode playing") { playing(episode.episId) }
        assertTrue(episode.episId in account.unlockedEpisodes)
    }

    private val episodeOf30Coins get() = server.state.catalogue.series(1001322)!!.episodeList[3]

    /** Opens [episodeOf30Coins] with 20 bonus and no coins: the recharge page shows on arrival. */
    private fun openWithTooFewCoins(): ActivityController<PlayVideoActivity> {
        account.coins = 0
        account.bonus = 20
        val controller = open(episodeOf30Coins.series.seriesId, startIndex = 3)
        waitUntil("the recharge page on arrival") { onPage<RechargeDialog>(controller) != null }
        return controller
    }

    @Test
    fun withTooFewCoinsTheUnlockOffersTheRechargePageAndSpendsNothing() {
        val episode = episodeOf30Coins
        val controller = openWithTooFewCoins()

        onPage<RechargeDialog>(controller)!!.findViewById<View>(R.id.closeBtn).performClick()
        assertEquals(null, onPage<RechargeDialog>(controller))
        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()

        waitUntil("the recharge page again") { onPage<RechargeDialog>(controller) != null }
        assertFalse(playing(episode.episId))
        assertEquals(20L, account.bonus)
        assertFalse(episode.episId in account.unlockedEpisodes)
    }

    /** A store that pays, and the pay module (started once per process) at this test's server. */
    private fun payingStore() {
        BillingStandIn.responder = PayTestEnv.PaidStore()
        PayHttpRequest.setBaseUrl(server.baseUrl)
    }

    /** Buys the recharge page's first coin pack (100 coins). */
    private fun buyTheFirstPack(controller: ActivityController<PlayVideoActivity>) =
        onPage<RechargeDialog>(controller)!!.findViewById<RecyclerView>(R.id.coinRecycleView)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()

    @Test
    fun coinsBoughtOnTheRechargePageUnlockTheEpisodeAtOnceWithAutoUnlockOn() {
        payingStore()
        val episode = episodeOf30Coins
        val controller = openWithTooFewCoins()

        // the unlock panel's auto-unlock box is on
        buyTheFirstPack(controller)

        waitUntil("the episode playing") { playing(episode.episId) }
        assertTrue(episode.episId in account.unlockedEpisodes)
    }

    @Test
    fun withAutoUnlockOffCoinsBoughtShowTheNewBalanceAndUnlockOnTap() {
        payingStore()
        val episode = episodeOf30Coins
        val controller = openWithTooFewCoins()
        onPage<RechargeDialog>(controller)!!.findViewById<View>(R.id.closeBtn).performClick()
        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.autoUnlockView).performClick()
        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()
        waitUntil("the recharge page again") { onPage<RechargeDialog>(controller) != null }

        buyTheFirstPack(controller)

        waitUntil("the new balance") {
            onPage<RechargeDialog>(controller)?.findViewById<TextView>(R.id.balanceCoinView)?.text.toString() == "100 Coins"
        }
        assertTrue(onPage<PlayUnlockView>(controller)!!.findViewById<TextView>(R.id.balanceView).text.contains("100 Coins"))
        assertFalse(episode.episId in account.unlockedEpisodes)
        onPage<RechargeDialog>(controller)!!.findViewById<View>(R.id.closeBtn).performClick()
        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()
        waitUntil("the episode playing") { playing(episode.episId) }
    }

    @Test
    fun afterAPaidBulkBuyTheNextLoadedPagePlaysWithoutASecondPurchase() {
        payingStore()
        val episodes = episodeOf30Coins.series.episodeList
        val controller = openWithTooFewCoins()
        val offers = controller.get().supportFragmentManager
        // as the user: close the recharge page and the offer that follows, Unlock (the
        // recharge page and its bulk-buy packs are fetched again), then back brings the packs
        onPage<RechargeDialog>(controller)!!.findViewById<View>(R.id.closeBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (offers.findFragmentByTag("returnRechargeDialogFragment") as? DialogFragment)?.dismissNow()
        onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()
        waitUntil("the recharge page again") { onPage<RechargeDialog>(controller) != null }
        controller.get().onBackPressedDispatcher.onBackPressed()
        lateinit var offer: ReturnRechargeBulkBuyDialogFragment
        waitUntil("the bulk-buy offer") {
            (offers.findFragmentByTag("returnRechargeDialogFragment") as? ReturnRechargeBulkBuyDialogFragment)?.also { offer = it }?.view != null
        }

        // the first pack: EP4-EP8
        offer.requireView().findViewById<RecyclerView>(R.id.bulkBuyRecyclerView)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("EP4 playing") { playing(episodes[3].episId) }
        pager(controller).setCurrentItem(4, false)

        waitUntil("EP5 playing") { playing(episodes[4].episId) }
    }

    @Test
    fun theRechargePagesPaymentBubbleShowsAtMostBubbleTimesAPeriod() {
        // the server's config: 3 bubbles each 3600 s; the card payment has one
        waitUntil("the config") { ServerConfigManager.backgroundConfig.bubbleTimes == 3L }
        // a new period: the device keeps its count on the wall clock, also from this JVM's earlier tests
        val prefs = ServerConfigManager::class.java.getDeclaredField("prefsLazy").apply { isAccessible = true }
            .get(ServerConfigManager) as Lazy<*>
        (prefs.value as SharedPrefsHelper).putLong("bubbleLastResetTime", 0)
        val controller = openWithTooFewCoins()
        val bubbles = HashSet<PopupWindow>()
        repeat(4) {
            waitUntil("the recharge page") { onPage<RechargeDialog>(controller) != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.let { bubbles += it }
            onPage<RechargeDialog>(controller)!!.findViewById<View>(R.id.closeBtn).performClick()
            onPage<PlayUnlockView>(controller)!!.findViewById<View>(R.id.unlockBtn).performClick()
        }
        assertEquals(3, bubbles.size)
    }

    @Test
    fun theRecommendationOnLeavingKeepsItsSeriesWhenTheScreenIsRecreated() {
        val series = server.state.catalogue.series(1001322)!!
        val controller = open(series.seriesId)
        waitUntil("the series to offer on leaving") {
            ViewModelProvider(controller.get())[PlayVideoViewModel::class.java].getReturnRecommendSeries().isNotEmpty()
        }

        controller.get().onBackPressedDispatcher.onBackPressed()
        waitUntil("the recommendation") { controller.get().supportFragmentManager.findFragmentByTag("returnSeriesRecommendDialog") != null }
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = controller.get().supportFragmentManager.findFragmentByTag("returnSeriesRecommendDialog") as ReturnSeriesRecommendDialog
        val pager = dialog.requireView().findViewById<ViewPager2>(R.id.viewPager)
        val shown = (pager.adapter as ReturnSeriesRecommendListAdapter).getItemAt(pager.currentItem)
        assertEquals(server.state.catalogue.series[1].seriesId, shown?.seriesEntity?.seriesId)
    }
}
