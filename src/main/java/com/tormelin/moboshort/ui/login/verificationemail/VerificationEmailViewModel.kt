/*
 * Runs the email code requests on the IO dispatcher and posts each outcome as a ViewResult for
 * VerificationEmailActivity. sendCode only asks for a code. verifyCode binds the email and
 * refreshes the account info before it reports success.
 */
package com.tormelin.moboshort.ui.login.verificationemail

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.CDAccountRepository
import com.tormelin.moboshort.core.base.ViewResult

/**
 * VerificationEmailActivity's requests: a code sent to the email (email/getAuthCode), and the
 * email bound with that code (email/bind). Each answer carries the server's data and message.
 */
class VerificationEmailViewModel : BaseViewModel() {
    val sendCodeResult: MutableUnPeekLiveData<ViewResult<Boolean>> by lazy { MutableUnPeekLiveData() }
    val verifyResult: MutableUnPeekLiveData<ViewResult<Boolean>> by lazy { MutableUnPeekLiveData() }

    fun sendCode(email: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().getAuthCode(email)
            sendCodeResult.postValue(
                if (result.isSuccess) ViewResult.Success(result.data, result.message) else ViewResult.Error(message = result.message)
            )
        }
    }

    fun verifyCode(email: String, code: String) {
        launchOnIO {
            val result = CDAccountRepository.getInstance().bindEmail(email, code)
            // A failed bind skips the refresh, and only the server's message is posted.
            if (!result.isSuccess) {
                verifyResult.postValue(ViewResult.Error(message = result.message))
                return@launchOnIO
            }
            // The refresh comes before the success is posted, so observers that react to the
            // success run after the account info has been requested again.
            CDAccountManager.refreshUserInfo()
            verifyResult.postValue(ViewResult.Success(result.data, result.message))
        }
    }
}
