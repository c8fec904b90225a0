package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * The pay server's answer to a new order: for a store purchase, parameter is the order id (it goes
 * to the store as the obfuscated account and profile id); for a third-party payment, parameter
 * holds the payment links and jumpUrl the short link.
 */
data class PayCreateOrderResult(
    val parameter: String = "",
    val jumpUrl: String = "",
) : Serializable
