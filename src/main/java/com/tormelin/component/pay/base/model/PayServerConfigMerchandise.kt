package com.tormelin.component.pay.base.model

import com.tormelin.component.pay.base.CDPay

import java.io.Serializable

/**
 * The Merchandise (商品) info.
 * Holds a list of Category (商品code) data class
 * 用于列出商品下的各种商品code
 *
 * @property id Merchant identifier, defaults to the configured merchant id
 * @property name Merchandise name
 */
data class PayServerConfigMerchandise(
    var id: Long = CDPay.merchantId,
    var name: String = CDPay.mMerchandiseName,
    var rate: Int = 100,
    val categoryList: ArrayList<PayServerConfigCategory> = arrayListOf(),
) : Serializable
