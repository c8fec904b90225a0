package com.tormelin.moboshort.ui.unlockrecord

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The unlock records of the account, as the server keeps them, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class UnlockRecordActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    @Test
    fun theListShowsTheServersRecordsNewestFirstAndLoadsTheNextPageAtItsEnd() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        // Enough coins that none of the twelve wallet unlocks can fail for want of balance.
        account.coins = 10_000
        // 12 paid episodes: one page of 10 and a second of 2
        val episodes = server.state.catalogue.series.flatMap { series -> series.episodeList.filter { !it.isFree } }.take(12)
        // The unlocks run while holding the lock of server.state, so no other thread that
        // synchronizes on that object sees the account half changed.
        synchronized(server.state) { episodes.forEach { server.state.pay.unlockWithWallet(account, it) } }

        val activity = Robolectric.buildActivity(UnlockRecordActivity::class.java).setup().get()
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter!!
        // Rows arrive only after the server answers, so the test polls until the first page of ten
        // is in.
        waitUntil { adapter.itemCount >= 10 }
        val first = recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        // The newest record comes first, and episodes.last() is the last one unlocked.
        assertEquals(episodes.last().series.name, first.findViewById<TextView>(R.id.seriesNameView).text.toString())
        assertEquals("EP.${episodes.last().num}", first.findViewById<TextView>(R.id.episView).text.toString())

        // Showing the last row is what makes the list ask for the next page.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
        waitUntil { adapter.itemCount >= 13 }
        // 12 records and the footer that says there are no more
        assertEquals(13, adapter.itemCount)
    }
}
