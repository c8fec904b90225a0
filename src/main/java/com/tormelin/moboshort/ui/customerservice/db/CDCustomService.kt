/*
 * Keeps a per-account local store of customer-service chat messages and polls the server for new
 * ones on a timer. Every read and write goes through a mutex-guarded DAO getter, which reopens the
 * database whenever the logged-in user id differs from the one it was opened for. Each timer tick
 * launches a network pull. The pull drops its result if the account changed meanwhile; otherwise
 * it stores the converted messages and then notifies listeners on the main thread.
 */
package com.tormelin.moboshort.ui.customerservice.db

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.ChatMessageApiEntity
import com.tormelin.moboshort.repository.MessageRepository
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CDCustomService {
    private var listener : ArrayList<Listener> = ArrayList()
    private var listenTimer: Timer? = null

    private var dao: CustomServiceDao? = null
    private var db: CustomServiceDb? = null
    private var currentUserId: Long = 0L
    /**
     * User id the open database belongs to; 0 means none has been opened, which forces a reopen on
     * the next getDbDao call.
     */
    private var dbUserId: Long = 0L

    /**
     * Serializes getDbDao so concurrent callers never close and recreate the database at the same
     * time.
     */
    private val daoMutex = Mutex()

    // 当前是否在聊天界面
    private var inCustomerView = false

    interface Listener {
        fun onNewMessages(messageList: MutableList<ChatMessageDb>)
    }

    fun addListener(newListener: Listener) {
        listener.add(newListener)
    }

    fun removeListener(existListener: Listener) {
        listener.remove(existListener)
    }

    /**
     * Runs on the IO dispatcher and returns an empty list, not null, when no user is logged in.
     */
    suspend fun getChatMessage(threadId: String, currentMsgSize: Int, pageSize: Int = 30): MutableList<ChatMessageDb> {
        return withContext(Dispatchers.IO) {
            getDbDao()?.queryMessages(threadId, currentMsgSize, pageSize)?.toMutableList() ?: mutableListOf()
        }
    }

    /**
     * Returns the DAO's insert result, or -1 when no user is logged in.
     */
    suspend fun putChatMessage(chatMessageDb: ChatMessageDb): Long {
        return withContext(Dispatchers.IO) {
            getDbDao()?.insertMessage(chatMessageDb) ?: -1
        }
    }

    suspend fun updateChatMessage(chatMessageDb: ChatMessageDb) {
        withContext(Dispatchers.IO) {
            getDbDao()?.updateMessage(chatMessageDb)
        }
    }

    /**
     * Cancels polling and drops every listener, but leaves the database open.
     */
    fun reset() {
        listenTimer?.cancel()
        listenTimer = null
        listener.clear()
    }

    /**
     * Restarts polling at the slower rate, because the chat-screen flag is cleared first.
     */
    fun onAccountChanged() {
        currentUserId = CDAccountManager.userInfo.id
        inCustomerView = false
        realStartListenNewMessage()
    }

    private suspend fun getDbDao() : CustomServiceDao? {
        return daoMutex.withLock {
            val userInfo = CDAccountManager.userInfo
            if (userInfo.id == 0L) {
                return null
            }

            // 账号变化时关闭旧用户的数据库
            if (dbUserId == 0L || dbUserId != userInfo.id) {
                // Also refreshes currentUserId, so a pull started afterwards builds thread ids for
                // the new account.
                dbUserId = userInfo.id
                currentUserId = userInfo.id
                db?.close()
                db = null
                dao = null
            }

            // Also reopens a database whose isOpen reports false; the database is created from the
            // user id as a string.
            if (db == null || !(db?.isOpen ?: true)) {
                db = CustomServiceDb.createDatabase(CDApplication.appContext, userInfo.id.toString())
                dao = db?.getCustomServiceDao()
            }

            if (dao == null) {
                dao = db?.getCustomServiceDao()
            }
            return dao
        }
    }

    // 停止监听新消息
    fun stopListenNewMessage() {
        listenTimer?.cancel()
        listenTimer = null
    }

    fun setInCustomerView(inView: Boolean) {
        inCustomerView = inView
        realStartListenNewMessage()
    }

    // 开始监听新消息
    fun startListenNewMessage() {
        realStartListenNewMessage()
    }

    /**
     * Each call replaces any running timer, so changing views only changes the period; for
     * example, inCustomerView true gives a pull at once and then one every 15000 ms.
     */
    fun realStartListenNewMessage() {
        // 定时拉取新消息，在聊天界面时间隔更短
        val delay = if (inCustomerView) {
            15*1000L
        } else {
            60*1000L
        }
        try {
            listenTimer?.cancel()
            listenTimer = Timer()
            listenTimer?.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        // 检查下是否已经登录
                        if (CDAccountManager.userInfo.id == 0L) {
                            return
                        }

                        // The pull runs as a coroutine so the timer thread is not held by the
                        // network call; a new tick can start while an earlier pull is still
                        // running.
                        KtCoroutineUtil.globalIOCoroutineScope.launch {
                            getChatMessageForNetwork()
                        }
                    } catch (e: Throwable) {

                    }
                }
            }, 0, delay)
        } catch (e: Exception) {

        }
    }

    // 内部函数
    private suspend fun getChatMessageForNetwork() {
        // 要检查一下用户的uid没有变化
        val requestUserId = currentUserId
        // The id captured before the request is compared afterwards, because onAccountChanged can
        // change currentUserId while the request is in flight.
        val result = MessageRepository.getOrCreateInstance().pullMessage()
        if (requestUserId != currentUserId) {
            // 已经账号已经变化，直接放弃回调
            return
        }
        if (!result.isSuccess || result.data == null) {
            // 请求失败或没有数据
            return
        }
        // Any other payload type ends the pull without storing anything.
        val chatMessageApiEntity = result.data as? ChatMessageApiEntity ?: return
        if (chatMessageApiEntity.messageList.isNullOrEmpty()) {
            return
        }

        // 存入数据库
        val messageList = mutableListOf<ChatMessageDb>()
        // Entries without msg are skipped. A batch of type 1 puts every message into one fixed
        // thread id; otherwise the thread id is currentUserId_uid, so user 42 and sender 7 give
        // "42_7".
        chatMessageApiEntity.messageList?.forEach { messageApiEntity ->
            messageApiEntity.msg?.let { chatMessageDetailApiEntity ->
                val threadId = if (chatMessageApiEntity.type == 1) {
                    "0000000001"
                } else {
                    "${currentUserId}_${messageApiEntity.uid}"
                }
                // 转为包装一层
                messageList.add(ChatMessageDb(
                    chatTypeNum = chatMessageDetailApiEntity.messageType,
                    bigPicUrl = chatMessageDetailApiEntity.bigPicture,
                    thumbnail = chatMessageDetailApiEntity.thumbnail,
                    headUrl = messageApiEntity.headerUrl,
                    time = messageApiEntity.ts,
                    content = chatMessageDetailApiEntity.content,
                    sendUid = 1,
                    sendStateValue = 1,
                    threadId = threadId,
                ))
            }
        }
        // When no user is logged in, getDbDao returns null and nothing is stored, but the
        // listeners below are still called.
        getDbDao()?.insertMessages(*messageList.toTypedArray())
        withContext(Dispatchers.Main) {
            listener.forEach { it.onNewMessages(messageList) }
        }
    }
}
