/*
 * Holds a watch-history response: the JSON "rows" fill watchHistoryList and "total" fills
 * totalNum.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Missing keys leave an empty list and a total of zero.
 */
@Keep
data class WatchHistoryApiEntity(
    // 列表数据
    @SerializedName("rows") val watchHistoryList: ArrayList<WatchHistoryItemEntity> = arrayListOf(),
    // 观看历史数量
    @SerializedName("total") val totalNum: Long = 0,
) : Serializable
