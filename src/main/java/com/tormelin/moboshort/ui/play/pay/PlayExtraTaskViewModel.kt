/*
 * Reports a finished rewarded-ad watch for an episode and publishes the result to observers.
 * reportWatchRewardAD runs the repository call on an IO coroutine and posts either Success or
 * Error to signInResultLiveData. postValue is used because the update happens off the main thread.
 */
package com.tormelin.moboshort.ui.play.pay

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.repository.UserRepository

class PlayExtraTaskViewModel : BaseViewModel() {

    /**
     * Created lazily on first access and reused afterwards, so every observer and every post share
     * this one instance.
     */
    val signInResultLiveData: MutableUnPeekLiveData<ViewResult<SignInResultApiEntity>> by lazy {
        createSignInResultLiveData()
    }

    private fun createSignInResultLiveData(): MutableUnPeekLiveData<ViewResult<SignInResultApiEntity>> {
        return MutableUnPeekLiveData()
    }

    fun reportWatchRewardAD(detailId: Long, seriesId: Long, episId: Long) {
        launchOnIO {
            UserRepository.getInstance().extraTaskReport(
                detailId,
                seriesId,
                episId,
                2,
            ).apply {
                // Success needs both isSuccess and non-null data; a success flag with null data is
                // posted as an Error carrying that null data and the message.
                if (isSuccess && data != null) {
                    signInResultLiveData.postValue(ViewResult.Success(data))
                } else {
                    signInResultLiveData.postValue(
                        ViewResult.Error(
                            data,
                            message
                        )
                    )
                }
            }
        }
    }
}
