/*
 * Runs login and reset-mail requests on the IO dispatcher and posts each outcome as a ViewResult
 * for AccountLoginActivity. On a successful login, the user info is stored and AppBizDataManager
 * is told before the success is posted. As a result, the activity sees the new user when it
 * reacts.
 */
package com.tormelin.moboshort.ui.login.account

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import com.tormelin.moboshort.core.account.UserInfoEntity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.repository.AppBizDataManager

/**
 * AccountLoginActivity's requests: login with account (or email) and password, which makes the
 * server's user the app's user as LoginViewModel's bindings do, and the reset mail for a
 * forgotten password.
 */
class AccountLoginViewModel : BaseViewModel() {
    val loginResult: MutableUnPeekLiveData<ViewResult<UserInfoEntity>> by lazy { MutableUnPeekLiveData() }
    val resetEmailResult: MutableUnPeekLiveData<ViewResult<Boolean>> by lazy { MutableUnPeekLiveData() }

    fun login(account: String, password: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().loginWithAccount(account, password)
            // On failure, the stored user stays as it was and only the server's message is passed
            // on.
            if (!result.isSuccess) {
                loginResult.postValue(ViewResult.Error(message = result.message))
                return@launchOnIO
            }
            // A success with null data still posts Success, with null data, and leaves the stored
            // user unchanged.
            result.data?.run {
                CDAccountManager.updateUserInfo(this)
                AppBizDataManager.onLoginSuccess()
            }
            loginResult.postValue(ViewResult.Success(result.data, result.message))
        }
    }

    fun sendResetEmail(email: String) {
        launchOnIO {
            // The email is sent as given; the activity trims it beforehand.
            val result = CDAccountRepository.getInstance().sendResetEmail(email)
            resetEmailResult.postValue(
                if (result.isSuccess) ViewResult.Success(result.data, result.message) else ViewResult.Error(message = result.message)
            )
        }
    }
}
