/*
 * Declares Retrofit suspend endpoints that fetch server-side configuration, each wrapping its
 * payload in VideoHttpResponse.
 */
package com.tormelin.moboshort.core.serverconfig

import com.tormelin.moboshort.core.http.VideoHttpResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ServerConfigApiService {
    /**
     * The caller must build the RequestBody, since no serialization happens here.
     */
    @POST("account/app/config/getConfig")
    suspend fun fetchBackgroundConfig(@Body requestBody: RequestBody): VideoHttpResponse<ServerBackgroundConfigApiEntity>

    /**
     * Takes no parameters.
     */
    @GET("account/app/nacos/client/config")
    suspend fun fetchServerConfig(): VideoHttpResponse<ServerConfigApiEntity>
}
