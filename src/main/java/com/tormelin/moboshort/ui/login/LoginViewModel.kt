/*
 * Exchanges a Google or Facebook token and user id for an app account through CDAccountRepository,
 * inside launchOnIO blocks. On success it stores the returned user info and calls
 * AppBizDataManager.onLoginSuccess. Each provider publishes its ViewResult on its own live data,
 * which LoginActivity observes.
 */
package com.tormelin.moboshort.ui.login

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import com.tormelin.moboshort.core.account.UserInfoEntity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.repository.AppBizDataManager

class LoginViewModel : BaseViewModel() {
    val googleResult: MutableUnPeekLiveData<ViewResult<UserInfoEntity>> by lazy { MutableUnPeekLiveData() }
    val facebookResult: MutableUnPeekLiveData<ViewResult<UserInfoEntity>> by lazy { MutableUnPeekLiveData() }

    /**
     * The token comes first and the user id second, the same order in which LoginActivity passes
     * them.
     */
    fun bindGoogle(googleToken: String, googleUserId: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().bindGoogle(googleToken, googleUserId)
            // On failure only an Error carrying the repository message is posted, and the stored
            // user info is left untouched.
            if (!result.isSuccess) {
                googleResult.postValue(ViewResult.Error(message = result.message))
                return@launchOnIO
            }
            // If the data is null, the user info update and onLoginSuccess are skipped, yet a
            // Success with null data is still posted below.
            result.data?.run {
                CDAccountManager.updateUserInfo(this)
                AppBizDataManager.onLoginSuccess()
            }
            googleResult.postValue(ViewResult.Success(result.data, result.message))
        }
    }

    /**
     * Follows the same steps as bindGoogle, but uses the Facebook repository call and
     * facebookResult.
     */
    fun bindFacebook(fbToken: String, fbUserId: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().bindFacebook(fbToken, fbUserId)
            if (!result.isSuccess) {
                facebookResult.postValue(ViewResult.Error(message = result.message))
                return@launchOnIO
            }
            result.data?.run {
                CDAccountManager.updateUserInfo(this)
                AppBizDataManager.onLoginSuccess()
            }
            facebookResult.postValue(ViewResult.Success(result.data, result.message))
        }
    }
}
