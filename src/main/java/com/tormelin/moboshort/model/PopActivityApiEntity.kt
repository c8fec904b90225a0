/*
 * Holds one pop-up activity record that Gson fills from JSON, with defaults for fields the JSON
 * leaves out, and builds an OperationItem from those fields on first request, reusing it
 * afterwards.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class, which Gson fills by reflection.
 */
@Keep
data class PopActivityApiEntity(
    @SerializedName("activityResource")
    val activityResource: ActivityResourceEntity? = null,
    @SerializedName("paySource")
    val paySource: String = "",
    @SerializedName("title")
    val title: String = "",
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
    @SerializedName("activityLink")
    val activityLink: String = "",
    @SerializedName("groupId")
    val groupId: String = "",
    @SerializedName("sfStrategyId")
    val sfStrategyId: String = ""
): Serializable {
    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it, and a
     * copy starts with no cached item.
     */
    private var mOperationItem: OperationItem? = null

    /**
     * The cached item can't go stale because every field it reads is a val.
     */
    fun getOperationItem(): OperationItem {
        if (mOperationItem == null) {
            mOperationItem = OperationItem(
                strategyId,
                activityId,
                positionId,
                groupId,
                activityType,
                exposeType,
                activityLink,
                sfStrategyId
            )
        }

        // On this path the branch above has just set the field, so the assertion holds.
        return mOperationItem!!
    }
}
