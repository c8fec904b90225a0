/*
 * Holds one recharge offer decoded from JSON, where SerializedName maps wire keys such as item,
 * vipItem and countdown onto differently named properties. Its strategy, activity, position and
 * group fields are bundled into a cached OperationItem, and isLimitedCard classifies the coin shop
 * entry.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

@Keep
data class ReturnRechargeApiEntity(
    @SerializedName("itemType")
    val itemType: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("item")
    val coinShopItem: CoinShopItemEntity? = null,
    @SerializedName("vipItem")
    val rechargeCardItem: RechargeCardItemEntity? = null,
    @SerializedName("activityItem")
    val activityItem: PayActivityItem? = null,
    @SerializedName("countdown")
    val expireTime: Long = -1,
    @SerializedName("payInfoList")
    val paymentList: ArrayList<PaymentTypeInfo> = arrayListOf(),
    @SerializedName("paySource")
    val paySource: String = "",
    @SerializedName("strategyId")
    val strategyId: String = "",
    @SerializedName("activityId")
    val activityId: String = "",
    @SerializedName("groupId")
    val groupId: String = "",
    @SerializedName("positionId")
    val positionId: String = "",
    @SerializedName("activityType")
    val activityType: Int = 0,
    @SerializedName("exposeType")
    val exposeType: Int = 0,
    @SerializedName("activityLink")
    val activityLink: String = "",
    @SerializedName("sfStrategyId")
    val sfStrategyId: String = "",
    var isDirty: Boolean = false
) : Serializable {

    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode and
     * copy, and a copied entity starts with it null.
     */
    private var mOperationItem: OperationItem? = null

    /**
     * The first call builds the item from eight fields and stores it through also. Later calls
     * return that same instance.
     */
    fun getOperationItem(): OperationItem = mOperationItem ?: OperationItem(
        strategyId,
        activityId,
        positionId,
        groupId,
        activityType,
        exposeType,
        activityLink,
        sfStrategyId
    ).also {
        mOperationItem = it
    }

    /**
     * True only when itemType is 1 and propType is 1 or 2. A null coinShopItem or propType yields
     * null, which the == true check turns into false.
     */
    fun isLimitedCard(): Boolean = itemType == 1 && coinShopItem?.propType?.let { it == 1 || it == 2 } == true
}
