/*
 * Runs SeriesStoreFragment inside a plain FragmentActivity against the class rule's server,
 * polling with waitUntil until answers show up in views, adapters or the server's request log.
 * Helpers reach into the fragment tree: channelList finds the channel fragment's list, rankSeries
 * walks down to a rank channel's adapter, and footer finds a list's TrailingLoadStateAdapter. The
 * tests cover tab titles, a tapped card starting PlayVideoActivity, paging that stops at the last
 * page, rank lists loaded in full, the fragment each tab gets, and footers that show an error
 * while the server is stopped.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.chad.library.adapter4.loadState.LoadState
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.EmptyFragment
import com.tormelin.moboshort.model.LocalSeriesStoreTabItem
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The home tab as MainActivity hosts it (added by the tag "SeriesStoreFragment" and let up to
 * RESUMED), against the server stand-in's catalogue.
 */
// Tall enough that the first page's blocks are all laid out
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class SeriesStoreFragmentTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /**
     * JUnit builds the class anew for each test method, so each test gets its own
     * FragmentActivity, already set up.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * commitNow runs the transaction at once, so the fragment's view exists when this returns. The
     * child channel lists arrive later and are polled for.
     */
    private fun openHomeTab(): SeriesStoreFragment {
        val fragment = SeriesStoreFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, "SeriesStoreFragment")
            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            .commitNow()
        return fragment
    }

    /**
     * Passes 20 as the shared waitUntil's second argument in place of its default.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, 20, condition)

    /**
     * Collects each TextView's text depth first in child order, so tab titles come out in screen
     * order. Other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns null until the child channel fragment is added and has its view, so tests call it
     * inside waitUntil before using !!.
     */
    private fun channelList(fragment: SeriesStoreFragment): RecyclerView? =
        fragment.childFragmentManager.fragments.filterIsInstance<SeriesStoreChannelFragment>()
            .firstOrNull()?.view?.findViewById(R.id.recyclerView)

    @Test
    fun theHomeTabShowsTheServersChannelsAndSeriesAndATapPlaysOne() {
        val fragment = openHomeTab()
        val root = fragment.requireView()

        val tabs = root.findViewById<View>(R.id.toolbarRootView).findViewById<View>(R.id.viewPagerIndicator)
        waitUntil("the channel tabs") { texts(tabs).isNotEmpty() }
        assertEquals(listOf("Home", "For You", "Ranking", "Drama"), texts(tabs))

        // The default channel lays out its first page: the D1 carousel, H14 and D4 blocks, and the
        // first D10 list
        waitUntil("the Home channel's lists") { texts(root).containsAll(listOf("Picked for you", "New releases", "Return of the Queen")) }
        val list = channelList(fragment)!!
        // Only laid-out children are searched, which is why the class sets a tall screen.
        val newReleases = (0 until list.childCount).map { list.getChildAt(it) }
            .first { texts(it).contains("New releases") }
        val firstCard = newReleases.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        assertTrue(texts(firstCard).contains("Storm Over Harbor City"))
        // the device is online, so the covers are fetched from the server
        waitUntil("the covers") { server.requests.any { it.startsWith("GET img/cover-") } }

        firstCard.performClick()
        // Takes the intent the shadow recorded when the card's click started an activity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component?.className)
        assertEquals(1006322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0))
    }

    @Test
    fun aChannelIsPagedUntilTheServerAnswersItsLastPage() {
        val fragment = openHomeTab()
        // More than one item across the concatenated adapters means the first page has reached the
        // list.
        waitUntil("the first page") { (channelList(fragment)?.adapter?.itemCount ?: 0) > 1 }
        val list = channelList(fragment)!!
        val adapters = (list.adapter as ConcatAdapter).adapters
        val channelAdapter = adapters.filterIsInstance<SeriesStoreChannelAdapter>().first()
        val trailing = adapters.filterIsInstance<TrailingLoadStateAdapter<*>>().first()
        val lastPage = LoadState.NotLoading(endOfPaginationReached = true)

        // Scrolling to the end asks for the next page, until the server answers skipSeries -1
        waitUntil("the last page") {
            // Each poll scrolls to the last position so the footer asks for the next page. The
            // loop ends once the footer reports the end of pagination.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            trailing.loadState == lastPage
        }
        val pagesAsked = server.requests.count { it.endsWith("video/app/series/channelDetail") }
        // Scrolls away and back while idling the main looper, with a real sleep for the network
        // threads. The request count asserted below must stay the same, so nothing is asked for
        // after the last page.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(pagesAsked, server.requests.count { it.endsWith("video/app/series/channelDetail") })

        // Eight lists over two pages; the three D10 lists, split over both pages, make one row
        assertEquals(listOf("D1", "H14", "D4", "D10", "D9", "H4"), channelAdapter.items.map { it.header.style })
        assertEquals(listOf(201L, 202L, 203L), channelAdapter.items[3].typeD10HeaderMap.keys.toList())
    }

    /**
     * Walks from the rank fragment to the child whose channelId argument is listId, then to its
     * list adapter's series ids. Any missing step gives null, so callers keep polling.
     */
    private fun rankSeries(fragment: SeriesStoreFragment, listId: Long): List<Long>? =
        fragment.childFragmentManager.fragments.filterIsInstance<SeriesStoreRankFragment>().firstOrNull()
            ?.childFragmentManager?.fragments?.filterIsInstance<SeriesStoreRankChannelFragment>()
            ?.firstOrNull { it.arguments?.getLong("channelId") == listId }?.view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?.let { (it.adapter as ConcatAdapter).adapters.filterIsInstance<SeriesStoreRankChannelListAdapter>().first() }
            ?.items?.map { it.seriesEntity.seriesId }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun onAPhoneTheRankListsShowAllTheirSeries() {
        val fragment = openHomeTab()
        val pager = fragment.requireView().findViewById<ViewPager2>(R.id.contentViewPager)
        waitUntil("the channel tabs") { (pager.adapter?.itemCount ?: 0) > 0 }
        // Shows the first channel of type 3, where rankSeries expects to find the rank fragment.
        pager.setCurrentItem(server.state.catalogue.channels.indexOfFirst { it.channelType == 3 }, false)

        // "Most watched" and, next to it, "Trending"
        for (rank in server.state.catalogue.rankLists.take(2)) {
            // Equality with the whole catalogue list means every series in the rank list was
            // loaded.
            waitUntil("all of ${rank.title}") { rankSeries(fragment, rank.listId) == rank.series }
        }
    }

    @Test
    fun eachChannelTypeGetsItsPage() {
        val fragment = openHomeTab()
        val tabs = arrayListOf(
            LocalSeriesStoreTabItem(0, true, "Home", 2, 1, false),
            LocalSeriesStoreTabItem(1, false, "Ranking", 3, 3, false),
            LocalSeriesStoreTabItem(2, false, "For You", 1, 2, false),
        )
        // Built directly to check which fragment each position gets. Position 3 lies past the
        // three tabs and still gets an EmptyFragment.
        val pager = SeriesStorePagerAdapter(tabs, 1, null, fragment)
        assertTrue(pager.createFragment(0) is SeriesStoreChannelFragment)
        assertTrue(pager.createFragment(1) is SeriesStoreRankFragment)
        assertTrue(pager.createFragment(2) is EmptyFragment)
        assertTrue(pager.createFragment(3) is EmptyFragment)
    }

    private fun footer(list: RecyclerView) = (list.adapter as ConcatAdapter).adapters.filterIsInstance<TrailingLoadStateAdapter<*>>().first()

    /**
     * Restarts the server on its old port in finally, so later tests can reach it even if block
     * fails.
     */
    private fun whileTheServerIsDown(block: () -> Unit) {
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            server.start(port)
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun aPageThatFailsEndsTheFootersLoadingOnBothKindsOfChannel() {
        val fragment = openHomeTab()
        waitUntil("the first page") { (channelList(fragment)?.adapter?.itemCount ?: 0) > 1 }
        val channelFooter = footer(channelList(fragment)!!)
        whileTheServerIsDown {
            // Asks the footer for the next page directly instead of scrolling.
            channelFooter.invokeLoadMore()
            waitUntil("the failed page") { channelFooter.loadState is LoadState.Error }
        }

        val pager = fragment.requireView().findViewById<ViewPager2>(R.id.contentViewPager)
        pager.setCurrentItem(server.state.catalogue.channels.indexOfFirst { it.channelType == 3 }, false)
        val rankList = server.state.catalogue.rankLists.first()
        waitUntil("the rank list") { rankSeries(fragment, rankList.listId) == rankList.series }
        val rank = fragment.childFragmentManager.fragments.filterIsInstance<SeriesStoreRankFragment>().first()
            .childFragmentManager.fragments.filterIsInstance<SeriesStoreRankChannelFragment>().first { it.arguments?.getLong("channelId") == rankList.listId }
        val rankFooter = footer(rank.requireView().findViewById(R.id.recyclerView))
        whileTheServerIsDown {
            // A failed refresh must leave the rank channel's loaded series in place, as checked
            // after the server is back.
            rank.loadData(false)
            waitUntil("the failed refresh") { rankFooter.loadState is LoadState.Error }
        }
        assertEquals(rankList.series, rankSeries(fragment, rankList.listId))
    }
}
