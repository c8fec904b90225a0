/*
 * Holds a series detail response mapped from JSON by Gson: the series, an optional episode and the
 * activity fields. getOperationItem turns the activity fields into one OperationItem, built on
 * first use and kept for later calls.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesDetailApiEntity(
    @SerializedName("seriesVO")
    val seriesEntity: SeriesEntity = SeriesEntity(),
    @SerializedName("episVO")
    val episDetailEntity: EpisDetailEntity? = null,
    @SerializedName("activityId")
    val activityId: String? = null,
    @SerializedName("groupId")
    val groupId: String? = null,
    @SerializedName("strategyId")
    val strategyId: String? = null,
    @SerializedName("positionId")
    val positionId: String? = null,
    @SerializedName("activityType")
    val activityType: Int? = null,
    @SerializedName("exposeType")
    val exposeType: Int? = null,
    @SerializedName("activityLink")
    val activityLink: String? = null,
) : Serializable {

    /**
     * Declared in the class body, so equals, hashCode and copy ignore it, and a copy builds its
     * own item.
     */
    private var mOperationItem: OperationItem? = null

    fun getOperationItem(): OperationItem {
        if (mOperationItem == null) {
            // Missing fields fall back to "0", 0 or an empty link, so a response without an
            // activity still yields an item.
            mOperationItem = OperationItem(
                strategyId ?: "0",
                activityId ?: "0",
                positionId ?: "0",
                groupId ?: "0",
                activityType ?: 0,
                exposeType ?: 0,
                activityLink ?: "")
        }
        // Non-null here because the branch above filled the cache.
        return mOperationItem!!
    }
}
