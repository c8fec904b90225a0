/*
 * Loads pages of the user's playlist and removes followed series through UserRepository inside
 * launchOnIO coroutines. Results are posted to lazily created UnPeek live data that the screen
 * observes. A new page request cancels any page request still running, and a removal reports
 * either success or error together with the response message.
 */
package com.tormelin.moboshort.ui.playlist

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.FollowSeriesEntity
import com.tormelin.moboshort.repository.UserRepository
import kotlinx.coroutines.Job

class PlaylistViewModel : BaseViewModel() {

    companion object {
        /**
         * Sent as the page size with every getPlaylist request.
         */
        const val PAGE_SIZE = 10
    }

    val playListObservable by lazy {
        MutableUnPeekLiveData<ArrayList<FollowSeriesEntity>>()
    }

    val removeFollowSeriesObservable by lazy {
        MutableUnPeekLiveData<ViewResult<Unit>>()
    }

    /**
     * Posts Success carrying the response message when the repository reports success, and
     * otherwise Error with the message. The playlist is not reloaded here.
     */
    fun removeFollowSeries(seriesList: List<Long>) {
        launchOnIO {
            val repository = UserRepository.getInstance()
            val response = repository.removeFollowSeries(seriesList)
            if (response.isSuccess) {
                removeFollowSeriesObservable.postValue(
                    ViewResult.Success(
                        Unit,
                        response.message
                    )
                )
            } else {
                removeFollowSeriesObservable.postValue(
                    ViewResult.Error(
                        message = response.message
                    )
                )
            }
        }
    }

    // A reset cancels a next page that is still loading, so that page can't land after it.
    private var pageJob: Job? = null

    fun getPlaylist(pageIndex: Int) {
        pageJob?.cancel()
        pageJob = launchOnIO {
            val repository = UserRepository.getInstance()
            val response = repository.getPlaylist(pageIndex, PAGE_SIZE)
            // A failed response, or one with no data, posts nothing, so observers keep their last
            // list and receive no error signal.
            if (response.isSuccess && response.data != null) {
                playListObservable.postValue(response.data!!.playlist)
            }
        }
    }
}
