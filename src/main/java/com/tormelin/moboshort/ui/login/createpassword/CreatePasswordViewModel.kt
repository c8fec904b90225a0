package com.tormelin.moboshort.ui.login.createpassword

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import com.tormelin.moboshort.core.base.ViewResult

/**
 * CreatePasswordActivity's two requests: the new password (password/create), then the email that
 * the code goes to (email/verify). Each answer carries the server's data and message.
 */
class CreatePasswordViewModel : BaseViewModel() {
    val passwordResult: MutableUnPeekLiveData<ViewResult<Boolean>> by lazy { MutableUnPeekLiveData() }
    val verificationEmailResult: MutableUnPeekLiveData<ViewResult<Boolean>> by lazy { MutableUnPeekLiveData() }

    fun submitPassword(password: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().createPassword(password)
            if (!result.isSuccess) {
                passwordResult.postValue(ViewResult.Error(message = result.message))
                return@launchOnIO
            }
            // The account now has a password (hasPwd), which hides the login screen's create entry.
            CDAccountManager.refreshUserInfo()
            passwordResult.postValue(ViewResult.Success(result.data, result.message))
        }
    }

    fun sendVerificationEmail(email: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().verifyEmailFormat(email)
            verificationEmailResult.postValue(
                if (result.isSuccess) ViewResult.Success(result.data, result.message) else ViewResult.Error(message = result.message)
            )
        }
    }
}
