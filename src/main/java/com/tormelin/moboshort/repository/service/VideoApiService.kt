package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.SeriesDetailApiEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 剧集与播放相关接口
 */
interface VideoApiService {

    // 播放记录日志 {seriesId, episId, episNum, ts}
    @POST("video/app/epis/watchLog")
    suspend fun reportWatchEpisLog(@Body requestBody: RequestBody): VideoHttpResponse<Unit>

    // 剧详情与续播集 {seriesId, episId?}
    @POST("video/app/series/detail")
    suspend fun getSeriesDetail(@Body requestBody: RequestBody): VideoHttpResponse<SeriesDetailApiEntity>

    // 退出播放页推荐
    @POST("video/app/series/{seriesId}/returnRecommend")
    suspend fun getReturnSeriesRecommend(@Path("seriesId") seriesId: Long): VideoHttpResponse<List<SeriesDetailApiEntity>>

    // 剧集列表 {seriesId, pageNo, pageSize}
    @POST("video/app/epis/list")
    suspend fun getEpisList(@Body requestBody: RequestBody): VideoHttpResponse<EpisListApiEntity>

    // 单集详情（播放地址、字幕、解锁信息）
    @POST("video/app/epis/{episId}/detail")
    suspend fun getEpisDetail(@Path("episId") episId: Long): VideoHttpResponse<EpisDetailEntity>

    // 播完推荐
    @POST("video/app/series/{seriesId}/endRecommend")
    suspend fun getEndSeriesRecommend(@Path("seriesId") seriesId: Long): VideoHttpResponse<List<SeriesDetailApiEntity>>
}
