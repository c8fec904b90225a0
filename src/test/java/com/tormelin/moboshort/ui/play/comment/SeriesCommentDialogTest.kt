/*
 * Drives SeriesCommentDialog inside a Robolectric FragmentActivity against a fresh MoboServer per
 * test, seeding comments straight into the server state with CommentApi.post and reading results
 * back from the dialog's views and adapter. In these tests, comments posted as device-1 stand for
 * the logged-in device's own comments, and those posted as device-2 stand for another user's.
 * setUp must start the server, point the app at it and log the device account in before building
 * the activity, so the dialog's requests reach this server as that account. open shows the dialog
 * and waits for a filled list. send, row and items then drive or read the dialog, while the
 * listener records every count change in diffs.
 */
package com.tormelin.moboshort.ui.play.comment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.repository.UserRepository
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

/** The player's comment dialog on an episode, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SeriesCommentDialogTest {
    private val server = MoboServer()
    private val seriesId = 1001322L
    /**
     * A getter rather than a stored value, so each read looks up the first episode of series
     * 1001322 in the running server's catalogue.
     */
    private val episode get() = server.state.catalogue.series(seriesId)!!.episodeList[0]
    /**
     * Every diff passed to onCommentCountChanged, in call order. JUnit makes a new instance per
     * test method, so each test starts with an empty list.
     */
    private val diffs = ArrayList<Long>()
    private lateinit var activity: FragmentActivity
    private lateinit var dialog: SeriesCommentDialog

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        runBlocking { CDAccountManager.loginDeviceAccount() }
        // The activity is built only after login, so the dialog it hosts talks to the server as
        // the device account.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, done = done)

    /** Opens the dialog as the player's comment button does (PlayFragment.showCommentDialog). */
    private fun open(target: CommentDataEntity? = null, rows: Int) {
        // With target null, the dialog lists comments in the server's order. A non-null target is
        // a comment to be shown first, as aTargetCommentFromMyCommentsIsListedFirstOnce checks.
        dialog = SeriesCommentDialog.newInstance(seriesId, episode.episId, target).apply {
            setListener(object : SeriesCommentDialog.OnDialogListener {
                override fun onFullScreenChanged(isFullScreen: Boolean) {}
                override fun onCommentCountChanged(diff: Long) {
                    diffs += diff
                }

                override fun onVisibilityChanged(isShow: Boolean) {}
            })
        }
        dialog.show(activity.supportFragmentManager, "SeriesCommentDialog")
        // Waits for three things together: a queryList request seen by the server, exactly rows
        // comments in the adapter, and a non-empty count label. Waiting for the request alone
        // could still find an empty adapter or label.
        await("the comment list") { server.requests.any { it.endsWith("comment/queryList") } && items().size == rows && text(R.id.commentCountView).isNotEmpty() }
    }

    private fun list(): RecyclerView = dialog.requireView().findViewById(R.id.commentRecyclerView)

    /**
     * The RecyclerView's ConcatAdapter holds the comment adapter next to load-state adapters, so
     * this picks the first SeriesCommentAdapter. It yields an empty list while no such adapter is
     * attached.
     */
    private fun items(): List<CommentDataEntity> =
        (list().adapter as? ConcatAdapter)?.adapters?.filterIsInstance<SeriesCommentAdapter>()?.firstOrNull()?.items.orEmpty()

    private fun text(id: Int): String = dialog.requireView().findViewById<TextView>(id).text.toString()

    /** The bound row of the comment at [position]. */
    private fun row(position: Int): View {
        // Measures and lays out the list at 1080 by 1920 so that view holders get bound. Without a
        // layout pass, findViewHolderForAdapterPosition finds no holder and the !! throws.
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list().layout(0, 0, 1080, 1920)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Types [content] into the input dialog that the dialog opened and sends it. */
    private fun send(content: String) {
        // Runs pending main-thread work so that the input dialog's fragment transaction is
        // committed before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val input = activity.supportFragmentManager.findFragmentByTag("SeriesCommentInputDialog") as SeriesCommentInputDialog
        input.requireView().findViewById<EditText>(R.id.commentInputView).setText(content)
        input.requireView().findViewById<View>(R.id.commentOrReplySubmitView).performClick()
        // The input dialog leaving the fragment manager is taken as the sign that the submit was
        // handled.
        await("the input closing") { activity.supportFragmentManager.findFragmentByTag("SeriesCommentInputDialog") == null }
    }

    /**
     * Asks the server through the repository; the deletion test reads a failed result as the
     * comment being gone.
     */
    private fun exists(commentId: Long): Boolean =
        runBlocking { UserRepository.getInstance().commentOrSeriesExist(seriesId, episode.episId, commentId, null) }.isSuccess

    @Test
    fun aSentCommentIsListedFirstWithTheCountUp() {
        // A comment from another account, so the dialog starts with one row and the singular label
        // "1 comment".
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Great twist")
        open(rows = 1)
        assertEquals("1 comment", text(R.id.commentCountView))

        dialog.requireView().findViewById<View>(R.id.commentPreInputView).performClick()
        send("Loved this episode")

        await("the new comment") { items().size == 2 }
        assertEquals("Loved this episode", items()[0].content)
        assertTrue(items()[0].me)
        await("the count") { text(R.id.commentCountView) == "2 comments" }
        // Exactly one count change of +1 is reported for the one sent comment.
        assertEquals(listOf(1L), diffs)
    }

    @Test
    fun aReplyGoesUnderItsCommentAndALikeCountsOnce() {
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Great twist")
        open(rows = 1)

        // The reply target is the row's comment. The count label then reaches "2 comments", so
        // replies are counted with comments.
        row(0).findViewById<View>(R.id.replyView).performClick()
        send("Agreed")
        await("the reply") { items()[0].replyList.size == 1 }
        assertEquals("Agreed", items()[0].replyList[0].content)
        assertEquals(1L, items()[0].replyCount)
        await("the count") { text(R.id.commentCountView) == "2 comments" }

        // The like icon toggles: the first tap sets like with a count of 1, and the second clears
        // it back to 0.
        row(0).findViewById<View>(R.id.likeCountImageView).performClick()
        await("the like") { items()[0].like }
        assertEquals(1L, items()[0].likeCount)
        row(0).findViewById<View>(R.id.likeCountImageView).performClick()
        await("the like taken back") { !items()[0].like }
        assertEquals(0L, items()[0].likeCount)
    }

    @Test
    fun theOwnCommentIsDeletedAfterConfirmingAndAnothersIsReportedAtOnce() {
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Great twist")
        // Posted after the other account's comment, and expected at row 0, so newer comments come
        // first.
        val own = CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine")
        open(rows = 2)
        assertEquals(own.id, items()[0].id)

        // own: a confirmation first, then it is gone from the list and from the server
        row(0).findViewById<View>(R.id.disLikeOrDeleteView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = activity.supportFragmentManager.findFragmentByTag("SeriesCommentDeleteConfirmDialog") as SeriesCommentDeleteConfirmDialog
        confirm.requireView().findViewById<View>(R.id.confirmView).performClick()
        await("the deletion") { items().size == 1 }
        assertFalse(exists(own.id))
        assertEquals(listOf(-1L), diffs)

        // another's: no confirmation; reported, it leaves this user's list
        row(0).findViewById<View>(R.id.disLikeOrDeleteView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No confirmation dialog appears for another user's comment; the tap reports it straight
        // away.
        assertNull(activity.supportFragmentManager.findFragmentByTag("SeriesCommentDeleteConfirmDialog"))
        await("the report") { items().isEmpty() }
        assertTrue(server.requests.any { it.endsWith("comment/report") })
        // At zero the dialog renders the label as "0 comment".
        await("the count") { text(R.id.commentCountView) == "0 comment" }
    }

    @Test
    fun aTargetCommentFromMyCommentsIsListedFirstOnce() {
        val own = CommentApi.post(server.state, server.state.deviceAccount("device-1"), episode, "Mine")
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Newer")
        // Without the target, "Newer" would lead. The target puts the own comment first, and the
        // ids own.id and own.id + 1 show it is listed once, not duplicated when the server's page
        // also contains it.
        open(CommentDataEntity(id = own.id, content = "Mine", me = true, seriesId = seriesId, episId = episode.episId), rows = 2)
        assertEquals(listOf(own.id, own.id + 1), items().map { it.id })
    }

    @Test
    fun aCommentTappedAfterAReplyDraftToAReplyGetsTheReply() {
        val first = CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "First")
        // A reply under "First", sent through the repository as the logged-in device.
        runBlocking { UserRepository.getInstance().replyComment(seriesId, episode.episId, "A reply", first.id, null) }
        CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Second")
        open(rows = 2)

        // a reply to the reply under "First", closed with a draft kept
        row(1).findViewById<RecyclerView>(R.id.commentReplyRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = activity.supportFragmentManager.findFragmentByTag("SeriesCommentInputDialog") as SeriesCommentInputDialog
        input.requireView().findViewById<EditText>(R.id.commentInputView).setText("Draft")
        input.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // Tapping the "Second" row must aim the next input at that comment, not at the reply whose
        // draft was kept.
        row(0).performClick()
        send("To the second")
        await("the reply under the second") { items()[0].replyList.any { it.content == "To the second" } }
    }

    @Test
    fun aNextPageThatFailsEndsTheFootersLoading() {
        // Eleven comments against a first page of 10 rows, so one more page remains for the footer
        // to load.
        repeat(11) { CommentApi.post(server.state, server.state.deviceAccount("device-2"), episode, "Comment $it") }
        open(rows = 10)
        val footer = (list().adapter as ConcatAdapter).adapters.filterIsInstance<TrailingLoadStateAdapter<*>>().first()

        // With the server stopped, the next-page request fails, and the footer must end in Error
        // rather than stay in Loading.
        server.stop()
        footer.invokeLoadMore()
        await("the failed page") { footer.loadState !is LoadState.Loading }
        assertTrue(footer.loadState is LoadState.Error)
    }
}
