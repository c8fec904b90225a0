package com.tormelin.moboshort.ui.bonuscenter

import androidx.lifecycle.LiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.ExtraTaskEntity
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.model.SignTaskGetBonusResultEntity
import com.tormelin.moboshort.model.WatchTaskResultEntity
import com.tormelin.moboshort.repository.BonusRepository
import com.tormelin.moboshort.repository.UserRepository

/**
 * The bonus centre's page: the sign-in list and tasks (BonusRepository keeps the page for the
 * check-in badges), the day's sign-in, the extra task after it, and the task reports and claims.
 */
class BonusCenterViewModel : BaseViewModel() {

    private val bonusRepository = BonusRepository()
    private val pageState = MutableUnPeekLiveData<ViewResult<BonusApiEntity>>()
    private val signInSuccess = MutableUnPeekLiveData<ViewResult<SignInResultApiEntity>>()
    private val signInExtra = MutableUnPeekLiveData<ViewResult<SignInResultApiEntity>>()
    private val progress = MutableUnPeekLiveData<ViewResult<WatchTaskResultEntity>>()
    private val extraTask = MutableUnPeekLiveData<ViewResult<SignTaskGetBonusResultEntity>>()
    private val route = MutableUnPeekLiveData<Long>()

    /** The last page loaded; a task is looked up in it by its id. */
    private var bonusApiEntity: BonusApiEntity? = null

    fun pageStateLiveData(): LiveData<ViewResult<BonusApiEntity>> = pageState
    fun signInSuccessLiveData(): LiveData<ViewResult<SignInResultApiEntity>> = signInSuccess
    fun signInExtraLiveData(): LiveData<ViewResult<SignInResultApiEntity>> = signInExtra
    fun progressLiveData(): LiveData<ViewResult<WatchTaskResultEntity>> = progress
    fun extraTaskLiveData(): LiveData<ViewResult<SignTaskGetBonusResultEntity>> = extraTask

    /** 0 opens the main screen's first tab, any other value is the series to play. */
    fun routeLiveData(): LiveData<Long> = route

    fun refreshBonus() {
        launchOnIO {
            val response = bonusRepository.getBonusPage()
            response.data?.takeIf { response.isSuccess }?.let { bonusApiEntity = it }
            pageState.postValue(result(response))
        }
    }

    fun signIn(index: Int, version: Int, taskId: String) {
        launchOnIO {
            signInSuccess.postValue(result(bonusRepository.signIn(index, version, taskId)))
        }
    }

    /** The task's "go" button: watching is done in the player, so this opens its series or the store. */
    fun completeTask(watchTaskType: Int, taskId: String) {
        val task = bonusApiEntity?.taskList?.firstOrNull { it.watchTaskType == watchTaskType && it.taskId == taskId }
        route.postValue(task?.relationId?.toLongOrNull() ?: 0L)
    }

    /** A timed task (a page kept open long enough) is reported as done. */
    fun claimBonusTask(watchTaskType: Int, taskId: String, relationId: String) {
        launchOnIO {
            val response = UserRepository.getInstance().reportWatchTask(watchTaskType, taskId, relationId)
            progress.postValue(
                if (response.isSuccess) ViewResult.Success(response.data, response.data?.bonusNumDescription ?: response.message)
                else ViewResult.Error(message = response.message)
            )
        }
    }

    /** The task's reward (after its rewarded ad, or once it is done) is claimed. */
    fun claimWatchReward(watchTaskType: Int, taskId: String) {
        launchOnIO {
            val response = UserRepository.getInstance().signTaskGetBonus(watchTaskType, taskId)
            val data = response.data?.also { it.localTaskId = taskId }
            extraTask.postValue(
                if (response.isSuccess) ViewResult.Success(data, data?.bonusNumDescription ?: response.message)
                else ViewResult.Error(message = response.message)
            )
        }
    }

    /** The extra task after the sign-in (its ad watched, or its link kept open) is reported. */
    fun claimExtraTask(extraTaskEntity: ExtraTaskEntity, taskId: String) {
        launchOnIO {
            val response = UserRepository.getInstance().extraTaskReport(
                extraTaskEntity.detailId, extraTaskType = extraTaskEntity.watchTaskType, taskId = taskId
            )
            signInExtra.postValue(result(response))
        }
    }

    private fun <T> result(response: VideoHttpResponse<T>): ViewResult<T> =
        if (response.isSuccess && response.data != null) ViewResult.Success(response.data, response.message)
        else ViewResult.Error(message = response.message)
}
