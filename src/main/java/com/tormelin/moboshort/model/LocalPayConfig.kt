/*
 * Groups the ids and wallet settings of the current payment popup into one Serializable value, and
 * the wallet settings may be null.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalPayConfig(
    // 当前付款的弹窗对应的seriesId
    val seriesId: Long,
    // 当前付款的弹窗对应的episId
    val episId: Long,
    // 我的钱包的配置
    val payApiEntity: HalfPayApiEntity?
) : Serializable
