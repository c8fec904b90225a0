/*
 * Immutable, Serializable record of one recharge action: the page and element it came from, the
 * amounts and payment details, and optional strategy identifiers.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Only subscriptionDays, seriesId and the trailing nullable fields have defaults, so every other
 * value must be passed.
 */
@Keep
data class LocalRechargeEventModel(
    val pageId: String,
    val pageName: String,
    val elementId: String,
    val elementName: String,
    val elementType: Int,
    val czlx: String,// 0：单次付费，1：连续包月
    val rechargeAmount: Double, // 开通金额
    val presentGift: Double, // 赠送余额
    val subscriptionDays: Int = 0,// 开通天数
    val realRecharge: Double, // 实际价格
    val zffs: String,
    val seriesId: Long = 0,
    // --所有支付时候都需要上报的内容--//
    val activityId: String? = null,
    val eventStrategyId: String? = null,
    val groupId: String? = null,
    val sfzfStrategyId: String? = null,
    val preZffs: String? = null,
): Serializable
