/*
 * Declares the search calls: a results page, name suggestions for a typed key, and the keys and
 * hot list for the search home. Each is a suspend Retrofit POST with a caller-built body.
 */
package com.tormelin.moboshort.repository.service

import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.SearchKeyAndHotListApiEntity
import com.tormelin.moboshort.model.SearchResultApiEntity
import java.util.ArrayList
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * seriesNameListByKey returns a plain ArrayList of strings, so suggestions need no model class.
 */
interface SearchApiService {

    /**
     * 搜索
     */
    @POST("video/app/search/pageByEs")
    suspend fun pageByEs(@Body requestBody: RequestBody): VideoHttpResponse<SearchResultApiEntity>


    /**
     * 搜索联想
     */
    @POST("video/app/search/seriesNameListByKey")
    suspend fun seriesNameListByKey(@Body requestBody: RequestBody): VideoHttpResponse<ArrayList<String>>


    /**
     * 搜索首页通用
     */
    @POST("video/app/search/keyAndHotList")
    suspend fun keyAndHotList(@Body requestBody: RequestBody): VideoHttpResponse<SearchKeyAndHotListApiEntity>

}
