/*
 * Checks that BonusRecordActivity lists the account's bonus records as the server keeps them,
 * newest first. A new device account spends bonus on one paid episode directly on the server. The
 * screen must then show two rows: the spend on top, then the earlier +30.
 */
package com.tormelin.moboshort.ui.purchaserecord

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

/** The account's bonus records, as the server keeps them, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class BonusRecordActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    @Test
    fun theListShowsWhatTheBonusGotAndSpentNewestFirst() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        // The new account's bonus pays the episode
        val episode = server.state.catalogue.series.first().episodeList.first { !it.isFree }
        // The wallet is changed on the server directly, holding server.state's monitor while it
        // does so.
        synchronized(server.state) { server.state.pay.unlockWithWallet(account, episode) }

        val activity = Robolectric.buildActivity(BonusRecordActivity::class.java).setup().get()
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A holder at position 1 means both rows are laid out.
        waitUntil { recyclerView.findViewHolderForAdapterPosition(1) != null }

        val rows = (0..1).map { recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
        // The server keeps bonusRecords oldest first, so the screen's order is the reverse of that
        // list.
        assertEquals(account.bonusRecords.map { it.title }.reversed(), rows.map { it.findViewById<TextView>(R.id.titleView).text.toString() })
        // Newest first: the episode's price spent, then the +30 the account already had.
        assertEquals(listOf("-${episode.price}", "+30"), rows.map { it.findViewById<TextView>(R.id.valueView).text.toString() })
    }
}
