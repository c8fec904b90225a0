/*
 * Pairs a hot search series with an optional episode. seriesVO defaults to an empty SeriesEntity.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchHotEntity(
    @SerializedName("seriesVO")
    val seriesVO: SeriesEntity = SeriesEntity(),
    @SerializedName("episVO")
    val episVO: EpisDetailEntity? = null
) : Serializable
