/*
 * Wraps each series-store request in a suspend function: it builds a parameter map, turns it into
 * a body with VideoHttpRequest.createRequestBody, and runs the service call through
 * VideoHttpRequest.httpExecuteWithRetry, returning that VideoHttpResponse unchanged. Every method
 * reaches the service through one lazily created proxy per repository instance. Paged lists send
 * their offset as "skipSeries"; the detail calls also send ids.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.ForYouListApiEntity
import com.tormelin.moboshort.model.SearchHotKeySimpleListEntity
import com.tormelin.moboshort.model.SeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import com.tormelin.moboshort.model.SeriesStoreRankChannelPage
import com.tormelin.moboshort.model.SeriesStoreRankTabListApiEntity
import com.tormelin.moboshort.model.SeriesStoreTabListApiEntity
import com.tormelin.moboshort.repository.service.SeriesStoreApiService

class SeriesStoreRepository {
    
    /**
     * SYNCHRONIZED makes concurrent first calls from different threads build only one service, and
     * nothing is created until the first request.
     */
    private val apiServiceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createApiService()
    }
    
    private fun getApiService(): SeriesStoreApiService {
        return apiServiceLazy.value
    }
    
    suspend fun getTabList():
            VideoHttpResponse<SeriesStoreTabListApiEntity> {
        // An empty map means the request carries no business parameters, only whatever
        // createRequestBody adds on its own.
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().channelList(VideoHttpRequest.createRequestBody(hashMapOf<String, Any>()))
        }
    }
    
    suspend fun getSearchHotKeySimpleList():
            VideoHttpResponse<SearchHotKeySimpleListEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().simpleKeyAndHotList(VideoHttpRequest.createRequestBody(hashMapOf<String, Any>()))
        }
    }

    suspend fun getRankTabList():
            VideoHttpResponse<SeriesStoreRankTabListApiEntity> {
        // The channel id is fixed at 3 here, so callers cannot pick a different channel for the
        // rank tabs.
        val bizParamMap = hashMapOf<String, Any>("channelId" to 3)
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().subChannelList(VideoHttpRequest.createRequestBody(bizParamMap))
        }
    }
    
    suspend fun getRankChannelPage(listId: Long, skip: Int):
            VideoHttpResponse<SeriesStoreRankChannelPage> {
        val bizParamMap = hashMapOf<String, Any>(
            "listId" to listId,
            "skipSeries" to skip
        )
        // The map is built once, outside the block, so every attempt the retry helper makes sends
        // the same listId and skip values.
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().hotList(
                VideoHttpRequest.createRequestBody(bizParamMap)
            )
        }
    }

    suspend fun getForYouSeriesList(skip: Int):
            VideoHttpResponse<ForYouListApiEntity> {
        // skip is passed through unchecked, so a negative or oversized offset reaches the server
        // as is.
        val bizParamMap = hashMapOf<String, Any>(
            "skipSeries" to skip
        )
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().getForYouSeriesList(
                VideoHttpRequest.createRequestBody(bizParamMap)
            )
        }
    }

    suspend fun getChannelDetail(schemeId: Long, channelId: Long, skip: Int):
            VideoHttpResponse<SeriesStoreChannelPage> {
        // The schemeId parameter is sent under the key "schemaId".
        val bizParamMap = hashMapOf<String, Any>(
            "schemaId" to schemeId,
            "channelId" to channelId,
            "skipSeries" to skip
        )
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().channelDetail(
                VideoHttpRequest.createRequestBody(bizParamMap)
            )
        }
    }

    suspend fun getVideoListDetail(schemeId: Long, channelId: Long, listId: Long):
            VideoHttpResponse<SeriesStoreChannelItem> {
        // listId goes out as "videoListId" here, while getRankChannelPage sends its list id as
        // "listId".
        val bizParamMap = hashMapOf<String, Any>(
            "schemaId" to schemeId,
            "channelId" to channelId,
            "videoListId" to listId
        )
        return VideoHttpRequest.httpExecuteWithRetry {
            getApiService().videoListDetail(
                VideoHttpRequest.createRequestBody(bizParamMap)
            )
        }
    }
    
    companion object {
        /**
         * This is called only from the lazy holder, which fetches the proxy from VideoHttpRequest
         * by its interface class.
         */
        private fun createApiService(): SeriesStoreApiService {
            return VideoHttpRequest.getApiService(SeriesStoreApiService::class.java)
        }
    }
}
