/*
 * Checks PlaylistActivity with two series that the device account follows. The test opens the
 * screen with the intent that PlaylistActivity.start fires from a host activity. It waits for both
 * rows, taps the first to check that PlayVideoActivity starts with that series id, then deletes
 * the first row in edit mode. After the delete, the follow set on the server must hold only the
 * other series.
 */
package com.tormelin.moboshort.ui.playlist

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The playlist screen as its own start opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /** The shared wait, after a first turn of the looper: the views get their layout frames before the first check. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // One 20 ms turn of the main looper first lets layout and posted work run before the
        // condition is checked for the first time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        com.tormelin.moboshort.waitUntil(what, 20, condition)
    }

    @Test
    fun followedSeriesAreListedPlayedAndDeleted() {
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        // BackendStandIn keeps its account state for the whole class, so the follows are cleared
        // to make the saved two the only rows.
        account.followedSeries.clear()
        runBlocking {
            UserRepository.getInstance().saveFollowSeries(1002322)
            UserRepository.getInstance().saveFollowSeries(1004322)
        }
        // start needs a host to launch from. The intent it fired is taken from the host's shadow
        // and used to build the real screen, so the screen gets exactly the extras that start puts
        // in.
        val host = Robolectric.buildActivity(BaseBizActivity::class.java).setup().get()
        PlaylistActivity.start(host)
        val controller = Robolectric.buildActivity(PlaylistActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.watchHistoryRecycleView)
        // The list's adapter is a ConcatAdapter, and the rows live in its first child adapter.
        // Other child adapters, such as a footer, come after it.
        val adapter = (list.adapter as ConcatAdapter).adapters[0] as PlaylistAdapter
        // Both checks are needed: the items arriving isn't enough, because the first row must also
        // be laid out before it can be read or clicked.
        waitUntil("both series are listed") { adapter.items.size == 2 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(setOf(1002322L, 1004322L), adapter.items.map { it.seriesId }.toSet())
        // The first row is taken in the adapter's order and not assumed, since the checks above
        // use sets and don't fix an order.
        val first = adapter.items[0]
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(first.seriesName, row.findViewById<TextView>(R.id.seriesNameView).text.toString())

        row.performClick()
        // The row click must start PlayVideoActivity, carrying the row's series id under
        // KEY_SERIES_ID.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play.component?.className)
        assertEquals(first.seriesId, play.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0))

        // Edit, select the first row, and the edit button (now the delete) removes it.
        activity.findViewById<View>(R.id.editBtn).performClick()
        // Edit mode is switched on asynchronously, so the test waits until the first row's select
        // box is shown before tapping it.
        waitUntil("the rows show their select boxes") { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.selectBtn)?.isShown == true }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.findViewById<View>(R.id.editBtn).performClick()
        waitUntil("the series is removed") { adapter.items.size == 1 }
        // The one row left must match the server's follow set exactly, which proves the delete
        // reached the server and not only the list.
        assertEquals(setOf(adapter.items[0].seriesId), account.followedSeries)
        assertTrue(first.seriesId !in account.followedSeries)
        // Ends the activity's lifecycle within the test.
        controller.pause().stop().destroy()
    }
}
