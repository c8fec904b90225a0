/*
 * Runs the customer-service chat end to end against the class rule's server: a device login, the
 * chat opened with the intent its start helper builds, messages typed and sent, agent replies
 * posted over HTTP and fetched by CDCustomService's poll. Each test checks that three records
 * agree: the server's copy of the account's chat, the messages CDCustomService stores per thread
 * id, and the rows the RecyclerView shows. The customer-service thread id is "0000000001", and
 * polling is stopped after each test so it cannot run into the next.
 */
package com.tormelin.moboshort.ui.customerservice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.ui.customerservice.db.CDCustomService
import com.tormelin.moboshort.ui.customerservice.db.ChatMessageDb
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The customer-service chat from the user centre's entry, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomerServiceActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @After
    fun stopPolling() {
        CDCustomService.stopListenNewMessage()
    }

    /**
     * Every wait here steps the shared waiter's clock 20 ms a turn and reports a timeout only as
     * "the condition".
     */
    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", 20, condition)

    /** The chat as the user centre's contact button opens it from its screen. */
    private fun openChat(): ActivityController<CustomerServiceActivity> {
        // start is given a plain host activity so the intent it builds, with the thread id and the
        // help-centre title, can be taken from the host's shadow to build the chat activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CustomerServiceActivity.start(host, "0000000001", host.getString(R.string.helpcenter))
        return Robolectric.buildActivity(CustomerServiceActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun send(activity: CustomerServiceActivity, text: String) {
        activity.findViewById<EditText>(R.id.inputView).setText(text)
        activity.findViewById<View>(R.id.sendBtn).performClick()
    }

    /** The message rows on screen, bottom (newest) first. */
    private fun rows(activity: CustomerServiceActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows without a contentView are not messages; ordering by y rather than child index gives
        // screen order whatever order the RecyclerView keeps its children in.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.contentView) != null }
            .sortedByDescending { it.y }
    }

    private fun shownTexts(activity: CustomerServiceActivity): List<String> =
        rows(activity).map { it.findViewById<TextView>(R.id.contentView) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * Blocks the test thread to read one thread's stored messages, with 0 as the second argument;
     * the checks below take the result as newest first.
     */
    private fun stored(threadId: String): List<ChatMessageDb> = runBlocking { CDCustomService.getChatMessage(threadId, 0) }

    /** An agent answers through the stand-in's admin route, as a tester does. */
    private fun agentReply(accountId: Long, content: String, type: Int = 1, uid: Long = 1) {
        // The JSON body is a plain string template, so content must hold no quotes or backslashes;
        // any status but 200 fails the test at once.
        val connection = URL(server.baseUrl + "admin/chat/reply").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"accountId":$accountId,"content":"$content","type":$type,"uid":$uid}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    /** What happens when the app comes to the foreground: CDCustomService polls at once. */
    private fun poll() {
        CDCustomService.startListenNewMessage()
    }

    @Test
    fun aSentMessageReachesTheServerAndTheAgentsReplyArrivesWithAPollAndStays() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val controller = openChat()
        val activity = controller.get()

        send(activity, "Where is my episode?")
        waitUntil { account.chat.any { it.content == "Where is my episode?" } }
        assertEquals(1, account.chat.count { it.content == "Where is my episode?" && it.messageType == 1 })

        agentReply(account.id, "It is unlocked now.")
        poll()
        waitUntil { shownTexts(activity).firstOrNull() == "It is unlocked now." }
        assertEquals(listOf("It is unlocked now.", "Where is my episode?"), shownTexts(activity).take(2))
        // the reply is the agent's: the customer-service icon, not the user's avatar
        val replyRow = rows(activity).first()
        assertEquals(View.VISIBLE, replyRow.findViewById<View>(R.id.toUserHeadView).visibility)
        assertEquals(View.GONE, replyRow.findViewById<View>(R.id.formUserHeadView).visibility)
        assertEquals(View.GONE, replyRow.findViewById<View>(R.id.failedBtn).visibility)

        val thread = stored("0000000001")
        assertEquals(listOf("It is unlocked now.", "Where is my episode?"), thread.take(2).map { it.content })
        // The sent user message is stored with sendStateValue 1 and the account as sendUid; a send
        // that failed stores -1, as the retry test shows.
        assertEquals(1, thread[1].sendStateValue)
        assertEquals(account.id, thread[1].sendUid)

        // leaving and reopening the screen shows the same messages from the database
        controller.pause().stop().destroy()
        // The new activity reloads from the database; the distinct and item-count checks make sure
        // reopening neither repeats rows nor leaves stored messages out.
        val reopened = openChat().get()
        waitUntil { shownTexts(reopened).size >= 2 }
        assertEquals(listOf("It is unlocked now.", "Where is my episode?"), shownTexts(reopened).take(2))
        assertEquals(shownTexts(reopened).distinct(), shownTexts(reopened))
        assertEquals(stored("0000000001").size, reopened.chatAdapterValue.itemCount)
    }

    @Test
    fun aPickedPictureIsUploadedThenPostedAndOpensLarge() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = openChat().get()
        // A real 64×48 PNG in the cache dir gives the pick result a file whose bytes can be
        // compared with the upload.
        val picture = File(activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        activity.findViewById<View>(R.id.pickerImageBtn).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil { account.chat.any { it.messageType == 2 } }

        // single() requires exactly one upload, whose bytes must equal the picked file's, and the
        // posted message's bigPicture is the server's URL for that upload key.
        val upload = server.state.uploads.entries.single()
        assertTrue(upload.value.contentEquals(picture.readBytes()))
        val posted = account.chat.single { it.messageType == 2 }
        assertEquals(server.baseUrl + "upload/" + upload.key, posted.bigPicture)
        // The stored message turns to 1 only once upload and post are done, so the wait comes
        // before its picture fields are read; chatTypeNum 2 is the picture type.
        waitUntil { stored("0000000001").first().sendStateValue == 1 }
        val message = stored("0000000001").first()
        assertEquals(2, message.chatTypeNum)
        assertEquals(posted.bigPicture, message.bigPicUrl)

        // The shown row takes the uploaded picture's URL once the list reloads the sent message.
        var large: Intent? = null
        // Each turn clicks the newest row's picture if visible and keeps the last started intent,
        // since a click before the row reloads may open another URL; the wait ends when the opened
        // intent carries the upload's URL.
        waitUntil {
            rows(activity).firstOrNull()?.findViewById<View>(R.id.imageView)?.takeIf { it.visibility == View.VISIBLE }?.performClick()
            large = shadowOf(activity).nextStartedActivity ?: large
            large?.getStringExtra("imageUrl") == posted.bigPicture
        }
        assertEquals(LargeImageActivity::class.java.name, large?.component?.className)
        assertEquals(posted.bigPicture, large?.getStringExtra("imageUrl"))
    }

    @Test
    fun theCustomerServiceTypeGoesToItsThreadAndAnotherTypeToThePeersThread() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = openChat().get()

        // A type 2 reply from peer uid 77 lands in the thread named by account id, underscore, 77,
        // apart from the customer-service reply that follows.
        agentReply(account.id, "A note from a friend", type = 2, uid = 77)
        agentReply(account.id, "Your ticket is closed.")
        // one conversation type per answer: two polls
        poll()
        waitUntil { stored("${account.id}_77").isNotEmpty() }
        poll()
        waitUntil { shownTexts(activity).firstOrNull() == "Your ticket is closed." }

        assertEquals(listOf("A note from a friend"), stored("${account.id}_77").map { it.content })
        assertTrue(stored("0000000001").any { it.content == "Your ticket is closed." })
        assertFalse(stored("0000000001").any { it.content == "A note from a friend" })
        assertFalse(shownTexts(activity).contains("A note from a friend"))
    }

    @Test
    fun aMessageThatFailedToSendIsSentAgainWithRetry() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = openChat().get()
        // The port is kept so the server can restart where the app points; while it is down the
        // send fails.
        val port = server.port

        server.stop()
        send(activity, "Are you there?")
        waitUntil { rows(activity).firstOrNull()?.findViewById<View>(R.id.failedBtn)?.visibility == View.VISIBLE }
        val row = rows(activity).first()
        assertEquals("Are you there?", row.findViewById<TextView>(R.id.contentView).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.failedBtn).visibility)
        assertEquals(-1, stored("0000000001").first { it.content == "Are you there?" }.sendStateValue)

        server.start(port)
        // The retry is clicked on the same row after the restart; the wait needs both the failure
        // button hidden and the message on the server.
        row.findViewById<View>(R.id.failedBtn).performClick()
        waitUntil { rows(activity).first().findViewById<View>(R.id.failedBtn).visibility == View.GONE && account.chat.isNotEmpty() }

        // Retrying resends the stored message rather than adding one: a single copy on the server
        // and in the thread, now with sendStateValue 1.
        assertEquals(1, account.chat.count { it.content == "Are you there?" })
        assertEquals(1, stored("0000000001").count { it.content == "Are you there?" })
        assertEquals(1, stored("0000000001").first { it.content == "Are you there?" }.sendStateValue)
        assertEquals(View.GONE, rows(activity).first().findViewById<View>(R.id.failedBtn).visibility)
    }
}
