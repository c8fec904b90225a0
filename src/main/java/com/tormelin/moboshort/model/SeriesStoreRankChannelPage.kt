/*
 * Holds one ranking page with a description and its series. itemList is a val here, so the list
 * object is fixed but its contents can change.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreRankChannelPage(

    @SerializedName("skipSeries")
    val skipSeries: Int = 0,

    @SerializedName("desc")
    val desc: String = "",

    @SerializedName("series")
    val itemList: ArrayList<SeriesStoreRankChannelItem> = ArrayList(),

    var isCache: Boolean = false

):Serializable
