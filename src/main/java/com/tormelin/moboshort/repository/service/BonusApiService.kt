/*
 * Declares the sign-in calls. Each is a suspend Retrofit POST that sends a caller-built
 * RequestBody and parses the reply into VideoHttpResponse.
 */
package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.SignInResultApiEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 签到相关接口
 */
interface BonusApiService {

    /**
     * 获取签到列表信息
     */
    @POST("account/app/signIn/getSignInList")
    suspend fun getSignInList(@Body requestBody: RequestBody ): VideoHttpResponse<BonusApiEntity>


    /**
     * The "v2" is part of the route. The reply uses SignInResultApiEntity, the same model that
     * extraTaskReport in UserApiService returns.
     */
    @POST("account/app/signIn/signIn/v2")
    suspend fun signIn(@Body requestBody: RequestBody): VideoHttpResponse<SignInResultApiEntity>

}
