/*
 * Checks SeriesShelfFragment, hosted the way MainActivity hosts a tab, and WatchHistoryActivity
 * against BackendStandIn's server. Each test first resets the server account's follows and history
 * in @Before, then records data through UserRepository, the player's own calls. The helpers find
 * the pager's pages once they are resumed and find rows once they are laid out. They also take the
 * delete strip from the activity window's views, since edit mode adds it there and not to the
 * fragment's layout.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.watchhistory.WatchHistoryActivity
import kotlinx.coroutines.runBlocking
import moboserver.core.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The shelf tab hosted as MainActivity hosts a tab (added to a container of a BaseBizActivity, its
 * lifecycle capped at RESUMED), and WatchHistoryActivity, against the backend stand-in through the
 * app's Application; the follows and the history are recorded by the player's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class SeriesShelfFragmentTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private lateinit var account: Account
    /**
     * A getter, so each use calls getInstance again.
     */
    private val repository get() = UserRepository.getInstance()

    @Before
    fun logIn() {
        // BackendStandIn's state lives for the whole class, so follows and history from earlier
        // tests are cleared to keep each test's counts exact.
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        account = server.state.account(CDAccountManager.userInfo.id)!!
        account.followedSeries.clear()
        account.episHistory.clear()
    }

    /**
     * Adds the fragment to a container with a generated id, capped at RESUMED. commitNow runs the
     * transaction at once, so the fragment and its view exist when this returns.
     */
    private fun showShelf(): Pair<BaseBizActivity, SeriesShelfFragment> {
        val activity = Robolectric.buildActivity(BaseBizActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val fragment = SeriesShelfFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
            .add(container.id, fragment, "SeriesShelfFragment")
            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            .commitNow()
        return activity to fragment
    }

    /** The shared wait, after a first turn of the looper: the views get their layout frames before the first check. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        com.tormelin.moboshort.waitUntil(what, 20, condition)
    }

    /**
     * Advances the main looper by 50 ms of simulated time, so posted and short delayed work runs.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The shelf's page of type T once the pager has made it. */
    private inline fun <reified T : Fragment> Fragment.page(): T {
        // ViewPager2 creates its pages as child fragments only when needed. The wait makes sure a
        // page of type T exists and is resumed before its views are used.
        waitUntil("the pager makes its page") { childFragmentManager.fragments.any { it is T && it.isResumed } }
        return childFragmentManager.fragments.filterIsInstance<T>().first()
    }

    private fun Fragment.recyclerView(): RecyclerView = requireView().findViewById(R.id.recyclerView)

    /**
     * The rows sit in the first child of the list's ConcatAdapter. The same cast for the history
     * page follows below.
     */
    private fun Fragment.playlistAdapter() = (recyclerView().adapter as ConcatAdapter).adapters[0] as SeriesShelfPlaylistAdapter

    private fun Fragment.historyAdapter() = (recyclerView().adapter as ConcatAdapter).adapters[0] as SeriesShelfWatchHistoryAdapter

    /** The item's view once the list has laid it out. */
    private fun Fragment.itemView(position: Int): View {
        waitUntil("item $position is laid out") { recyclerView().findViewHolderForAdapterPosition(position) != null }
        return recyclerView().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The delete strip of edit mode, which sits on the activity's window. */
    private fun deleteStrip(activity: BaseBizActivity): View =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filterIsInstance<SeriesShelfEditModeDeleteView>().last()

    @Test
    fun aFollowedSeriesIsListedAndDeleted() {
        // Saved through the repository, as the player records a follow, before the shelf is shown.
        runBlocking { assertTrue(repository.saveFollowSeries(1002322).isSuccess) }
        val (activity, shelf) = showShelf()
        val page = shelf.page<SeriesShelfPlaylistFragment>()
        waitUntil("the followed series is listed") { page.playlistAdapter().items.size == 1 }
        assertEquals(server.state.catalogue.series(1002322)!!.name, page.itemView(0).text(R.id.seriesNameView))

        activity.findViewById<View>(R.id.editBtn).performClick()
        page.itemView(0).performClick()
        // Tapping a row in edit mode selects it. The strip must then be attached to the window for
        // its delete button to be tapped.
        val strip = deleteStrip(activity)
        assertTrue(strip.isAttachedToWindow)
        strip.findViewById<View>(R.id.deleteBtn).performClick()

        waitUntil("the series is deleted") { page.playlistAdapter().items.isEmpty() }
        assertTrue(account.followedSeries.isEmpty())
        // After the last series is deleted, edit mode ends and the strip leaves the window.
        assertFalse("edit mode ends with nothing left to edit", strip.isAttachedToWindow)

        // The add row, now first, opens the home tab.
        page.itemView(0).performClick()
        // The start goes through the application, so it is read from the application's shadow.
        // fragmentIndex 0 asks MainActivity for its first tab.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(0, intent.getIntExtra("fragmentIndex", -1))
    }

    @Test
    fun aWatchedEpisodeIsInTheHistoryAndATapResumesIt() {
        // The saved episode is number 3 of series 1003322. The row must show it against the
        // series' episode count from the catalogue.
        runBlocking { assertTrue(repository.saveEpisHistory(1003322, 1003322003, 3, false, false, 42).isSuccess) }
        val (_, shelf) = showShelf()
        // Page 1 of the pager is the watch history. false skips the smooth scroll, so the page is
        // made without animation time.
        shelf.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        val page = shelf.page<SeriesShelfWatchHistoryFragment>()
        waitUntil("the watched series is listed") { page.historyAdapter().items.size == 1 }
        assertEquals("EP.3 / EP.9", page.itemView(0).text(R.id.episHistoryView))

        page.itemView(0).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, intent.component?.className)
        assertEquals(1003322L, intent.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0))
        // A history row resumes at the saved episode through "startPlayEpisId", not only at the
        // series.
        assertEquals(1003322003L, intent.getLongExtra("startPlayEpisId", 0))
    }

    @Test
    fun selectAllSelectsEveryItemAndAgainNone() {
        runBlocking {
            repository.saveFollowSeries(1001322)
            repository.saveFollowSeries(1004322)
        }
        val (activity, shelf) = showShelf()
        val page = shelf.page<SeriesShelfPlaylistFragment>()
        waitUntil("both series are listed") { page.playlistAdapter().items.size == 2 }
        // Edit mode is switched on through the page's own method instead of the edit button.
        page.toggleEditMode()
        val strip = deleteStrip(activity)
        val selectAllBtn = strip.findViewById<TextView>(R.id.selectAllBtn)
        val deleteBtn = strip.findViewById<TextView>(R.id.deleteBtn)
        // With nothing selected the delete button is disabled.
        assertFalse(deleteBtn.isEnabled)

        // The first tap selects both items. The delete button shows the count and the select-all
        // button changes to "Deselect all".
        selectAllBtn.performClick()
        assertEquals(2, page.playlistAdapter().getSelectedCount())
        assertEquals("Delete (2)", deleteBtn.text.toString())
        assertEquals("Deselect all", selectAllBtn.text.toString())

        selectAllBtn.performClick()
        assertEquals(0, page.playlistAdapter().getSelectedCount())
        assertFalse(deleteBtn.isEnabled)
        // Selecting and deselecting changes nothing on the server, and both follows remain.
        assertEquals(setOf(1001322L, 1004322L), account.followedSeries)
    }

    @Test
    fun theListEndsAtTheFirstEmptyPage() {
        // Follows every catalogue series, so the first page holds the whole catalogue and the next
        // page comes back empty.
        server.state.catalogue.series.forEach { runBlocking { repository.saveFollowSeries(it.seriesId) } }
        // Baseline, so only the requests the shelf makes are counted.
        val before = server.requests.size
        val (_, shelf) = showShelf()
        val page = shelf.page<SeriesShelfPlaylistFragment>()
        val trailing = (page.recyclerView().adapter as ConcatAdapter).adapters.filterIsInstance<TrailingLoadStateAdapter<*>>().single()
        waitUntil("the first page is listed") { page.playlistAdapter().items.isNotEmpty() }
        // Scrolling to the end shows the footer, which asks for the next page.
        page.recyclerView().scrollToPosition(page.recyclerView().adapter!!.itemCount - 1)
        // NotLoading(true) means the end was reached, which the footer reports after an empty
        // page.
        waitUntil("the list reaches its end") { trailing.loadState == LoadState.NotLoading(true) }
        // The list is scrolled away and back to the end, then the test sleeps and idles, giving
        // the footer a chance to ask again. The check below shows that it didn't.
        page.recyclerView().scrollToPosition(0)
        page.recyclerView().scrollToPosition(page.recyclerView().adapter!!.itemCount - 1)
        Thread.sleep(200)
        idle()

        // The list holds exactly the catalogue's series, each once.
        assertEquals(server.state.catalogue.series.size, page.playlistAdapter().items.size)
        assertEquals(
            "page 1, then page 2 (empty), then nothing",
            2,
            server.requests.drop(before).count { it == "POST account/app/followSeries/page" },
        )
    }

    @Test
    fun watchHistoryActivityShowsTheHistoryAndBackLeavesEditModeFirst() {
        runBlocking { repository.saveEpisHistory(1005322, 1005322007, 7, false, false, 5) }
        val activity = Robolectric.buildActivity(WatchHistoryActivity::class.java).setup().get()
        // WatchHistoryActivity hosts the history page directly, not inside a pager, and there must
        // be exactly one.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<SeriesShelfWatchHistoryFragment>().single()
        waitUntil("the watched series is listed") { page.historyAdapter().items.size == 1 }
        assertEquals(1005322L, page.historyAdapter().items[0].seriesId)

        activity.findViewById<View>(R.id.editBtn).performClick()
        idle()
        val strip = deleteStrip(activity)
        assertTrue(strip.isAttachedToWindow)
        // The first back press only leaves edit mode: the strip is removed and the activity stays
        // open.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        assertFalse(strip.isAttachedToWindow)

        // With edit mode off, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
