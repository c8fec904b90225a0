package com.tormelin.moboshort.ui.seriesstore

import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreRankChannelPage
import com.tormelin.moboshort.repository.SeriesStoreRepository

/**
 * One rank list page by page (by skipSeries), and the list as shown last, kept for this process so
 * that a page built again starts from it.
 */
class SeriesStoreRankChannelViewModel : BaseViewModel() {

    companion object {
        private val rankPageCache = HashMap<Long, SeriesStoreRankChannelPage>()
    }

    private val repository = SeriesStoreRepository()

    val viewResult = MutableLiveData<ViewResult<SeriesStoreRankChannelPage>>()

    /**
     * The list [channelId] from skipSeries [page] on. The first load shows what the list showed
     * last in this process, if anything, instead of asking again.
     */
    fun loadPage(channelId: Long, page: Int, first: Boolean) {
        if (first) {
            val cached = synchronized(rankPageCache) { rankPageCache[channelId] }
            if (cached != null) {
                viewResult.value = ViewResult.Success(cached.copy(itemList = ArrayList(cached.itemList), isCache = true))
                return
            }
        }
        launchOnIO {
            val response = repository.getRankChannelPage(channelId, page)
            if (response.isSuccess) {
                viewResult.postValue(ViewResult.Success(response.data))
            } else {
                viewResult.postValue(ViewResult.Error(message = response.message))
            }
        }
    }

    fun cachePage(channelId: Long, page: SeriesStoreRankChannelPage) {
        synchronized(rankPageCache) {
            rankPageCache[channelId] = page
        }
    }
}
