package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * The order behind a store purchase flow, kept until the store answers: the store's product type
 * (inapp/subs), the product, the order price and the pay server's order id (parameter) and link.
 */
data class LocalPurchaseItem(
    val productType: String,
    val itemId: String,
    val hwItemId: String,
    val orderPrice: String,
    val parameter: String,
    val jumpUrl: String,
) : Serializable
