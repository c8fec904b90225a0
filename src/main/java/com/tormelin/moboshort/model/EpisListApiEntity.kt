package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A series' episode list with the viewer's standing in it: VIP or limited free card (level 2 VIP,
 * 3 limited card, as EpisListAdapter draws the locks), whether the series is still ongoing and its
 * update notes. seriesId is filled in by VideoRepository.getEpisList.
 */
@Keep
data class EpisListApiEntity(
    @SerializedName("seriesId") var seriesId: Long = 0,
    @SerializedName("itemList") val itemList: ArrayList<EpisItemEntity> = arrayListOf(),
    @SerializedName("isVIP") val isVIP: Boolean = false,
    @SerializedName("isLimitedCard") val isLimitedCard: Boolean = false,
    @SerializedName("level") val level: Int = 0,
    @SerializedName("ongoing") val ongoing: Boolean = false,
    @SerializedName("updateTitle") val updateTitle: String? = null,
    @SerializedName("updateDesc") val updateDesc: String? = null,
    @SerializedName("updateCycleTip") val updateCycleTip: String? = null,
    @SerializedName("seriesKrLevelVO") val seriesLevelEntity: SeriesLevelEntity? = null,
) : Serializable
