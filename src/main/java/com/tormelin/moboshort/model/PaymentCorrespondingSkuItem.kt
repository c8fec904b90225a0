/*
 * Holds one payment SKU option read from JSON by Gson, each PascalCase key mapped onto a Kotlin
 * property through @SerializedName. Because it is Serializable, it can also go through Java
 * serialization, which succeeds only if any non-null nested PaymentTypeInfo is serializable too.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

@Keep
data class PaymentCorrespondingSkuItem(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Code") val code: Int = 12,
    @SerializedName("CodeValue") val codeValue: String = "",
    @SerializedName("ItemId") val itemId: String = "",
    @SerializedName("ShopPayType") val shopPayType: Int = 0,
    @SerializedName("ExtStr") val extStr: String = "",
    @SerializedName("Percentage") val percentage: String? = null,
    @SerializedName("SubTitle") val subTitle: String = "",
    @SerializedName("BtnText") val btnString: String = "",
    @SerializedName("SvipType") val svipType: Int = 0,
    @SerializedName("ChannelExtInfo") val channelExtInfo: String? = null,
    @SerializedName("IsNP") val isNP: Boolean = true,
    @SerializedName("TotalValue") val totalBonusValueStr: String? = null,
    @SerializedName("CoinInfo") val coinInfo: String? = null,
    @SerializedName("CustomData") val payCustomData: String? = null,
    @SerializedName("TotalBonusValue") val totalBonusValue: String? = null,
    @SerializedName("ToPayInfo") val toPaymentTypeInfo: PaymentTypeInfo? = null,
    @SerializedName("ImgUrls") val imgUrls: ArrayList<String>? = null,
    @SerializedName("IsHideFormatTitle") val isHideFormatTitle: Boolean = false,
    @SerializedName("Title") val title : String ?= null,
    @SerializedName("Price") val price : Double ?= null,
    @SerializedName("OriTitle") val oriTitle : String ?= null,
    @SerializedName("OriPrice") val oriPrice : Double ?= null,
    @SerializedName("PriceMoney") val priceMoney : Double ?= null,
) : Serializable
