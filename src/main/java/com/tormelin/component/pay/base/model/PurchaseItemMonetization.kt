package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * The store's localised price of one product (of one offer, for a subscription).
 */
data class PurchaseItemMonetization(
    val isSubscribe: Boolean,
    // The product id as asked for (a subscription keeps its ":offer" part)
    val itemId: String,
    val formattedPrice: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
    val subscriptionId: String? = null,
    val subscriptionToken: String? = null,
    val isHasTrial: Boolean = false,
) : Serializable
