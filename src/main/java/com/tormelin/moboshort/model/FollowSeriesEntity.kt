/*
 * Holds one followed series decoded by Gson from JSON, with a nested LimitFreeCardInfoEntity that
 * stays null when its key is absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * isSelected is the only mutable property and has no SerializedName, so Gson matches it by field
 * name and it starts false.
 */
@Keep
data class FollowSeriesEntity(
    @SerializedName("coverUrl")
    val coverUrl: String = "",
    @SerializedName("isFollow")
    val isFollow: Boolean = false,
    @SerializedName("lastEpis")
    val lastEpis: Int = 0,
    @SerializedName("limitFreeCardInfo")
    val limitFreeCardInfo: LimitFreeCardInfoEntity? = null,
    @SerializedName("publishStatus")
    val publishStatus: Int = 0,
    @SerializedName("seriesId")
    val seriesId: Long = 0L,
    @SerializedName("seriesName")
    val seriesName: String = "",
    @SerializedName("watchNum")
    val watchNum: Int = 0,
    @SerializedName("discountText")
    val discountText: String = "",
    var isSelected: Boolean = false,
) : Serializable
