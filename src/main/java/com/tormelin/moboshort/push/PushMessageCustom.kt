/*
 * Holds the tracking fields decoded from a push message's custom JSON and turns them into an
 * OperationItem, which is built on the first getOperationItem call and then reused.
 */
package com.tormelin.moboshort.push

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class PushMessageCustom(
    @SerializedName("pushId")
    val pushId: String = "",

    @SerializedName("pushType")
    val pushType: String = "",

    @SerializedName("activityId")
    val activityId: String = "",

    @SerializedName("strategyId")
    val strategyId: String = "",

    @SerializedName("groupId")
    val groupId: String = "",

    @SerializedName("activityLink")
    val activityLink: String = "",

    @SerializedName("pushStyle")
    val pushStyle: String = "",
) : Serializable {
    /**
     * Declared in the class body, so it is outside the data class's equals, hashCode and copy; a
     * copy starts with no cached item.
     */
    private var mOperationItem: OperationItem? = null

    /**
     * Fields are read only on the first call; since they are all vals, the cached item always
     * matches them.
     */
    fun getOperationItem(): OperationItem {
        return mOperationItem ?: OperationItem(
            strategyId,
            activityId,
            "",
            groupId,
            0,
            0,
            activityLink
        ).also { mOperationItem = it }
    }
}
