/*
 * Bundles an activity item, an optional coin-shop item, an optional recharge-card item and a
 * payment-type list that defaults to empty rather than null.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ActivityResourceEntity(
    @SerializedName("activityItem") val activityItem: ActivityItem? = null,
    @SerializedName("item") val coinShopItemEntity: CoinShopItemEntity? = null,
    @SerializedName("vipItem") val cardItemEntity: RechargeCardItemEntity? = null,
    @SerializedName("payInfoList") val paymentList: ArrayList<PaymentTypeInfo> = arrayListOf(),
):Serializable
