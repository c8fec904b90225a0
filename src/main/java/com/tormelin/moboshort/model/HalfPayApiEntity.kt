/*
 * Carries balances, pay items, payment channels and activity fields for a payment prompt, read
 * from capitalized JSON keys with empty or zero defaults. Two derived values are built on first
 * access and cached in private vars: an OperationItem made from the activity fields, and a
 * comma-joined channel string.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class HalfPayApiEntity(
    @SerializedName("BalancePrompt")
    val balancePrompt: String = "",
    @SerializedName("CoinsBalance")
    val coinsBalance: String = "",
    @SerializedName("BonusBalance")
    val bonusBalance: String = "",
    @SerializedName("EpisValue")
    val episValue: String = "",
    @SerializedName("PayItems")
    val halfPayItemList: ArrayList<HalfPayItem> = arrayListOf(),
    @SerializedName("PayInfoList")
    val paymentList: ArrayList<PaymentTypeInfo> = arrayListOf(),
    @SerializedName("PaySource")
    val paySource: String = "",

    @SerializedName("StrategyId")
    val strategyId: String = "",
    @SerializedName("ActivityId")
    val activityId: String = "",
    @SerializedName("GroupId")
    val groupId: String = "",
    @SerializedName("PositionId")
    val positionId: String = "",
    @SerializedName("ActivityType")
    val activityType: Int = 0,
    @SerializedName("ExposeType")
    val exposeType: Int = 0,
    @SerializedName("ActivityLink")
    val activityLink: String = "",
    @SerializedName("SfStrategyId")
    val sfStrategyId: String = "",

    val isDefault: Boolean = false

) : Serializable {
    /**
     * These caches are declared in the body, not the constructor, so equals, hashCode and copy
     * ignore them, and a copy starts with empty caches.
     */
    private var mOperationItem: OperationItem? = null
    val operationItem: OperationItem
        get() {
            // Since every source field is a val, building this once and reusing it cannot go stale
            // for this instance.
            val temp = mOperationItem ?: OperationItem(
                strategyId,
                activityId,
                positionId,
                groupId,
                activityType,
                exposeType,
                activityLink,
                sfStrategyId
            )
            mOperationItem = temp
            return temp
        }

    private var mPaymentListStr: String? = null
    fun getPaymentListStr(): String {
        if (mPaymentListStr != null) {
            return mPaymentListStr!!
        }

        // For two entries with channels "a" and "b" this gives "a,b". An empty list gives an empty
        // string, which is cached like any other result.
        mPaymentListStr = paymentList.joinToString(",") { it.qtgmChannel }
        return mPaymentListStr!!
    }
}
