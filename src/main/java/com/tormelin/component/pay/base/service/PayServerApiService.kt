package com.tormelin.component.pay.base.service

import com.tormelin.component.http.HttpRequest
import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The pay server (CDComponentPayConfigs.serverHost): it creates the orders and checks the store's
 * purchases. It answers in the components' envelope, CDHttpRespData; StatusCode 10000 is success.
 * The user's session (sid) goes in the authorization header.
 */
internal interface PayServerApiService {

    @POST("mpay/order/create")
    suspend fun createOrder(
        @Header("authorization") sid: String,
        @Body requestBody: RequestBody
    ): CDHttpRespData<PayCreateOrderResult>

    /**
     * The answer holds orderId, thirdOrderId (the store's order id) and payInfo, the paid order's
     * details that the app hands on to its own server.
     */
    @POST("mpay/order/report")
    suspend fun reportPurchase(
        @Header("authorization") sid: String,
        @Body requestBody: RequestBody
    ): CDHttpRespData<Map<String, String>>

    companion object {
        const val STATUS_SUCCESS = 10000
    }
}

/**
 * The pay server's Retrofit client; its base URL is the configured server host.
 */
internal object PayHttpRequest : HttpRequest()
