package com.tormelin.moboshort.ui.watchhistory

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.repository.UserRepository
import kotlinx.coroutines.Job

/**
 * The watch history's pages and their removal, in PlaylistViewModel's shape.
 */
class WatchHistoryViewModel : BaseViewModel() {

    val watchHistoryObservable by lazy {
        MutableUnPeekLiveData<ArrayList<WatchHistoryItemEntity>>()
    }

    val removeHistoryObservable by lazy {
        MutableUnPeekLiveData<ViewResult<Int>>()
    }

    /**
     * Removes every record of the given series.
     */
    fun removeHistory(seriesIds: List<Long>) {
        launchOnIO {
            val response = UserRepository.getInstance().removeHistory(seriesIds)
            if (response.isSuccess) {
                removeHistoryObservable.postValue(ViewResult.Success(response.data, response.message))
            } else {
                removeHistoryObservable.postValue(ViewResult.Error(message = response.message))
            }
        }
    }

    // A reset cancels a next page that is still loading, so that page can't land after it.
    private var pageJob: Job? = null

    /**
     * Nothing is posted for a failed page.
     */
    fun getWatchHistory(pageIndex: Int) {
        pageJob?.cancel()
        pageJob = launchOnIO {
            val response = UserRepository.getInstance().getWatchHistory(pageIndex, PAGE_SIZE)
            if (response.isSuccess && response.data != null) {
                watchHistoryObservable.postValue(response.data!!.watchHistoryList)
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
