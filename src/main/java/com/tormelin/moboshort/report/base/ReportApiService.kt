package com.tormelin.moboshort.report.base

import com.tormelin.moboshort.core.http.VideoHttpResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 上报服务
 */
interface ReportApiService {
    /**
     * 上送IDFA
     */
    @POST("account/app/account/uploadIdfa")
    suspend fun uploadIdfa(@Body requestBody: RequestBody): VideoHttpResponse<Any>

    /**
     * 上送deeplink数据
     */
    @POST("account/app/deeplink/upload")
    suspend fun uploadDeepLink(@Body requestBody: RequestBody): VideoHttpResponse<ReportDeepLinkResult>

    /**
     * 从广告查询deeplink数据
     */
    @POST("account/app/deeplink/queryFromAds")
    suspend fun queryDeepLinkFromAds(@Body requestBody: RequestBody): VideoHttpResponse<DefaultDeepLinkInfo>

    /**
     * 预上送deeplink数据
     */
    @POST("account/app/deeplink/preUpload")
    suspend fun preUploadDeepLink(@Body requestBody: RequestBody): VideoHttpResponse<ReportDeepLinkResult>

    /**
     * 查询deeplink数据
     */
    @POST("account/app/deeplink/query")
    suspend fun queryDeepLink(@Body requestBody: RequestBody): VideoHttpResponse<DefaultDeepLinkInfo>
}
