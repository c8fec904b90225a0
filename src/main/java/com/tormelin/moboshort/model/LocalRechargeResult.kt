package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The result (from der service) served to the local recharge
 */
@Keep
data class LocalRechargeResult(
    val rechargeTarget: Int = -1, //0 云端 1 google
    val rechargeExtParam: String = "", // 调起支付extParam
    val cdOrderId: String = "" // 本次充值订单ID
): Serializable
