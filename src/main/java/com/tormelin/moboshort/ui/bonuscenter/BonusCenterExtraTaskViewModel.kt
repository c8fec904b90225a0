/*
 * Reports that an extra watch task was completed, through UserRepository inside launchOnIO, and
 * publishes the outcome to watchRewardLiveData. Each call to reportWatchRewardAD posts exactly one
 * value, either Success or Error, which observers of the LiveData receive.
 */
package com.tormelin.moboshort.ui.bonuscenter

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.repository.UserRepository

class BonusCenterExtraTaskViewModel : BaseViewModel() {

    /**
     * The LiveData is created on first access. postValue, unlike setValue, may be called from any
     * thread, so the launched block can publish without switching threads.
     */
    val watchRewardLiveData by lazy { MutableUnPeekLiveData<ViewResult<SignInResultApiEntity>>() }

    /**
     * The report always sends extraTaskType 1, whatever the task; callers only choose the detail
     * and task ids.
     */
    fun reportWatchRewardAD(detailId: Long, taskId: String) {
        launchOnIO {
            val httpResponse = UserRepository.getInstance().extraTaskReport(
                detailId, extraTaskType = 1, taskId = taskId
            )
            // A response marked successful but carrying null data is still posted as Error, so
            // Success observers always get non-null data.
            if (httpResponse.isSuccess && httpResponse.data != null) {
                watchRewardLiveData.postValue(
                    ViewResult.Success(
                        httpResponse.data, httpResponse.message
                    )
                )
            } else {
                watchRewardLiveData.postValue(
                    ViewResult.Error(
                        data = httpResponse.data, message = httpResponse.message
                    )
                )
            }
        }
    }
}
