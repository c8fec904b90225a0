/*
 * Holds one page of a store channel's series from JSON. itemList reads the seriesList key, and
 * isCache, which has no annotation, stays false unless set.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreChannelPage(

    @SerializedName("skipSeries")
    val skipSeries: Int = 0,

    @SerializedName("channelId")
    val channelId: Long = 0L,

    @SerializedName("seriesList")
    var itemList: ArrayList<SeriesStoreChannelItem> = ArrayList(),

    var isCache: Boolean = false

):Serializable
