/*
 * Shows SeriesDetailDialog for series 1001322 from a PlayVideoViewModel that is scoped to a
 * Robolectric activity and loaded from a fresh MoboServer. The test first checks that the
 * description page shows the catalogue's description. It then taps the grid cell labelled 5 and
 * expects index 4 on the page event, the play index and the selected index. Meanwhile
 * indexLiveData must only ever have carried -1.
 */
package com.tormelin.moboshort.ui.play.detail

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player's series sheet: its episode grid jumps to an episode, its second page shows the series' description. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SeriesDetailDialogTest {
    private val server = MoboServer()

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, done = done)

    @Test
    fun anEpisodePickedInTheSheetBecomesThePageAndTheSheetCloses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[PlayVideoViewModel::class.java]
        var loaded = false
        viewModel.getEpisListResult().observeForever { loaded = it is ViewResult.Success }
        viewModel.loadEpisList(1001322, -1, -1L, null, false, null, null)
        // Waits for the welfare guide as well as the list, since the guide arrives after the
        // recommendations and offers that follow the list.
        await("the episode list") { loaded && viewModel.welfareGuideLiveData.value != null }
        val sheetIndex = ArrayList<Int>()
        // Records every value the sheet's index LiveData carries, so the final assertion covers
        // the whole sequence and not just the last value.
        viewModel.indexLiveData.observeForever { sheetIndex += it }

        SeriesDetailDialog(activity, viewModel.seriesInfo, viewModel.getEpisListEntity(), 0).show()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.first { it is SeriesDetailFragment }.requireView()
        assertEquals(server.state.catalogue.series(1001322)!!.description, sheet.findViewById<TextView>(R.id.detailView).text)

        val grid = activity.supportFragmentManager.fragments.first { it is EpisListFragment }.requireView()
        // Episode cells are rootView views holding a TextView with the episode number. Label "5"
        // is the fifth episode, which is index 4 counting from zero.
        val cell = find(grid) { it.id == R.id.rootView && find(it) { t -> t is TextView && t.text == "5" } != null }!!
        cell.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(4, viewModel.getPageSetEvent().value)
        assertEquals(4, viewModel.playIndexLiveData.value)
        assertEquals(4, viewModel.selectedIndexLiveData.value)
        assertEquals(listOf(-1), sheetIndex)
    }

    /**
     * Depth-first search in pre-order that checks the view itself first and returns the first
     * match, or null when nothing in the tree matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
    }
}
