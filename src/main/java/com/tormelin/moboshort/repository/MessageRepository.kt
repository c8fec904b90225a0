/*
 * Keeps one shared MessageRepository that pulls chat messages and posts a user's chat message,
 * with each request going through VideoHttpRequest.httpExecuteWithRetry. The service proxy is
 * built lazily on first use. postChat nests the message fields under "msg" and adds the account
 * and nickname from CDAccountManager.userInfo at call time.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.ChatMessageApiEntity
import com.tormelin.moboshort.repository.service.MessageApiService
import kotlin.LazyThreadSafetyMode

class MessageRepository {

    companion object {
        /**
         * Volatile makes an instance assigned by one thread visible to the unlocked first check in
         * other threads.
         */
        @Volatile
        private var INSTANCE: MessageRepository? = null

        fun getOrCreateInstance(): MessageRepository {
            // Double-checked locking: the fast path skips the lock, and the second check inside
            // synchronized stops two racing threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MessageRepository().apply {
                    INSTANCE = this
                }
            }
        }

        private fun createApiService(): MessageApiService {
            return VideoHttpRequest.getApiService(MessageApiService::class.java)
        }
    }

    private val apiServiceLazy : Lazy<MessageApiService> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createApiService()
    }

    /**
     * Each read goes through the lazy, so the first access builds the service and later reads
     * reuse it.
     */
    private val apiService get() = apiServiceLazy.value

    /**
     * 拉消息
     */
    suspend fun pullMessage(): VideoHttpResponse<ChatMessageApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.receiveChat()
        }
    }

    /**
     * 上报消息
     */
    suspend fun postChat(messageType: Int, content: String, picture: String, bigPicture: String): VideoHttpResponse<Boolean> {
        val bizParamMap = HashMap<String, Any>()
        // The body holds a nested "msg" object with the four message fields, and "account" and
        // "nickName" sit beside it at the top level.
        bizParamMap["msg"] = hashMapOf(
            "messageType" to messageType,
            "content" to content,
            "picture" to picture,
            "bigPicture" to bigPicture
        )
        // User info is read on every call, so the post uses whichever account is current at that
        // moment.
        val userInfo = CDAccountManager.userInfo
        bizParamMap["account"] = userInfo.account
        bizParamMap["nickName"] = userInfo.nickname
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.postChat(VideoHttpRequest.createRequestBody(bizParamMap))
        }
    }

}
