/*
 * Wraps the account endpoints of CDAccountApiService in suspend functions, and each one returns
 * VideoHttpRequest's VideoHttpResponse unchanged. Most of them build a string-keyed map, turn it
 * into a request body with VideoHttpRequest.createRequestBody and run the call through
 * httpExecuteWithRetry. A single instance comes from getInstance, and the API service is created
 * only on first use. The three calls that carry passwords (login, create and change) pass each
 * password through encryptWithPublicKey. That function derives an RSA public key text once per
 * instance and caches it. Token refresh is the one request sent through httpExecute(false) rather
 * than the retry wrapper.
 */
package com.tormelin.moboshort.core.account

import com.tormelin.component.nsec.CDCommonNS
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.CipherUtil
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * The private constructor means instances come only from getInstance, so every caller shares one
 * apiService and one cachedKey.
 */
class CDAccountRepository private constructor() {
    companion object {
        @Volatile
        private var instance: CDAccountRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside synchronized stops two racing threads from each building
         * one.
         */
        fun getInstance(): CDAccountRepository = instance ?: synchronized(this) {
            instance ?: CDAccountRepository().also { instance = it }
        }
    }

    /**
     * Lazy, so VideoHttpRequest is asked for the service only when the first request runs, not
     * when the singleton is created.
     */
    private val apiService: CDAccountApiService by lazy {
        VideoHttpRequest.getApiService(CDAccountApiService::class.java)
    }

    /**
     * Holds the derived Base64 key text after the first encryption. Blank means it is not yet
     * derived, which is the condition encryptWithPublicKey checks.
     */
    private var cachedKey: String = ""

    suspend fun sendResetEmail(email: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["bindEmail"] = email
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.sendResetEmail(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun refreshUserInfo(): VideoHttpResponse<UserInfoEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getUserInfo()
        }
    }

    suspend fun loginWithAccount(account: String, password: String): VideoHttpResponse<UserInfoEntity> {
        val requestMap = HashMap<String, Any>()
        requestMap["userName"] = account
        requestMap["passwordEncode"] = encryptWithPublicKey(password)
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.login(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun getWalletInfo(): VideoHttpResponse<WalletApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getWallet()
        }
    }

    /**
     * Only non-null arguments become fields, so a null leaves that field out of the body. With all
     * three null, an empty map is sent.
     */
    suspend fun uploadUserInfo(nickname: String?, avatar: String?, langId: String?): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        if (langId != null) {
            requestMap["langId"] = langId
        }
        if (nickname != null) {
            requestMap["nickName"] = nickname
        }
        if (avatar != null) {
            requestMap["avatar"] = avatar
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.uploadInfo(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    /**
     * Identifies the user by the Android ID from AppGlobal.cdComponent, the same value sent with
     * token refresh and with Google or Facebook binding.
     */
    suspend fun getUserInfoByDeviceId(): VideoHttpResponse<UserInfoEntity> {
        val requestMap = HashMap<String, Any>()
        requestMap["deviceId"] = AppGlobal.cdComponent.androidId
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getUserByDeviceId(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun getServerLanguageList(): VideoHttpResponse<LanguageApiEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getLangList()
        }
    }

    suspend fun getAuthCode(email: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["bindEmail"] = email
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getEmailAuthCode(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    // 刷新token
    suspend fun updateToken(): VideoHttpResponse<UserRefreshTokenEntity> {
        // The refresh token is read from CDAccountManager.userInfo when this runs, so the stored
        // user info must already hold it.
        val requestMap = HashMap<String, Any>()
        requestMap["deviceId"] = AppGlobal.cdComponent.androidId
        requestMap["refreshToken"] = CDAccountManager.userInfo.refreshToken
        // Without the token retry: a refused refresh must not start another refresh
        return VideoHttpRequest.httpExecute(false) {
            apiService.refreshToken(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    // 注销账号
    suspend fun deleteAccount(): VideoHttpResponse<Boolean> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.logOff()
        }
    }

    suspend fun createPassword(password: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["passwordEncode"] = encryptWithPublicKey(password)
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.createPassword(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    /**
     * Each password is encrypted on its own. PKCS#1 v1.5 encryption padding is randomized, so
     * equal passwords still produce different ciphertexts.
     */
    suspend fun changePassword(oldPwd: String, newPwd: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["oldPasswordEncode"] = encryptWithPublicKey(oldPwd)
        requestMap["newPasswordEncode"] = encryptWithPublicKey(newPwd)
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.modifyPassword(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun verifyEmailFormat(email: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["bindEmail"] = email
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.verifyEmail(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    /**
     * Google and Facebook binding send the same three fields: the provider token, the provider
     * user ID under userId, and the device ID.
     */
    suspend fun bindGoogle(token: String, googleUserId: String): VideoHttpResponse<UserInfoEntity> {
        val requestMap = HashMap<String, Any>()
        requestMap["token"] = token
        requestMap["userId"] = googleUserId
        requestMap["deviceId"] = AppGlobal.cdComponent.androidId
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.bindGoogle(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun bindFacebook(token: String, fbUserId: String): VideoHttpResponse<UserInfoEntity> {
        val requestMap = HashMap<String, Any>()
        requestMap["token"] = token
        requestMap["userId"] = fbUserId
        requestMap["deviceId"] = AppGlobal.cdComponent.androidId
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.bindFacebook(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    suspend fun bindEmail(email: String, authCode: String): VideoHttpResponse<Boolean> {
        val requestMap = HashMap<String, Any>()
        requestMap["bindEmail"] = email
        requestMap["authCode"] = authCode
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.bindEmail(VideoHttpRequest.createRequestBody(requestMap))
        }
    }

    /**
     * Key derivation runs only while cachedKey is blank. The salt is the hashCode of the app's
     * version name, so the derived text follows the installed version. Char minus Int subtracts
     * code units, so a char 'd' (100) with salt 3 becomes 'a' (97), and results wrap within 16
     * bits.
     */
    private fun encryptWithPublicKey(data: String): String {
        if (cachedKey.isBlank()) {
            val key = CDCommonNS.getUK(CDApplication.appContext, CDConfigs.appId)
            val salt = AppUtil.getVersionName(CDApplication.appContext).hashCode()
            val keyArray = key.toCharArray()
            // shift every char back by the version-name hash to recover the key
            val upgradedArray = keyArray.mapIndexed { _, c -> (c - salt).toChar() }
            cachedKey = String(upgradedArray.toCharArray())
        }
        // Only the key text is cached. The decoded bytes, PublicKey and Cipher are rebuilt on
        // every call.
        val keyBytes = CipherUtil.base64Decode(cachedKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
        // PKCS#1 v1.5 padding caps the plaintext at the key length in bytes minus 11, for example
        // 245 bytes for a 2048-bit key. Longer input makes doFinal throw.
        val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // Kotlin's toByteArray encodes as UTF-8, so non-ASCII characters use several bytes each
        // toward that cap.
        val encryptedBytes = cipher.doFinal(data.toByteArray())
        return CipherUtil.base64Encode(encryptedBytes)
    }
}
