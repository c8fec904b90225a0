/*
 * Pairs an optional VIP card item with an optional coin shop item, each null by default.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class MixPayItemEntity(
    @SerializedName("VipItem")
    val cardItem: RechargeCardItemEntity? = null,
    @SerializedName("Item")
    val payItem: CoinShopItemEntity? = null,
    var localStyle: MixPayLocalStyle = MixPayLocalStyle.UNDEFINE
) : Serializable
