package com.tormelin.moboshort.ui.customerservice

import android.content.ContentResolver
import android.net.Uri
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.repository.MessageRepository
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.ui.customerservice.db.CDCustomService
import com.tormelin.moboshort.ui.customerservice.db.ChatMessageDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chat screen's messages: pages from the user's database (CDCustomService), and the user's
 * own messages, each stored first as sending (sendStateValue 0), shown, then sent with postChat
 * (an image is uploaded before) and stored again as sent (1) or failed (-1).
 */
class CustomerServiceViewModel : BaseViewModel() {

    /** A page of the thread, newest first; empty when there is no older message. */
    val messagesLiveData = MutableUnPeekLiveData<List<ChatMessageDb>>()

    /** A message the user just wrote, already stored. */
    val newMessageLiveData = MutableUnPeekLiveData<ChatMessageDb>()

    /** A stored message whose send state or pictures changed. */
    val messageUpdateLiveData = MutableUnPeekLiveData<ChatMessageDb>()

    fun loadMessages(threadId: String, offset: Int) {
        launchOnIO {
            messagesLiveData.postValue(CDCustomService.getChatMessage(threadId, offset))
        }
    }

    /** The first message written in a screen shows its time. */
    fun sendText(content: String, threadId: String, isFirstMessage: Boolean) {
        launchOnIO {
            val message = addMessage(ChatMessageDb(chatTypeNum = TYPE_TEXT, content = content, threadId = threadId, showChatTime = isFirstMessage))
            send(null, message)
        }
    }

    fun sendImage(contentResolver: ContentResolver, uri: Uri?, threadId: String, isFirstMessage: Boolean) {
        uri ?: return
        launchOnIO {
            val message = addMessage(ChatMessageDb(chatTypeNum = TYPE_IMAGE, localPicUrl = uri.toString(), threadId = threadId, showChatTime = isFirstMessage))
            send(contentResolver, message)
        }
    }

    /** Sends a failed message again; an image whose upload failed is uploaded again. */
    fun resendMessage(contentResolver: ContentResolver, message: ChatMessageDb) {
        launchOnIO {
            send(contentResolver, message.copy(sendStateValue = 0))
        }
    }

    private suspend fun addMessage(message: ChatMessageDb): ChatMessageDb {
        val stored = message.copy(
            headUrl = CDAccountManager.userInfo.avatar,
            time = System.currentTimeMillis(),
            sendStateValue = 0,
            sendUid = CDAccountManager.userInfo.id,
        )
        stored.localMsgId = CDCustomService.putChatMessage(stored)
        withContext(Dispatchers.Main) {
            newMessageLiveData.value = stored.copy()
        }
        return stored
    }

    private suspend fun send(contentResolver: ContentResolver?, message: ChatMessageDb) {
        message.sendStateValue = if (upload(contentResolver, message) && post(message)) 1 else -1
        CDCustomService.updateChatMessage(message)
        withContext(Dispatchers.Main) {
            messageUpdateLiveData.value = message
        }
    }

    /** An image's picture reaches the server once; true when the message has what it needs. */
    private suspend fun upload(contentResolver: ContentResolver?, message: ChatMessageDb): Boolean {
        if (message.chatTypeNum != TYPE_IMAGE || message.bigPicUrl.isNotBlank()) {
            return true
        }
        val bytes = try {
            contentResolver?.openInputStream(Uri.parse(message.localPicUrl))?.use { it.readBytes() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return false
        val picture = UserRepository.getInstance().uploadFile(bytes).takeIf { it.isSuccess }?.data ?: return false
        if (picture.pic.isBlank()) {
            return false
        }
        message.bigPicUrl = picture.pic
        message.thumbnail = picture.thumbnail.ifBlank { picture.pic }
        return true
    }

    private suspend fun post(message: ChatMessageDb): Boolean {
        val response = MessageRepository.getOrCreateInstance()
            .postChat(message.chatTypeNum, message.content, message.thumbnail, message.bigPicUrl)
        return response.isSuccess && response.data == true
    }

    companion object {
        /** ChatMessageDb.chatTypeNum and postChat's messageType. */
        private const val TYPE_TEXT = 1
        private const val TYPE_IMAGE = 2
    }
}
