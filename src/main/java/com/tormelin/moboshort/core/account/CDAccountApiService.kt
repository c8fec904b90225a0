/*
 * Declares the account, wallet, binding and language endpoints as Retrofit suspend calls, each a
 * POST to a path resolved against the client's base URL. Callers pass a prebuilt RequestBody where
 * one is needed, and every reply arrives wrapped in VideoHttpResponse with the payload type shown.
 */
package com.tormelin.moboshort.core.account

import com.tormelin.moboshort.core.http.VideoHttpResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * With Retrofit, a failed connection or a non-2xx status makes a suspend call throw instead of
 * returning a VideoHttpResponse, so callers must catch it.
 */
interface CDAccountApiService {
    @POST("account/app/account/uploadInfo")
    suspend fun uploadInfo(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    @POST("account/app/account/refreshTokenForNew")
    suspend fun refreshToken(
        @Body body: RequestBody
    ): VideoHttpResponse<UserRefreshTokenEntity>

    /**
     * No body is sent; nothing in the arguments names the wallet, so the server decides whose
     * wallet it returns.
     */
    @POST("account/app/wallet/getById")
    suspend fun getWallet(): VideoHttpResponse<WalletApiEntity>

    @POST("account/app/binding/google")
    suspend fun bindGoogle(
        @Body body: RequestBody
    ): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/langResourceFile/langList")
    suspend fun getLangList(): VideoHttpResponse<LanguageApiEntity>

    @POST("account/app/account/login")
    suspend fun login(
        @Body body: RequestBody
    ): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/getByDeviceId")
    suspend fun getUserByDeviceId(
        @Body body: RequestBody
    ): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/password/create")
    suspend fun createPassword(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    /**
     * Sends no body, like getWallet and getUserInfo; the account affected is not named in the
     * request.
     */
    @POST("account/app/account/logOff")
    suspend fun logOff(): VideoHttpResponse<Boolean>

    @POST("account/app/account/email/bind")
    suspend fun bindEmail(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    @POST("account/app/account/password/modify")
    suspend fun modifyPassword(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    @POST("account/app/account/email/verify")
    suspend fun verifyEmail(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    @POST("account/app/binding/facebook")
    suspend fun bindFacebook(
        @Body body: RequestBody
    ): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/email/getAuthCode")
    suspend fun getEmailAuthCode(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>

    @POST("account/app/account/getInfo")
    suspend fun getUserInfo(): VideoHttpResponse<UserInfoEntity>

    @POST("account/app/account/email/sendResetEmail")
    suspend fun sendResetEmail(
        @Body body: RequestBody
    ): VideoHttpResponse<Boolean>
}
