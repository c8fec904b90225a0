/*
 * Builds request maps for three search calls, wraps each into a body with
 * VideoHttpRequest.createRequestBody, and sends it through the shared retrying executor on a
 * lazily created API service. Each method is a suspend function returning a nullable wrapped
 * response, so callers must invoke it from a coroutine.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.SearchKeyAndHotListApiEntity
import com.tormelin.moboshort.model.SearchResultApiEntity
import com.tormelin.moboshort.repository.service.SearchApiService

class SearchRepository {

    // 懒加载 API Service
    private val apiService: SearchApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        VideoHttpRequest.getApiService(SearchApiService::class.java)
    }

    /**
     * 搜索结果分页请求
     * 
     * @param searchKeyword 搜索关键字
     * @param searchType 搜索类型
     * @param mainPageNo 主结果分页码
     * @param subtitlePageNo 字幕搜索分页码
     */
    suspend fun searchVideos(
        searchKeyword: String,
        searchType: Int,
        mainPageNo: Int,
        subtitlePageNo: Int
    ): VideoHttpResponse<SearchResultApiEntity>? {
        val requestParams = hashMapOf<String, Any>().apply {
            this["searchType"] = searchType
            this["searchKey"] = searchKeyword
            // Main results and subtitle matches are paged separately, each with a fixed page size
            // of 20, so callers track the two page numbers independently.
            this["mainReq"] = hashMapOf<String, Any>().apply {
                this["pageNo"] = mainPageNo
                this["pageSize"] = 20
            }
            this["subtitlesReq"] = hashMapOf<String, Any>().apply {
                this["pageNo"] = subtitlePageNo
                this["pageSize"] = 20
            }
        }

        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.pageByEs(VideoHttpRequest.createRequestBody(requestParams))
        }
    }

    /**
     * "大家都在搜"列表
     */
    suspend fun getSearchKeyAndHotList(): VideoHttpResponse<SearchKeyAndHotListApiEntity>? {
        return VideoHttpRequest.httpExecuteWithRetry {
            // Sends an empty parameter map as the body, since this call takes no search input.
            apiService.keyAndHotList(VideoHttpRequest.createRequestBody(hashMapOf<String, Any>()))
        }
    }

    /**
     * 搜索联想词
     * 
     * @param searchKeyword 搜索关键字
     */
    suspend fun getSearchHintList(searchKeyword: String): VideoHttpResponse<ArrayList<String>>? {
        val requestParams = hashMapOf<String, Any>().apply {
            this["searchKey"] = searchKeyword
            // Hints always request only the first page of up to 10 names.
            this["pageNo"] = 1
            this["pageSize"] = 10
        }

        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.seriesNameListByKey(VideoHttpRequest.createRequestBody(requestParams))
        }
    }

}
