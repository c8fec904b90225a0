/*
 * Bundles what a video-page payment needs: the server pay code, the local PayRequestItem, payment
 * method info, the recharge target and its extra parameter, and a local recharge event.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.component.pay.base.model.PayRequestItem
import java.io.Serializable

/**
 * There are no defaults or SerializedName keys, so this is built in code; only channelExtInfo may
 * be null.
 */
@Keep
data class VideoPagePayRequestItem(
    // 后台支付码
    val payCodeServer: Int,
    // 支付请求本地信息
    val payRequestItem: PayRequestItem,
    // 支付方式相关信息
    val paymentTypeInfo: PaymentTypeInfo,
    // 充值目标
    val rechargeTarget: Int,
    // 充值扩展参数
    val rechargeExtParam: String,
    // 本地充值事件对象
    val localRechargeEventModel: LocalRechargeEventModel,
    //渠道上报充值额外信息
    val channelExtInfo: String?
) : Serializable
