/*
 * Fetches a series' episode list and the detail of the episode after the current one, posting each
 * successful result to a LiveData, and passes follow and like actions to the user repository. Each
 * fetch runs in a coroutine started by launchOnIO. Boolean busy flags stop a second call from
 * starting while the same kind of request is still pending.
 */
package com.tormelin.moboshort.ui.foryou

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.repository.VideoRepository

class ForYouPlayViewModel : BaseViewModel() {
    /**
     * While one of these flags is true, the matching call returns at once, so repeated calls made
     * during a pending request are dropped rather than queued.
     */
    private var nextEpisLoading = false
    private var episListLoading = false

    /**
     * The LiveData is created on the first read of episDetailLiveData through the companion
     * factory, and both LiveData fields follow this pattern.
     */
    private val episDetailLiveDataLazy = lazy { createEpisDetailLiveData() }

    val episDetailLiveData: MutableUnPeekLiveData<EpisDetailEntity>
        get() = episDetailLiveDataLazy.value

    private val episListLiveDataLazy = lazy { createEpisListLiveData() }

    val episListLiveData: MutableUnPeekLiveData<EpisListApiEntity>
        get() = episListLiveDataLazy.value

    /**
     * Following saves the single id, while unfollowing sends it inside a one-element list. In both
     * cases the server's message is shown as a toast.
     */
    fun updateFollowSeries(seriesId: Long, isFollow: Boolean) {
        launchOnIO {
            if (isFollow) {
                val response =
                    UserRepository.getInstance().saveFollowSeries(seriesId)
                ToastUtil.showToast(response.message)
            } else {
                val response =
                    UserRepository.getInstance().removeFollowSeries(arrayListOf(seriesId))
                ToastUtil.showToast(response.message)
            }
        }
    }


    fun preloadNextEpisDetail(episListApiEntity: EpisListApiEntity, currentEpisId: Long) {
        if (nextEpisLoading) return
        nextEpisLoading = true

        launchOnIO {
            try {

            val list = episListApiEntity.itemList
            if (list == null || list.isEmpty()) {
                return@launchOnIO
            }

            var index = list.indexOfFirst {
                it.episId == currentEpisId
            }

            // This check is needed because -1 + 1 would otherwise pick the first episode. Example:
            // ids [10, 11, 12] with current 11 gives index 1 and fetches 12, while current 12
            // finds nothing at index 3 and stops.
            if (index == -1) {
                return@launchOnIO
            }

            val next = list.getOrNull(index + 1) ?: return@launchOnIO

            val response = VideoRepository.getInstance().getEpisDetail(next.episId)

            if (response.isSuccess && response.data != null) {
                episDetailLiveData.postValue(response.data)
            }
            } finally {
                nextEpisLoading = false
            }
        }

    }

    fun preloadEpisListApiEntity(seriesId: Long) {
        if (episListLoading) return
        episListLoading = true
        launchOnIO {
            try {
            val response = VideoRepository.getInstance().getEpisList(seriesId)

            if (response.isSuccess && response.data != null) {
                episListLiveData.postValue(response.data)
            }
            } finally {
                episListLoading = false
            }
        }
    }

    private var likeInProgress = false

    fun likeEpis(seriesId: Long, episId: Long, isLike: Boolean) {
        if (likeInProgress) return
        likeInProgress = true
        launchOnIO {
            UserRepository.getInstance().likeEpis(seriesId, episId, isLike)
            likeInProgress = false
        }
    }

    companion object {
        private fun createEpisDetailLiveData() = MutableUnPeekLiveData<EpisDetailEntity>()
        private fun createEpisListLiveData() = MutableUnPeekLiveData<EpisListApiEntity>()
    }
}
