package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.ChatMessageApiEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 消息相关接口
 */
interface MessageApiService {

    /**
     * 发送聊天
     */
    @POST("message/app/customer/postChat")
    suspend fun postChat(@Body requestBody: RequestBody): VideoHttpResponse<Boolean>


    /**
     * 拉取消息
     */
    @POST("message/app/customer/receiveChat")
    suspend fun receiveChat(): VideoHttpResponse<ChatMessageApiEntity>
}
