/*
 * Tests the My Comments screen against a MoboServer that each test starts and stops itself. Setup
 * points the app at the server, loads and logs in the device account, and clears the comment
 * pending for the player. Comments are posted straight into the server's state through CommentApi.
 * Helpers find MyCommentListAdapter inside the list's ConcatAdapter and force a layout so rows
 * have holders. The tests cover which rows and totals are shown, what a tap does for a live or a
 * deleted comment, deleting a reply through the confirm dialog, and a failing next page.
 */
package com.tormelin.moboshort.ui.mycommentlist

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.CommentSummaryDataEntity
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.play.comment.SeriesCommentDeleteConfirmDialog
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import moboserver.api.CommentApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * My comments against the server stand-in: the account's comments and replies with their totals, a
 * tap that opens the player at the comment, and deleting with confirmation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MyCommentListActivityTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets an empty server of its
     * own.
     */
    private val server = MoboServer()
    private val seriesId = 1001322L
    /**
     * A getter, so each use reads the second episode of series 1001322 from the server state as it
     * is now.
     */
    private val episode get() = server.state.catalogue.series(seriesId)!!.episodeList[1]

    @Before
    fun setUp() {
        // The server must be running before the app is pointed at it, and the account state must
        // be loaded before the device login.
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        runBlocking { CDAccountManager.loginDeviceAccount() }
        // pendingComment is app-wide; clearing it stops a value left by an earlier test from
        // satisfying the player wait below.
        AppBizDataManager.pendingComment = null
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, done = done)

    private fun list(activity: MyCommentListActivity): RecyclerView = activity.findViewById(R.id.commentRecycleView)

    /**
     * Returns an empty list while the adapter is missing or is not a ConcatAdapter, so await can
     * poll before the first page arrives.
     */
    private fun items(activity: MyCommentListActivity): List<CommentSummaryDataEntity> =
        (list(activity).adapter as? ConcatAdapter)?.adapters?.filterIsInstance<MyCommentListAdapter>()?.firstOrNull()?.items.orEmpty()

    private fun row(activity: MyCommentListActivity, position: Int): View {
        // The list is not laid out in this test environment until it is measured and laid out
        // here; without this, findViewHolderForAdapterPosition returns null and the !! throws.
        list(activity).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list(activity).layout(0, 0, 1080, 1920)
        return list(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun open(rows: Int): MyCommentListActivity {
        val activity = Robolectric.buildActivity(MyCommentListActivity::class.java).setup().get()
        // Waits for an exact row count, so a caller expecting 1 also fails if extra rows show up.
        await("the list") { items(activity).size == rows }
        return activity
    }

    @Test
    fun aTapOpensThePlayerAtTheCommentsEpisodeWithTheCommentPending() {
        // Only the comment made by device-1's account is listed, which shows that account is the
        // app's logged-in user here.
        val own = CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine")
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Not mine")
        val activity = open(rows = 1)
        assertEquals("Mine", items(activity)[0].content)
        assertEquals("1", activity.findViewById<TextView>(R.id.commentsAllCountView).text.toString())

        row(activity, 0).performClick()
        // pendingComment is set before the player starts, so once it is non-null the started
        // intent can be read.
        await("the player") { AppBizDataManager.pendingComment != null }
        assertEquals(own.id, AppBizDataManager.pendingComment!!.id)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, intent.component!!.className)
        assertEquals(seriesId, intent.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
        assertEquals(episode.episId, intent.getLongExtra("startPlayEpisId", -1L))
    }

    @Test
    fun aCommentDeletedMeanwhileDoesNotOpenThePlayer() {
        val own = CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine")
        val activity = open(rows = 1)
        // The comment is deleted after the list has loaded, so the row is still shown when it is
        // tapped.
        runBlocking { UserRepository.getInstance().deleteCommentOrReply(own.id) }

        row(activity, 0).performClick()
        // The tap first asks the server whether the comment still exists; idling the looper
        // afterwards lets the answer be handled before the checks.
        await("the check") { server.requests.any { it.endsWith("comment/exist") } }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(AppBizDataManager.pendingComment)
    }

    @Test
    fun aReplyIsListedAndDeletedAfterConfirming() {
        val other = CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Not mine")
        val own = CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine")
        val activity = open(rows = 1)
        // the reply is made as the player makes it, then the list is pulled again
        runBlocking { UserRepository.getInstance().replyComment(seriesId, episode.episId, "A reply", other.id, null) }
        // The list does not see server changes on its own; startRefresh fetches it again.
        activity.startRefresh(activity)
        await("the reply listed") { items(activity).size == 2 }
        // The reply is the first row, of type 2, with its own text in replyList.
        assertEquals(2, items(activity)[0].type)
        assertEquals("A reply", items(activity)[0].replyList[0].content)
        assertEquals("2", activity.findViewById<TextView>(R.id.commentsAllCountView).text.toString())

        // The delete icon opens a confirm dialog; idling the looper lets the fragment manager add
        // it before it is looked up by tag.
        row(activity, 0).findViewById<View>(R.id.commentDeleteImageView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = activity.supportFragmentManager.findFragmentByTag("SeriesCommentDeleteConfirmDialog") as SeriesCommentDeleteConfirmDialog
        confirm.requireView().findViewById<View>(R.id.confirmView).performClick()
        await("the deletion") { items(activity).size == 1 }
        assertEquals(own.id, items(activity)[0].id)
        assertEquals("1", activity.findViewById<TextView>(R.id.commentsAllCountView).text.toString())
        // The reply was the next item the server created after own, so its id is taken as own.id +
        // 1; after deletion the exist check for it must fail.
        val replyId = own.id + 1
        assertFalse(runBlocking { UserRepository.getInstance().commentOrSeriesExist(seriesId, episode.episId, other.id, replyId) }.isSuccess)
    }

    @Test
    fun aNextPageThatFailsEndsTheFootersLoading() {
        // Eleven comments against first pages of ten leave exactly one more to load.
        repeat(11) { CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine $it") }
        val activity = open(rows = 10)
        val footer = (list(activity).adapter as ConcatAdapter).adapters.filterIsInstance<TrailingLoadStateAdapter<*>>().first()

        // With the server stopped, the next page's request fails instead of loading.
        server.stop()
        footer.invokeLoadMore()
        // Polls until the footer leaves Loading, then requires Error, not Complete or NotLoading.
        await("the failed page") { footer.loadState !is LoadState.Loading }
        assertTrue(footer.loadState is LoadState.Error)
    }
}
