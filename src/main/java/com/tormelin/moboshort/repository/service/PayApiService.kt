/*
 * Declares the Retrofit calls for pay and charge configuration, pay page settings, activity
 * pop-ups and resource slots, goods configuration, back recommendations, batch purchase, and order
 * and count reports. Every method is a suspend POST that sends a caller-built RequestBody as the
 * raw request body. The reply is parsed into VideoHttpResponse with the model named in each return
 * type. The JSON content and media type of each body are left to the caller, since no method takes
 * typed arguments.
 */
package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.BulkBuyApiEntity
import com.tormelin.moboshort.model.GoodsConfigApiEntity
import com.tormelin.moboshort.model.HalfPayApiEntity
import com.tormelin.moboshort.model.OpenScreenApiEntity
import com.tormelin.moboshort.model.PayApiEntity
import com.tormelin.moboshort.model.PopActivityApiEntity
import com.tormelin.moboshort.model.ReturnRechargeApiEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 *支付
 */
interface PayApiService {

    @POST("pay/app/pay/getPayChargeConfig")
    suspend fun payChargeConfig(@Body requestBody: RequestBody): VideoHttpResponse<PayApiEntity>

    /**
     * The data type is Any, so no model is bound and callers get only an untyped payload.
     * reportPayOrderInfo below works the same way.
     */
    @POST("pay/app/activity/positionCount")
    suspend fun positionCount(@Body requestBody: RequestBody): VideoHttpResponse<Any>

    @POST("pay/app/pay/getPayPageConfig")
    suspend fun payPageConfig(@Body requestBody: RequestBody): VideoHttpResponse<HalfPayApiEntity>

    @POST("pay/app/activity/getPopUpWin")
    suspend fun popUpWin(@Body requestBody: RequestBody): VideoHttpResponse<PopActivityApiEntity>

    /**
     * Shares OpenScreenApiEntity with openScreen and gearCount, so one model class parses all
     * three replies.
     */
    @POST("pay/app/activity/getPlayPageResourceBit")
    suspend fun playPageResourceBit(@Body requestBody: RequestBody): VideoHttpResponse<OpenScreenApiEntity>

    @POST("pay/app/goods/getGoodsConfig")
    suspend fun goodsConfig(@Body requestBody: RequestBody): VideoHttpResponse<GoodsConfigApiEntity>

    @POST("pay/app/pay/getBackRecommend")
    suspend fun backRecommend(@Body requestBody: RequestBody): VideoHttpResponse<ReturnRechargeApiEntity>

    @POST("pay/app/pay/reportPayOrderInfo")
    suspend fun reportPayOrderInfo(@Body requestBody: RequestBody): VideoHttpResponse<Any>

    @POST("pay/app/fixed/getBatchPurchas")
    suspend fun batchPurchase(@Body requestBody: RequestBody): VideoHttpResponse<BulkBuyApiEntity>


    @POST("pay/app/activity/getOpenScreen")
    suspend fun openScreen(@Body requestBody: RequestBody): VideoHttpResponse<OpenScreenApiEntity>


    @POST("pay/app/pay/gearCount")
    suspend fun gearCount(@Body requestBody: RequestBody): VideoHttpResponse<OpenScreenApiEntity>
}
