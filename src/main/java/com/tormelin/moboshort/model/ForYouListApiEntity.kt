/*
 * Wraps one Gson-decoded list of recommended series, mapping the JSON key series to the mutable
 * contentList.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ForYouListApiEntity(
    @SerializedName("skipSeries")
    val skipSeries: Int = 0,
    @SerializedName("series")
    var contentList: ArrayList<SeriesStoreChannelItemContent> = arrayListOf()
) : Serializable
