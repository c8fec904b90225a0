package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * One purchase as the app asks for it: the store product (itemId; a subscription may name its
 * offer as "product:offer"), the shop item, the price shown to the user and the data passed
 * through to the pay server.
 */
data class PayRequestItem(
    // 0: a single purchase
    val productType: Int = 0,
    // 商品id（第三方商店）
    val itemId: String = "",
    val shopItemId: String = "",
    // 订单金额
    val orderPrice: String = "",
    val hwItemId: String = "",
    val couponId: String = "",
    val paySource: String = "",
    // 透传参数
    val payCustomData: String = "",
) : Serializable {
    // Set by CDPay from the subscription products the pay server lists
    var isSubscription: Boolean = false

    // Prefer the store's offer price of the subscription over its base plan
    var useGoogleOfferPrice: Boolean = false
}
