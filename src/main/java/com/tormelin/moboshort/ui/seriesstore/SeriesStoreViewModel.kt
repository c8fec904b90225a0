package com.tormelin.moboshort.ui.seriesstore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreTabEntity
import com.tormelin.moboshort.model.SeriesStoreTabListApiEntity
import com.tormelin.moboshort.repository.SeriesStoreRepository

/**
 * The store's channel tabs with the layout scheme they belong to, and the hot keys that the search
 * bar flips through.
 */
class SeriesStoreViewModel : BaseViewModel() {

    private val repository = SeriesStoreRepository()

    /** The scheme of the tabs last shown; the channel pages ask for their lists in it. */
    var schemeId: Long = 0L
        private set

    private var channels = ArrayList<SeriesStoreTabEntity>()

    val viewResult = MutableLiveData<ViewResult<ArrayList<SeriesStoreTabEntity>>>()

    private val searchHotList = MutableLiveData<ArrayList<String>>()

    fun getSearchHotList(): LiveData<ArrayList<String>> = searchHotList

    fun loadTabs() {
        viewResult.value = ViewResult.Loading()
        launchOnIO {
            val response = repository.getTabList()
            val data = response.data
            if (response.isSuccess && data != null) {
                applyTabs(data)
            } else {
                viewResult.postValue(ViewResult.Error(message = response.message))
            }
        }
    }

    /** Shows the given tab list as if it had just been loaded. */
    fun resetSeriesStore(entity: SeriesStoreTabListApiEntity) {
        applyTabs(entity)
    }

    fun loadSearchHints() {
        launchOnIO {
            val response = repository.getSearchHotKeySimpleList()
            val keys = response.data?.keyList
            // Without keys the bar keeps its default hint.
            if (response.isSuccess && !keys.isNullOrEmpty()) {
                searchHotList.postValue(keys)
            }
        }
    }

    /** The channel's red dot was seen: the tab list held here no longer asks for it. */
    fun clearRedDot(channelId: Long) {
        channels.firstOrNull { it.channelId == channelId }?.needRedPoint = 0
    }

    private fun applyTabs(entity: SeriesStoreTabListApiEntity) {
        schemeId = entity.schemeId
        channels = entity.channels
        viewResult.postValue(ViewResult.Success(entity.channels))
    }
}
