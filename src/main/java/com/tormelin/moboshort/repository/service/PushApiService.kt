/*
 * Declares the suspend Retrofit calls that report push-related events: the device token, app
 * notifications, push wake-ups and badge clearing. Each posts a caller-built RequestBody and
 * declares Any as its data type, so only the VideoHttpResponse wrapper is typed.
 */
package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface PushApiService {

    /**
     * 上报deviceToken
     */
    @POST("account/app/device/uploadDeviceToken")
    suspend fun uploadDeviceToken(@Body requestBody: RequestBody): VideoHttpResponse<Any>


    /**
     * app通知
     */
    @POST("account/app/account/appNotify")
    suspend fun appNotify(@Body requestBody: RequestBody): VideoHttpResponse<Any>


    /**
     * 推送awakeByPush
     */
    @POST("account/message/app/push/awakeByPush")
    suspend fun awakeByPush(@Body requestBody: RequestBody): VideoHttpResponse<Any>

    /**
     * 清除badge徽标
     */
    @POST("message/app/badge/clear")
    suspend fun clearBadge(@Body requestBody: RequestBody): VideoHttpResponse<Any>



}
