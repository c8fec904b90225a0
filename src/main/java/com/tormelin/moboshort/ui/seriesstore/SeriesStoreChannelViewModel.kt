package com.tormelin.moboshort.ui.seriesstore

import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.LocalSeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import com.tormelin.moboshort.repository.SeriesStoreRepository

/**
 * One channel page of the store: its lists page by page (by skipSeries), a list fetched again, and
 * the page as shown last, kept for this process so that a page built again starts from it.
 */
class SeriesStoreChannelViewModel : BaseViewModel() {

    companion object {
        private val channelPageCache = HashMap<String, SeriesStoreChannelPage>()

        private fun cacheKey(channelId: Long, schemeId: Long) = "$schemeId-$channelId"

        /**
         * Consecutive D10 lists of a page make one row: the first one holds every list's header
         * and series in its typeD10 maps, in page order, and as many rows as the highest of them.
         */
        fun mergeTypeD10(itemList: ArrayList<SeriesStoreChannelItem>): ArrayList<SeriesStoreChannelItem> {
            val result = ArrayList<SeriesStoreChannelItem>()
            for (item in itemList) {
                val last = result.lastOrNull()
                if (item.header.isTypeD10()) {
                    if (last != null && last.header.isTypeD10()) {
                        last.typeD10Row = maxOf(last.typeD10Row, item.header.rows)
                    } else {
                        if (item.header.rows > 0) item.typeD10Row = item.header.rows
                        result.add(item)
                    }
                    val head = result.last()
                    head.typeD10HeaderMap[item.header.listId] = item.header
                    head.typeD10ContentMap[item.header.listId] = item.contentList
                } else {
                    result.add(item)
                }
            }
            return result
        }
    }

    private val repository = SeriesStoreRepository()

    val pageResult = MutableLiveData<ViewResult<SeriesStoreChannelPage>>()

    val localItemLiveData = MutableLiveData<LocalSeriesStoreChannelItem>()

    /**
     * The page from skipSeries [threshold] on. The first load of a page shows what it showed last
     * in this process, if anything, instead of asking again.
     */
    fun loadChannel(channelId: Long, schemeId: Long, threshold: Int, isStart: Boolean) {
        if (isStart) {
            val cached = synchronized(channelPageCache) { channelPageCache[cacheKey(channelId, schemeId)] }
            if (cached != null) {
                pageResult.value = ViewResult.Success(cached.copy(itemList = ArrayList(cached.itemList), isCache = true))
                return
            }
        }
        launchOnIO {
            val response = repository.getChannelDetail(schemeId, channelId, threshold)
            val data = response.data
            if (response.isSuccess) {
                data?.itemList = mergeTypeD10(data?.itemList ?: arrayListOf())
                pageResult.postValue(ViewResult.Success(data))
            } else {
                pageResult.postValue(ViewResult.Error(message = response.message))
            }
        }
    }

    /** Fetches the list [listId] again; a list that came back empty is handed on as null. */
    fun refreshChannelItem(schemeId: Long, channelId: Long, listId: Long) {
        launchOnIO {
            val response = repository.getVideoListDetail(schemeId, channelId, listId)
            if (response.isSuccess) {
                localItemLiveData.postValue(LocalSeriesStoreChannelItem(schemeId, channelId, listId, response.data))
            }
        }
    }

    fun saveChannelPage(channelId: Long, schemeId: Long, page: SeriesStoreChannelPage) {
        synchronized(channelPageCache) {
            channelPageCache[cacheKey(channelId, schemeId)] = page
        }
    }
}
