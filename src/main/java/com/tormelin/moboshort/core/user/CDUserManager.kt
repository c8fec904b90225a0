/*
 * Keeps the signed-in user and wallet in memory and stores the user as JSON in the "account"
 * preferences, which init reads back. Every assignment to userInfo goes through one setter: it
 * keeps earlier tokens when the new entity lacks them, saves the entity, pushes profile fields to
 * the app component and analytics, and posts bus events. Network calls run on the IO dispatcher
 * through UserRepository. Until init runs, userInfo holds a default entity.
 */
package com.tormelin.moboshort.core.user

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.core.util.GsonUtil
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CDUserManager {
    /**
     * The setter changes the passed entity itself. For example, a refresh response with a blank
     * token gets the stored token written into it before it is saved.
     */
    var userInfo: UserInfoEntity = UserInfoEntity()
        set(entity) {
            //后台没返回token时，使用原来的
            if (entity.token.isNullOrBlank()) {
                entity.token = userInfo.token
            }
            //refreshToken为空时，使用原来的
            if (entity.refreshToken.isNullOrBlank()) {
                entity.refreshToken = userInfo.refreshToken
            }

            // This must be computed before field is replaced; comparing afterwards would always be
            // equal, so updateWatchHistory would never be posted.
            val isAccountDiff = entity.id != userInfo.id

            field = entity
            // From here on, userInfo reads the new entity.
            accountPrefs.putString("user", GsonUtil.toJson(userInfo))

            AppGlobal.instance.component.apply {
                setUserId(if (userInfo.isValid()) userInfo.id.toString() else "")
                setUserAccountName(userInfo.account)
                setUserNickname(userInfo.nickname)
                setUserHeadUrl(userInfo.avatar)
            }
            SensorsDataHelper.instance.setUserProfile()

            LiveEventBus.get("userInfoUpdate").post(Unit)

            if (isAccountDiff) {
                LiveEventBus.get("updateWatchHistory").post(Unit)
            }

            // Crashlytics gets the id off the caller's thread, and runCatching drops any failure.
            KtCoroutineUtil.globalIOCoroutineScope.launch {
                runCatching {
                    Firebase.crashlytics.setUserId(userInfo.id.toString())
                }
            }
        }

    var walletInfo: WalletApiEntity = WalletApiEntity()

    val accountPrefs: SharedPrefsHelper by lazy {
        SharedPrefsHelper(context = CDApplication.instance, name = "account")
    }

    //上传用户信息
    suspend fun uploadUserInfo(username: String? = null, avatar: String? = null, langId: String? = null): VideoHttpResponse<Boolean> {
        return withContext(Dispatchers.IO) {
            UserRepository.instance.uploadUserInfo(username = username, avatar = avatar, langId = langId)
        }
    }

    suspend fun updateUserInfo() {
        return withContext(Dispatchers.IO) {
            val response = UserRepository.instance.refreshUserInfo()
            if (response.isSuccess() && response.data != null) {
                userInfo = response.data!!
            }
        }
    }

    fun setToken(token: String) {
        // This changes the token in place and bypasses the setter, so nothing is saved or
        // broadcast until the next assignment.
        userInfo.token = token
    }

    suspend fun syncUserInfo() {
        // An id of 0 means no account is stored yet, so a device login is used instead of a
        // profile refresh.
        if (userInfo.id == 0L) {
            loginDeviceAccount()
        } else {
            updateUserInfo()
        }
    }

    /**
     * 使用设备号登录
     */
    suspend fun loginDeviceAccount(): Boolean {
        return withContext(Dispatchers.IO) {
            val response = UserRepository.instance.getByDeviceId()
            if (response.isSuccess() && response.data != null) {
                userInfo = response.data!!
            }

            // The result can be true even when data is null, and userInfo then stays as it was.
            response.isSuccess()
        }
    }

    fun init() {
        val userInfoStr = accountPrefs.getString("user", "")
        var savedUser: UserInfoEntity? = null
        if (userInfoStr != null) {
            try {
                savedUser = Gson().fromJson(userInfoStr, object : TypeToken<UserInfoEntity>() {}.type)
            } catch (e: Exception) {
                // 缓存数据无法解析时使用默认用户
            }
        }

        // This runs the setter too, so startup re-saves the user and posts userInfoUpdate; if
        // parsing failed, the default entity is used.
        userInfo = savedUser ?: UserInfoEntity()
    }

    //获取钱包数据
    suspend fun getWalletInfo(): VideoHttpResponse<WalletApiEntity>  {
        return withContext(Dispatchers.IO) {
            val response = UserRepository.instance.getWalletInfo()
            if (response.isSuccess() && response.data != null) {
                walletInfo = response.data!!
            }
            // The raw response is returned so callers can see failures; walletInfo changes only on
            // success with data.
            response
        }
    }

    //删除账户
    suspend fun deleteAccount(): VideoHttpResponse<Boolean> {
        return withContext(Dispatchers.IO) {
            UserRepository.instance.deleteAccount()
        }
    }
}
