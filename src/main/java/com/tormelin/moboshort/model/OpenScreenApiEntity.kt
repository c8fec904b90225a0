/*
 * Holds a JSON record mapped by Gson, plus a local update timestamp and series id, and derives an
 * end time from them.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class OpenScreenApiEntity(
    @SerializedName("expireTime")
    val expireTime: Long = 0,
    @SerializedName("activityResource")
    val activityResource: ActivityResourceEntity? = null,
    @SerializedName("paySource")
    val paySource: String = "",
    @SerializedName("strategyId")
    val strategyId: String = "",
    @SerializedName("activityId")
    val activityId: String = "",
    @SerializedName("positionId")
    val positionId: String = "",
    @SerializedName("activityType")
    val activityType: Int = 0,
    @SerializedName("exposeType")
    val exposeType: Int = 0,
    @SerializedName("groupId")
    val groupId: String = "",
    @SerializedName("activityLink")
    val activityLink: String = "",
    val lastUpdateTime: Long = System.currentTimeMillis(),
    var seriesId: Long = 0
) : Serializable {

    /**
     * expireTime is read as seconds, plus one extra second when positive, and added to
     * lastUpdateTime in milliseconds. For example, expireTime 5 gives lastUpdateTime + 6000, and 0
     * gives lastUpdateTime itself.
     */
    fun activityEndTime(): Long {
        return lastUpdateTime + (expireTime + if (expireTime > 0) 1 else 0) * 1000
    }

    /**
     * This is null when activityResource is null.
     */
    val openScreenActivityItem: ActivityItem?
        get() = activityResource?.activityItem
}
