/*
 * Wraps user-account calls to a remote service. Each suspend method may fill a parameter map,
 * turns it into a request body with VideoHttpRequest.createRequestBody, and runs the service call
 * inside VideoHttpRequest.execute, returning its VideoHttpResponse. One shared instance comes from
 * getInstance, and the service proxy is built on first use.
 */
package com.tormelin.moboshort.core.user

import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import kotlin.LazyThreadSafetyMode

class UserRepository {

    companion object {
        @Volatile
        private var instance: UserRepository? = null

        fun getInstance(): UserRepository {
            // Double-checked locking: @Volatile makes the published instance visible to all
            // threads, and the second null check inside the lock stops two racing threads from
            // each creating one.
            return instance ?: synchronized(this) {
                instance ?: UserRepository().also { instance = it }
            }
        }
    }

    /**
     * Built once on first access; the synchronized mode makes concurrent first calls share a
     * single proxy.
     */
    private val mApiService: UserApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        VideoHttpRequest.getApiService(UserApiService::class.java)
    }

    suspend fun uploadUserInfo(
        nickName: String?,
        avatar: String?,
        langId: String?
    ): VideoHttpResponse<Boolean?> {
        // Null arguments are left out of the map, so only supplied fields are sent; all three null
        // gives an empty body.
        val params = HashMap<String, Any>()
        langId?.apply {
            params["langId"] = this
        }
        nickName?.apply {
            params["nickName"] = this
        }
        avatar?.apply {
            params["avatar"] = this
        }
        return VideoHttpRequest.execute {
            mApiService.uploadAccountInfo(VideoHttpRequest.createRequestBody(params))
        }
    }

    suspend fun updateToken(): VideoHttpResponse<String> {
        val params = HashMap<String, Any>()
        val deviceId = AppGlobal.instance.androidId
        params["deviceId"] = deviceId
        // Pairs the stored refresh token with this device's id in one request.
        params["refreshToken"] = CDUserManager.instance.refreshToken
        return VideoHttpRequest.execute {
            mApiService.refreshToken(VideoHttpRequest.createRequestBody(params))
        }
    }

    suspend fun refreshUserInfo(): VideoHttpResponse<UserInfoEntity?> {
        return VideoHttpRequest.execute {
            mApiService.getUserInfo()
        }
    }

    suspend fun getWalletInfo(): VideoHttpResponse<WalletApiEntity?> {
        return VideoHttpRequest.execute {
            mApiService.getWalletById()
        }
    }

    suspend fun getServerLanguageList(): VideoHttpResponse<LanguageApiEntity?> {
        return VideoHttpRequest.execute {
            mApiService.getLanguageList()
        }
    }

    suspend fun getByDeviceId(): VideoHttpResponse<UserInfoEntity?> {
        val params = HashMap<String, Any>()
        val deviceId = AppGlobal.instance.androidId
        // The lookup sends only the device id.
        params["deviceId"] = deviceId
        return VideoHttpRequest.execute {
            mApiService.getUserInfoByDeviceId(VideoHttpRequest.createRequestBody(params))
        }
    }

    suspend fun deleteAccount(): VideoHttpResponse<Boolean?> {
        return VideoHttpRequest.execute {
            mApiService.logOff()
        }
    }
}
