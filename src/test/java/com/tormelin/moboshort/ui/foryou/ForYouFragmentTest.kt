/*
 * Each test logs the device in, notes how many requests the server has logged, hosts the tab and
 * waits for the first feed page, then reads effects from the server: followed series, episode
 * likes and requests logged after the noted count. Pages are the pager's child fragments, found by
 * tag. The tests cover preview playback and follow, handing off to the player, like and unlike,
 * paging to the feed's end and a pull to refresh.
 */
package com.tormelin.moboshort.ui.foryou

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.litao.slider.NiftySlider
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import kotlinx.coroutines.runBlocking
import moboserver.api.VideoApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication
import java.time.Duration

/**
 * The For You tab against the backend stand-in, after the device login that the splash screen
 * does, hosted the way MainActivity.showFragment hosts a tab: added to a container and let up to
 * RESUMED.
 */
@RunWith(RobolectricTestRunner::class)
class ForYouFragmentTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
        /**
         * A feed request as the server's log records it, method and path; the paging test counts
         * these.
         */
        private const val FEED = "POST video/app/series/getForYouSeriesList"
    }

    private lateinit var activity: AppCompatActivity
    private lateinit var tab: ForYouFragment
    /**
     * The log size after login, so later checks drop the login's requests and those of earlier
     * tests.
     */
    private var requestsBefore = 0

    @Before
    fun openTab() {
        assertTrue(runBlocking { CDAccountManager.loginDeviceAccount() })
        requestsBefore = server.requests.size
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        tab = ForYouFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
            .add(container.id, tab, "ForYouFragment")
            .setMaxLifecycle(tab, Lifecycle.State.RESUMED)
            .commitNow()
        waitUntil("the first page") { pager.adapter?.itemCount == VideoApi.FOR_YOU_PAGE_SIZE }
    }

    private val pager get() = tab.requireView().findViewById<ViewPager2>(R.id.viewPager)

    /**
     * ViewPager2's FragmentStateAdapter tags a page's fragment "f" plus its item id; looking it up
     * by position holds while ids equal positions, and the pull test looks up getItemId(0)
     * instead.
     */
    private fun page(position: Int) = tab.childFragmentManager.findFragmentByTag("f$position") as ForYouPlayFragment

    /**
     * The account for the device id set in TestRMApplication.ANDROID_ID_PROPERTY, or
     * "robolectric-device" when that property is unset.
     */
    private val account get() = server.state.deviceAccount(System.getProperty(TestRMApplication.ANDROID_ID_PROPERTY, "robolectric-device"))

    /** The shared wait, its clock moving 10 ms a turn unless [stepMs] says otherwise. */
    private fun waitUntil(what: String, stepMs: Long = 10, done: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, stepMs, done)

    @Test
    fun theTabPlaysTheServersSeriesAndAFollowReachesTheServer() {
        val first = server.state.catalogue.series.first()
        val shown = page(0).requireView()
        // Playing means the seek bar has moved past 0; a 100 ms step lets more playback time pass
        // each turn.
        waitUntil("the preview playing", stepMs = 100) { shown.findViewById<NiftySlider>(R.id.seekBar).value > 0f }
        assertTrue(shown.findViewById<TextView>(R.id.showEpisListBtn).text.endsWith(first.name))
        // For You serves no comments or sharing, so its side menu doesn't offer them
        assertEquals(View.GONE, shown.findViewById<View>(R.id.commentViewGroup).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.shareView).visibility)

        shown.findViewById<View>(R.id.seriesGroup).performClick()

        waitUntil("the follow") { first.seriesId in account.followedSeries }
    }

    @Test
    fun watchHandsThePlayerTheSeriesAtThePreviewsPosition() {
        val first = server.state.catalogue.series.first()
        val shown = page(0).requireView()
        // Watch is pressed only after this test's episode-list request is logged, the preview has
        // passed 0.1 on the seek bar and the main looper has run its pending work.
        waitUntil("the episode list") { "POST video/app/epis/list" in server.requests.drop(requestsBefore) }
        waitUntil("the preview playing", stepMs = 1000) { shown.findViewById<NiftySlider>(R.id.seekBar).value > 0.1f }
        shadowOf(Looper.getMainLooper()).idle()

        shown.findViewById<View>(R.id.watchBtn).performClick()

        // The tap leaves the series, its full episode list and the first episode with a positive
        // watchStamp in AppBizDataManager's cache, and starts the player for that series.
        val cache = AppBizDataManager.forYouSeriesCache!!
        assertEquals(first.seriesId, cache.seriesEntity.seriesId)
        assertEquals(first.episodes, cache.episListApiEntity.itemList!!.size)
        assertEquals(first.episodeList.first().episId, cache.episDetailEntity.episId)
        assertTrue(cache.episDetailEntity.watchStamp > 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component!!.className)
        assertEquals(first.seriesId, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }

    @Test
    fun aLikeTogglesTheEpisodesCount() {
        val episId = server.state.catalogue.series.first().episodeList.first().episId
        val shown = page(0).requireView()
        val count = shown.findViewById<TextView>(R.id.likeTextView)

        shown.findViewById<View>(R.id.likeView).performClick()
        // The count changes at the tap, before the server's like count follows.
        assertEquals("1", count.text.toString())
        waitUntil("the like") { server.state.episodeLikes[episId] == 1 }
        // A tap while the previous like's request runs is dropped (the view-model's likeInProgress).
        val likeRunning = ForYouPlayViewModel::class.java.getDeclaredField("likeInProgress").apply { isAccessible = true }
        waitUntil("the like's answer") { !likeRunning.getBoolean(page(0).forYouViewModel) }

        shown.findViewById<View>(R.id.likeView).performClick()
        assertEquals("0", count.text.toString())
        waitUntil("the unlike") { server.state.episodeLikes[episId] == 0 }
    }

    @Test
    fun pagingStopsAtTheEndOfTheFeed() {
        val series = server.state.catalogue.series.size
        // Each turn moves to the last loaded item, which asks for the next page, and waits for the
        // count to grow until every series is loaded.
        while (pager.adapter!!.itemCount < series) {
            val count = pager.adapter!!.itemCount
            pager.setCurrentItem(count - 1, false)
            waitUntil("the page after $count") { pager.adapter!!.itemCount > count }
        }

        // Moving onto the last item at the feed's end must fetch nothing more; the real sleep lets
        // a background request run and the looper is then run a second ahead.
        pager.setCurrentItem(series - 2, false)
        pager.setCurrentItem(series - 1, false)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(series, pager.adapter!!.itemCount)
        // Ceiling division: 23 series with a page size of 10, for example, need 3 feed requests,
        // and no more may be logged.
        val pages = (series + VideoApi.FOR_YOU_PAGE_SIZE - 1) / VideoApi.FOR_YOU_PAGE_SIZE
        assertEquals(pages, server.requests.drop(requestsBefore).count { it == FEED })
    }

    @Test
    fun aPullShowsTheFeedsNewFirstSeries() {
        // the server's feed now starts with its last series
        val series = server.state.catalogue.series as MutableList
        // The shared server's catalogue is rotated in place so its last series comes first; the
        // finally block rotates it back for the tests after this one.
        series.add(0, series.removeAt(series.lastIndex))
        try {
            val layout = tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            val t = SystemClock.uptimeMillis()
            // A drag from y 100 to 1100 in ten 100 px moves, released at 120 ms, is the pull that
            // starts the refresh.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 100f, 0))
            for (step in 1..10) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 500f, 100f + step * 100, 0))
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 500f, 1100f, 0))

            waitUntil("the new first series shown") {
                val shown = tab.childFragmentManager.findFragmentByTag("f${pager.adapter!!.getItemId(0)}")?.view
                shown?.findViewById<TextView>(R.id.showEpisListBtn)?.text?.endsWith(series.first().name) == true
            }
        } finally {
            series.add(series.removeAt(0))
        }
    }
}
