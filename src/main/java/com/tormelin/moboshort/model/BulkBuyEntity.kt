/*
 * Holds one bulk-buy offer parsed by Gson: a title, a countdown value stored as expireTime, the
 * purchasable items and the activity identifiers. Every constructor parameter has a default, so
 * missing JSON keys fall back to empty strings, zeros or -1. The operationItem getter packs seven
 * of those identifiers into an OperationItem on first read and reuses it afterwards.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BulkBuyEntity(
    @SerializedName("itemType")
    val itemType: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("countdown")
    val expireTime: Long = -1,
    @SerializedName("normalItems")
    val itemList: ArrayList<BulkBuyItemEntity> = arrayListOf(),
    @SerializedName("paySource")
    val paySource: String = "",
    @SerializedName("activityId")
    val activityId: String = "",
    @SerializedName("groupId")
    val groupId: String = "",
    @SerializedName("strategyId")
    val strategyId: String = "",
    @SerializedName("positionId")
    val positionId: String = "",
    @SerializedName("activityType")
    val activityType: Int = 0,
    @SerializedName("exposeType")
    val exposeType: Int = 0,
    @SerializedName("activityLink")
    val activityLink: String = "",
) : Serializable {

    /**
     * This cache is declared in the body, so it is not part of equals, hashCode, toString or copy;
     * a copied entity starts with no cache.
     */
    private var mOperationItem: OperationItem? = null
    val operationItem: OperationItem
        get() {
            // The getter returns the cached item if present, otherwise builds one. apply runs on
            // both paths, so the first built instance is stored and returned again on later reads.
            return mOperationItem?.let {
                it
            } ?: kotlin.run {
                OperationItem(
                    strategyId = strategyId,
                    activityId = activityId,
                    positionId = positionId,
                    groupId = groupId,
                    activityType = activityType,
                    exposeType = exposeType,
                    activityLink = activityLink
                )
            }.apply {
                mOperationItem = this
            }
        }

}
