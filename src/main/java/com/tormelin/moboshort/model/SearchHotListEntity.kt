/*
 * Ranking block decoded by Gson, holding a title, description and series list; every field has a
 * default, so a missing JSON key yields zero, empty text or an empty list.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchHotListEntity(
    @SerializedName("skipSeries")
    val skipSeries: Int = 0,
    @SerializedName("desc")
    val desc: String = "",
    @SerializedName("series")
    val series: ArrayList<SearchHotEntity> = arrayListOf(),
    @SerializedName("rankingCode")
    val rankingCode: Int = 0,
    @SerializedName("title")
    val title: String = "",
): Serializable
