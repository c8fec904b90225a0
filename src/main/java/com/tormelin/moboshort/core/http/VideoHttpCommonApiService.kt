/*
 * Declares Retrofit calls that take a full URL per call instead of a path; downloadStream streams
 * the body without buffering it, and postForGateway yields the parsed gateway wrapper or null.
 */
package com.tormelin.moboshort.core.http

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface VideoHttpCommonApiService {

    /**
     * 下载文件流
     */
    @GET
    @Streaming
    suspend fun downloadStream(@Url url: String): Response<ResponseBody>

    /**
     * 上报
     */
    @POST
    suspend fun postForGateway(
        @Url url: String,
        @Body requestBody: RequestBody
    ): VideoHttpResponse<VideoHttpGatewayInfo>?

}
