/*
 * Checks SearchActivity against the catalogue held by BackendStandIn's server. It types a key,
 * taps search and polls the result list's visible texts until the expected series or subtitle line
 * appears. It then taps that row to check the PlayVideoActivity intent it starts. The last test
 * checks two cases: an empty box with no hint sends no search request, and a box opened with a
 * "hint" extra searches that hint.
 */
package com.tormelin.moboshort.ui.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The search page against the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up
     * SearchActivity.
     */
    private val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()

    private fun waitUntil(what: String, condition: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, 20, condition)

    /**
     * Collects the text of every visible TextView in the subtree, depth first. A view that isn't
     * VISIBLE contributes nothing, and neither do its children, so hidden rows or sections never
     * match.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only the list's attached children, i.e. the rows laid out now, not every adapter item.
     */
    private fun rows(id: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Only fills the search box. The search starts when searchBtn is clicked.
     */
    private fun type(text: String) {
        activity.findViewById<EditText>(R.id.searchEditText).setText(text)
    }

    @Test
    fun aTypedKeyListsTheMatchingSeriesAndATapPlaysOne() {
        type("queen")
        activity.findViewById<View>(R.id.searchBtn).performClick()

        // Rows are matched by text, not position, since headers or other sections may come first.
        waitUntil("the results") { rows(R.id.resultRecyclerView).any { texts(it).contains("Return of the Queen") } }
        val row = rows(R.id.resultRecyclerView).first { texts(it).contains("Return of the Queen") }
        row.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, started.component?.className)
        assertEquals(1003322L, started.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0))
    }

    @Test
    fun aLineFoundInTheSubtitlesPlaysFromItsEpisode() {
        type("checkmate")
        activity.findViewById<View>(R.id.searchBtn).performClick()

        waitUntil("the line") { rows(R.id.resultRecyclerView).any { texts(it).contains("EP.1: Checkmate, darling.") } }
        val shown = rows(R.id.resultRecyclerView).flatMap { texts(it) }
        // Empty texts are dropped and the first five visible texts are taken in order. First comes
        // the section header "Found in the lines", then the series name, then "Revenge" and
        // "Drama", then the matched line prefixed with its episode number.
        assertEquals(listOf("Found in the lines", "Return of the Queen", "Revenge", "Drama", "EP.1: Checkmate, darling."), shown.filter { it.isNotEmpty() }.take(5))
        rows(R.id.resultRecyclerView).first { texts(it).contains("Return of the Queen") }.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // A row found by a subtitle line adds "startPlayEpisId", so playback starts at that line's
        // episode.
        assertEquals(1003322001L, started.getLongExtra("startPlayEpisId", 0))
    }

    @Test
    fun anEmptySearchSearchesTheHintTheSearchBarShowed() {
        // Counts the requests that have reached the search endpoint so far.
        val pageByEs = { server.requests.count { it.endsWith("video/app/search/pageByEs") } }
        val asked = pageByEs()
        activity.findViewById<View>(R.id.searchBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With an empty box and no hint, tapping search must send no request.
        assertEquals(asked, pageByEs())

        // The "hint" extra is what the search bar showed. With it, an empty search searches the
        // hint and writes it into the box.
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("hint", "ghost")
        val hinted = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        hinted.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil("the hint's results") {
            val list = hinted.findViewById<RecyclerView>(R.id.resultRecyclerView)
            (0 until list.childCount).any { texts(list.getChildAt(it)).contains("Ghost in the Kitchen") }
        }
        assertEquals("ghost", hinted.findViewById<EditText>(R.id.searchEditText).text.toString())
    }
}
