/*
 * Wraps the video backend's series, episode, recommendation and watch-log calls behind one shared
 * repository. Each method builds its request, either as a parameter map passed to
 * VideoHttpRequest.createRequestBody or as a bare ID. It runs the service call inside
 * VideoHttpRequest.httpExecuteWithRetry and returns the resulting response wrapper. The service is
 * created on first use, and callers reach the repository only through getInstance.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.SeriesDetailApiEntity
import com.tormelin.moboshort.repository.service.VideoApiService

/**
 * 剧集表Repository
 * 封装API操作和数据转换逻辑
 */
class VideoRepository private constructor() {
    /**
     * A synchronized lazy builds the service at most once, even when several coroutines read
     * apiService for the first time together.
     */
    private val apiServiceLazy = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        VideoHttpRequest.getApiService(VideoApiService::class.java)
    }
    private val apiService: VideoApiService get() = apiServiceLazy.value

    suspend fun reportWatchEpisLog(
        seriesId: Long,
        episId:Long,
        episNum:Int
    ): VideoHttpResponse<Unit> {
        val bizParamMap = hashMapOf<String,Any>()
        bizParamMap["seriesId"] = seriesId
        bizParamMap["episId"] = episId
        bizParamMap["episNum"] = episNum
        // The map is filled once, outside the retry block, so every retried request sends the same
        // ts value.
        bizParamMap["ts"] = System.currentTimeMillis()

        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.reportWatchEpisLog(VideoHttpRequest.createRequestBody(bizParamMap))
        }
    }

    suspend fun getSeriesDetail(seriesId:Long, episId:Long? = null): VideoHttpResponse<SeriesDetailApiEntity> {
        val bizParamMap = hashMapOf<String,Any>()
        bizParamMap["seriesId"] = seriesId
        // When episId is null the key is left out of the body instead of being sent as null.
        if (episId != null) {
            bizParamMap["episId"] = episId
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getSeriesDetail(VideoHttpRequest.createRequestBody(bizParamMap))
        }
    }

    suspend fun getReturnSeriesRecommend(seriesId: Long): VideoHttpResponse<List<SeriesDetailApiEntity>> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getReturnSeriesRecommend(seriesId)
        }
    }

    suspend fun getEpisList(seriesId: Long,pageIndex: Int = 1, pageSize: Int = 99999999): VideoHttpResponse<EpisListApiEntity> {
        val bizParamMap = hashMapOf<String,Any>()
        bizParamMap["seriesId"] = seriesId
        bizParamMap["pageNo"] = pageIndex
        bizParamMap["pageSize"] = pageSize

        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getEpisList(VideoHttpRequest.createRequestBody(bizParamMap))
        }.apply {
            // The requested seriesId is written onto the returned list only on success with data.
            // Failed or empty responses come back unchanged.
            if (isSuccess && data != null) {
                data?.seriesId = seriesId
            }
        }
    }

    suspend fun getEpisDetail(episId: Long): VideoHttpResponse<EpisDetailEntity> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getEpisDetail(episId)
        }
    }

    suspend fun getEndSeriesRecommend(seriesId: Long): VideoHttpResponse<List<SeriesDetailApiEntity>> {
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.getEndSeriesRecommend(seriesId)
        }
    }

    companion object {
        @Volatile
        private var instance: VideoRepository? = null

        fun getInstance(): VideoRepository {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: VideoRepository().also { instance = it }
            }
        }
    }
}
