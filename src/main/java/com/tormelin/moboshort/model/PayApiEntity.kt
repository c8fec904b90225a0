/*
 * Holds a payment-page response parsed by Gson, with empty defaults so absent keys still give
 * usable values. Two derived views are built lazily on first access and cached in private fields:
 * an OperationItem from the strategy and activity ids, and a comma-joined channel string.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.OperationItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class PayApiEntity(
    @SerializedName("BalancePrompt")
    val balancePrompt: String = "",
    @SerializedName("CoinsBalance")
    val coinsBalance: String = "",
    @SerializedName("BonusBalance")
    val bonusBalance: String = "",
    @SerializedName("EpisValue")
    val episValue: String = "",
    @SerializedName("PayInfoList")
    //支付通道
    val paymentList: ArrayList<PaymentTypeInfo> = arrayListOf(),
    @SerializedName("Items")
    //金币档位
    val coinShopItemList: ArrayList<CoinShopItemEntity> = arrayListOf(),
    @SerializedName("VipItems")
    //充值卡档位
    val rechargeCardItemList: ArrayList<RechargeCardItemEntity> = arrayListOf(),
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
    val isDefault: Boolean = false,
    ) : Serializable {

    /**
     * Declared in the class body, so neither cache takes part in equals, hashCode or copy, and a
     * copied instance rebuilds its own values.
     */
    private var mOperationItem: OperationItem? = null

    private var mPaymentListStr: String? = null

    /**
     * Built once from the current fields, then the same OperationItem instance is returned on
     * every later call.
     */
    fun getOperationItem(): OperationItem = (mOperationItem ?: OperationItem(
        strategyId,
        activityId,
        positionId,
        groupId,
        activityType,
        exposeType,
        activityLink,
        sfStrategyId,
    )).also {
        mOperationItem = it
    }

    /**
     * Joins each payment type's qtgmChannel, so channels a and b give "a,b"; an empty list gives
     * "", which is cached too, and later changes to paymentList are not reflected.
     */
    val paymentListStr: String
        get() = mPaymentListStr ?: paymentList.joinToString(",") { it.qtgmChannel }
            .apply {
                mPaymentListStr = this
            }
}
