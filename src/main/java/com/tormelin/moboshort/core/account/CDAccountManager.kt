/*
 * Holds the signed-in user and wallet in memory, saves the user as JSON in an "account"
 * preferences store, and pushes changes to the app component and the event bus. Device login,
 * refresh and token update all pass their user data through updateUserInfo. That method merges
 * credentials, swaps the shared userInfo, syncs the component, posts events and then writes
 * preferences. loadUserInfo restores the saved user, and refreshOrLogin reads the restored id to
 * choose between device login and refresh. Network calls run on Dispatchers.IO.
 */
package com.tormelin.moboshort.core.account

import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.core.util.GsonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CDAccountManager {
    /**
     * Lazy, so the application context is only used when the store is first needed.
     */
    private val accountPrefs: SharedPrefsHelper by lazy {
        createAccountPrefs()
    }

    var userInfo: UserInfoEntity = UserInfoEntity()
    var walletInfo: WalletApiEntity = WalletApiEntity()

    /**
     * Serialises updateUserInfo so that two merges never read a userInfo that another call is
     * replacing.
     */
    private val userInfoMutex = Mutex()
    suspend fun updateUserInfo(newUserInfo: UserInfoEntity) {
        userInfoMutex.withLock {
            // Keep the current credentials when the new info does not carry them
            val curToken = newUserInfo.token
            if (curToken.isNullOrBlank()) {
                newUserInfo.token = userInfo.token
            }
            // Zero means no expiry was sent, so the previous expiry is kept.
            if (newUserInfo.tokenExpireTs == 0L) {
                newUserInfo.tokenExpireTs = userInfo.tokenExpireTs
            }
            val refreshToken = newUserInfo.refreshToken
            if (refreshToken.isNullOrBlank()) {
                newUserInfo.refreshToken = userInfo.refreshToken
            }

            // A changed id counts as a user switch; for example, a stored id of 0 and an incoming
            // id of 42 posts userChanged and reports a login for "42".
            val isLogin = newUserInfo.id != userInfo.id

            userInfo = newUserInfo
            // Runs before the events are posted, so listeners see the component already updated.
            syncUserToComponent()

            LiveEventBus.get<Any>("userInfoUpdate").post(Unit)
            if (isLogin) {
                LiveEventBus.get<Any>("userChanged").post(Unit)
                SensorsDataHelper.reportLogin(userInfo.id.toString())
            }
            accountPrefs.putString("user", GsonUtil.toJson(userInfo))
        }
    }

    suspend fun updateToken(refreshTokenEntity: UserRefreshTokenEntity) {
        withContext(Dispatchers.IO) {
            // Copies the current user so that only the token and its expiry change; the id stays
            // the same, so no userChanged event fires.
            val newUserInfo = userInfo.copy(
                token = refreshTokenEntity.token,
                tokenExpireTs = refreshTokenEntity.tokenExpireTs,
            )
            updateUserInfo(newUserInfo)
        }
    }

    fun syncUserToComponent() {
        val cdComponent = AppGlobal.cdComponent
        cdComponent.apply {
            // An invalid user sets the id to an empty string rather than passing its raw id on.
            setUserId(if (userInfo.isValid()) userInfo.id.toString() else "")
            setUserAccountName(userInfo.account)
            setUserNickname(userInfo.nickname)
            setUserHeadUrl(userInfo.avatar)
            setSid(userInfo.token)
        }
        SensorsDataHelper.ensureProperties()
    }

    suspend fun refreshUserInfo() {
        withContext(Dispatchers.IO) {
            val resp = CDAccountRepository.getInstance().refreshUserInfo()
            if (resp.isSuccess && resp.data != null) {
                updateUserInfo(resp.data!!)
            }
        }
    }

    suspend fun refreshOrLogin() {
        // An id of 0 means there is no restored or logged-in user.
        if (userInfo.id == 0L) {
            loginDeviceAccount()
        } else {
            refreshUserInfo()
        }
    }

    suspend fun loginDeviceAccount(): Boolean {
        return withContext(Dispatchers.IO) {
            val resp = CDAccountRepository.getInstance().getUserInfoByDeviceId()
            if (resp.isSuccess && resp.data != null) {
                updateUserInfo(resp.data!!)
            }
            // Returns request success even when no data arrived and nothing was updated.
            resp.isSuccess
        }
    }

    fun loadUserInfo() {
        val u = accountPrefs.getString("user", "")?.let {
            try {
                Gson().fromJson<UserInfoEntity>(it, object : TypeToken<UserInfoEntity>() {}.type)
            } catch (e: Exception) {
                null
            }
        }
        // Missing or unparseable JSON leaves a fresh default user.
        userInfo = u ?: UserInfoEntity()
    }

    private fun createAccountPrefs(): SharedPrefsHelper {
        return SharedPrefsHelper(CDApplication.appContext, "account")
    }

    suspend fun uploadUserInfo(
        username: String? = null,
        avatar: String? = null,
        langId: String? = null,
    ): VideoHttpResponse<Boolean> {
        return withContext(Dispatchers.IO) {
            CDAccountRepository.getInstance().uploadUserInfo(username, avatar, langId)
        }
    }

    suspend fun getWalletInfo(): VideoHttpResponse<WalletApiEntity> {
        return withContext(Dispatchers.IO) {
            CDAccountRepository.getInstance().getWalletInfo().also { resp ->
                if (resp.isSuccess) {
                    // The cached wallet only changes on a successful response with data; failures
                    // keep the last value.
                    resp.data?.let { walletInfo = it }
                }
            }
        }
    }

    suspend fun deleteAccount(): VideoHttpResponse<Boolean> {
        return withContext(Dispatchers.IO) {
            CDAccountRepository.getInstance().deleteAccount()
        }
    }
}
