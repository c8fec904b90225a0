package com.tormelin.moboshort.ui.usercenter

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.gongwen.marqueen.MarqueeView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import kotlinx.coroutines.runBlocking
import moboserver.core.WatchRecord
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The user centre tab, hosted as MainActivity hosts it, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class UserCenterFragmentTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    /**
     * commitNow adds the fragment synchronously, and setMaxLifecycle lets it go as far as RESUMED,
     * so requireView works on the returned fragment.
     */
    private fun showTab(): UserCenterFragment {
        val activity = Robolectric.buildActivity(BaseBizActivity::class.java).setup().get()
        val fragment = UserCenterFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, "UserCenterFragment")
            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            .commitNow()
        return fragment
    }

    @Test
    fun theTabShowsTheServersUserAndBalances() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val episode = server.state.catalogue.series.first().episodeList[1]
        // All server-side changes are made under the lock of server.state, before the tab opens,
        // so the tab's first load can read them.
        synchronized(server.state) {
            account.nickName = "Night Owl"
            account.coins = 120
            // now() is counted in seconds here: 86_400 puts the VIP expiry one day ahead, while
            // the watch record below gets now() * 1000 as milliseconds.
            account.vipExpireTs = server.state.now() + 86_400
            // The record is for the series' second episode (index 1), so the history strip must
            // show that episode's number, not the first.
            account.episHistory[episode.episId] = WatchRecord(episode.series.seriesId, episode.episId, episode.num, true, false, 12, server.state.now() * 1000)
        }

        val view = showTab().requireView()
        // Both values come from the server, so the test waits for them before reading any field.
        waitUntil { view.findViewById<TextView>(R.id.coinValueView).text == "120" && view.findViewById<TextView>(R.id.nicknameView).text == "Night Owl" }

        assertEquals("Night Owl", view.findViewById<TextView>(R.id.nicknameView).text.toString())
        assertEquals("ID: ${account.id}", view.findViewById<TextView>(R.id.accountView).text.toString())
        assertEquals("120", view.findViewById<TextView>(R.id.coinValueView).text.toString())
        assertEquals("30", view.findViewById<TextView>(R.id.bonusValueView).text.toString())
        // the VIP's expiry in the card line
        val marquee = view.findViewById<MarqueeView<TextView, *>>(R.id.marqueeView)
        assertEquals(View.VISIBLE, marquee.visibility)
        // A single marquee line, the one for the VIP expiry set above.
        assertEquals(1, marquee.childCount)
        // the watched series in the history strip
        val history = view.findViewById<RecyclerView>(R.id.watchHistoryRecyclerView)
        // The history strip binds its rows later than the header, so the test waits for row 0
        // separately.
        waitUntil { history.findViewHolderForAdapterPosition(0) != null }
        val item = history.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(episode.series.name, item.findViewById<TextView>(R.id.seriesNameView).text.toString())
        assertEquals("EP.${episode.num}", item.findViewById<TextView>(R.id.episProgressView).text.toString())
    }

    @Test
    fun theLoginButtonIsHiddenForAUserWithAPassword() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val view = showTab().requireView()
        // A freshly logged-in device account has no password, so the tab offers login.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.loginBtn).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.userInfoMoreBtn).visibility)

        // Only the server's copy changes; refreshUserInfo must fetch it for the tab to notice.
        synchronized(server.state) { server.state.account(CDAccountManager.userInfo.id)!!.hasPwd = true }
        runBlocking { CDAccountManager.refreshUserInfo() }
        // The same view is checked again, so the tab has to react to the refreshed user info while
        // it stays on screen.
        waitUntil { view.findViewById<View>(R.id.loginBtn).visibility == View.GONE }

        assertEquals(View.GONE, view.findViewById<View>(R.id.loginBtn).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.userInfoMoreBtn).visibility)
    }
}
