/*
 * Checks SearchViewModel against the server's catalogue. search() must fill resultLiveData with
 * name matches and subtitle-line matches separately, and loadHints() must post the prefix paired
 * with the series names that contain it. addToHistory and the history kept on the device are
 * checked without the server.
 */
package com.tormelin.moboshort.ui.search

import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.waitUntil
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search page's view-model against the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Test
    fun aKeyFindsTheSeriesByNameAndBySubtitleLine() {
        val viewModel = SearchViewModel()
        viewModel.search("check")
        // Results are posted asynchronously, and the test waits until the value becomes a
        // ViewResult.Success.
        waitUntil("the results") { viewModel.resultLiveData.value is ViewResult.Success }

        val result = viewModel.resultLiveData.value!!.data!!
        // "check" appears in no series name, but two lines of one series contain it, so it is
        // found only by line.
        assertEquals(emptyList<String>(), result.mainData.rows.map { it.seriesName })
        val byLine = result.subtitlesData.rows.single()
        assertEquals("Return of the Queen", byLine.seriesName)
        assertEquals(listOf("Check.", "Checkmate, darling."), byLine.subtitlesList.map { it.subtitles })
        assertEquals(1003322001, byLine.subtitlesList[0].episId)
    }

    @Test
    fun aPrefixSuggestsTheSeriesNamesThatHoldIt() {
        val viewModel = SearchViewModel()
        viewModel.loadHints("the")
        waitUntil("the suggestions") { viewModel.hintLiveData.value != null }
        // The posted value pairs the prefix with the names that contain it, in the order the
        // server returns them.
        assertEquals("the" to arrayListOf("The Heir Next Door", "Return of the Queen", "Ghost in the Kitchen"), viewModel.hintLiveData.value)
    }

    @Test
    fun theHistoryKeepsTheLatestKeyFirstWithoutRepeatsOnTheDevice() {
        // A key already in the history moves to the front and isn't repeated: [a, b, c] with b
        // gives [b, a, c]. Ten keys plus "new" gives "new" then 1 to 9, so the oldest is dropped
        // to keep ten.
        assertEquals(listOf("b", "a", "c"), SearchViewModel.addToHistory(listOf("a", "b", "c"), "b"))
        assertEquals(
            listOf("new") + (1..9).map { "$it" },
            SearchViewModel.addToHistory((1..10).map { "$it" }, "new"),
        )

        val viewModel = SearchViewModel()
        viewModel.loadHistory()
        // "queen" searched twice still appears once. clearHistory then empties the stored list, so
        // a fresh view-model reading the device's store sees only the two later keys, newest
        // first.
        listOf("queen", "ghost", "queen").forEach { viewModel.search(it) }
        viewModel.clearHistory()
        viewModel.search("doctor")
        viewModel.search("ghost")

        val next = SearchViewModel()
        next.loadHistory()
        assertEquals(listOf("ghost", "doctor"), next.historyLiveData.value)
    }
}
