/*
 * loadTabs sets Loading at once on the calling thread. The request then runs in the launchOnIO
 * block, which posts either Success with the entity's items or Error with the response's message.
 */
package com.tormelin.moboshort.ui.seriesstore

import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreRankTabEntity
import com.tormelin.moboshort.repository.SeriesStoreRepository

/**
 * The rank page's tabs: one per rank list.
 */
class SeriesStoreRankViewModel : BaseViewModel() {

    private val repository = SeriesStoreRepository()

    val tabsLiveData = MutableLiveData<ViewResult<ArrayList<SeriesStoreRankTabEntity>>>()

    fun loadTabs() {
        tabsLiveData.value = ViewResult.Loading()
        launchOnIO {
            val response = repository.getRankTabList()
            val data = response.data
            // A successful response that carries no data is also reported as an Error, with the
            // response's message.
            if (response.isSuccess && data != null) {
                tabsLiveData.postValue(ViewResult.Success(data.items))
            } else {
                tabsLiveData.postValue(ViewResult.Error(message = response.message))
            }
        }
    }
}
