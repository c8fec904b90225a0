/*
 * Pairs a series with optional episode details, read from the seriesVO and episVO keys.
 * episDetailEntity stays null when episVO is absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreRankChannelItem(

    @SerializedName("seriesVO")
    val seriesEntity: SeriesEntity = SeriesEntity(),

    @SerializedName("episVO")
    val episDetailEntity: EpisDetailEntity? = null

):Serializable
