package com.tormelin.component.pay.base.model

import java.io.Serializable

/**
 * Configuration of the pay module: the pay protocol version, the app and merchant at the pay
 * server, the pay server's host, the app's key there and the merchandise name shown for orders.
 */
data class CDComponentPayConfigs(
    val version: Int,
    val appId: Long,
    val merchantId: Long,
    val serverHost: String,
    val key: String,
    val merchandiseName: String,
) : Serializable
