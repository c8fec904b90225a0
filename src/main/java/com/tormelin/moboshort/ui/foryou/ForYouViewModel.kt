/*
 * Requests one page of for-you series from the store repository at a given offset. It posts the
 * outcome to a LiveData for observers, wrapped either as a success or as an error that carries the
 * response message.
 */
package com.tormelin.moboshort.ui.foryou

import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.ForYouListApiEntity
import com.tormelin.moboshort.repository.SeriesStoreRepository

class ForYouViewModel : BaseViewModel() {

    /**
     * The repository is built on the first getForYouList call, not when the view model is created.
     */
    private val seriesStoreRepositoryLazy = lazy { createSeriesStoreRepository() }
    private val seriesStoreRepository: SeriesStoreRepository
        get() = seriesStoreRepositoryLazy.value


    private val forYouListLiveDataLazy = lazy { createForYouListLiveData() }

    val forYouListLiveData: MutableUnPeekLiveData<ViewResult<ForYouListApiEntity>>
        get() = forYouListLiveDataLazy.value


    fun getForYouList(skip: Int) {
        launchOnIO {
            val response = seriesStoreRepository.getForYouSeriesList(skip)
            // Data is not null-checked here, so a successful response with no data is still posted
            // as Success, and skip is passed to the repository unchanged.
            if (response.isSuccess) {
                forYouListLiveData.postValue(
                    ViewResult.Success(
                        response.data
                    )
                );
            } else {
                forYouListLiveData.postValue(
                    ViewResult.Error<ForYouListApiEntity>(
                        message = response.message,
                    )
                );
            }
        }
    }

    companion object {
        private fun createSeriesStoreRepository() = SeriesStoreRepository()

        private fun createForYouListLiveData() =
            MutableUnPeekLiveData<ViewResult<ForYouListApiEntity>>()
    }

}
