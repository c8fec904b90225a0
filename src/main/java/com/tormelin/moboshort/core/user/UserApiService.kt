/*
 * Retrofit declarations for account calls, all POST and suspending, each returning its payload
 * wrapped in VideoHttpResponse. Only device lookup, token refresh and info upload send a body,
 * which the caller must build as a RequestBody.
 */
package com.tormelin.moboshort.core.user

import com.tormelin.moboshort.core.http.VideoHttpResponse

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface UserApiService {

    /**
     * The device identity goes in the caller-built body, while getUserInfo below sends no body.
     */
    @POST("account/app/account/getByDeviceId")
    suspend fun getUserInfoByDeviceId(@Body body: RequestBody): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/getInfo")
    suspend fun getUserInfo(): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/logOff")
    suspend fun logOff(): VideoHttpResponse<Boolean>

    @POST("account/app/langResourceFile/langList")
    suspend fun getLanguageList(): VideoHttpResponse<LanguageApiEntity>

    @POST("account/app/wallet/getById")
    suspend fun getWalletById(): VideoHttpResponse<WalletApiEntity>

    @POST("account/app/account/refreshToken")
    suspend fun refreshToken(@Body body: RequestBody): VideoHttpResponse<String>

    @POST("account/app/account/uploadInfo")
    suspend fun uploadAccountInfo(@Body body: RequestBody): VideoHttpResponse<Boolean>
}
