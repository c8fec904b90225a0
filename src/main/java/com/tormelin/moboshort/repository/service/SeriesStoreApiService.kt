/*
 * Declares the suspend Retrofit calls that fill the series store: the for-you list, channel tabs
 * and sub-channels, channel pages, video and hot rank lists, and simple hot keywords. Each posts a
 * caller-built RequestBody and parses the reply into VideoHttpResponse with its own model. Paging
 * or channel parameters travel only in that body, since no method takes path or query arguments.
 */
package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.ForYouListApiEntity
import com.tormelin.moboshort.model.SearchHotKeySimpleListEntity
import com.tormelin.moboshort.model.SeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import com.tormelin.moboshort.model.SeriesStoreRankChannelPage
import com.tormelin.moboshort.model.SeriesStoreRankTabListApiEntity
import com.tormelin.moboshort.model.SeriesStoreTabListApiEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface SeriesStoreApiService {
    /**
     * The path has no leading slash, so Retrofit resolves it relative to the base URL's path
     * rather than its host root.
     */
    @POST("video/app/series/getForYouSeriesList")
    suspend fun getForYouSeriesList(@Body requestBody: RequestBody): VideoHttpResponse<ForYouListApiEntity>

    /**
     * Returns the rank tab model, while channelList returns the store tab model; the two tab lists
     * are distinct types.
     */
    @POST("video/app/series/subChannelList")
    suspend fun subChannelList(@Body requestBody: RequestBody): VideoHttpResponse<SeriesStoreRankTabListApiEntity>

    // 视频榜单
    @POST("video/app/series/videoListDetail")
    suspend fun videoListDetail(@Body requestBody: RequestBody): VideoHttpResponse<SeriesStoreChannelItem>

    // 短剧商城tab
    @POST("video/app/series/channelList")
    suspend fun channelList(@Body requestBody: RequestBody): VideoHttpResponse<SeriesStoreTabListApiEntity>

    // 搜索简单热词
    @POST("video/app/search/simpleKeyAndHotList")
    suspend fun simpleKeyAndHotList(@Body requestBody: RequestBody): VideoHttpResponse<SearchHotKeySimpleListEntity>

    // /video/app/series/channelDetail
    @POST("video/app/series/channelDetail")
    suspend fun channelDetail(@Body requestBody: RequestBody): VideoHttpResponse<SeriesStoreChannelPage>

    // 热榜详情
    @POST("video/app/series/hotList")
    suspend fun hotList(@Body requestBody: RequestBody): VideoHttpResponse<SeriesStoreRankChannelPage>

}
