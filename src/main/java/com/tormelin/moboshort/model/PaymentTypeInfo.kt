package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
 * defaults for keys missing from the JSON. isDefault has no SerializedName, so its JSON key is
 * its field name.
 */
@Keep
data class PaymentTypeInfo(
    @SerializedName("ImgUrl") val imgUrl: String = "",
    @SerializedName("Code") val code: Int = 12,//支付code
    @SerializedName("MinMoney") val minMoney: Double = 0.0,
    @SerializedName("Tip") val tip: String = "",
    @SerializedName("ImgUrlBlack") val imgNightUrl: String = "", //暗黑模式图标
    @SerializedName("Href") val href: String = "", //跳转连接
    @SerializedName("PmId") val pmId: String = "",
    @SerializedName("Payment_Channel") val unifiedChannel: String = "",
    @SerializedName("StyleType") val styleType: Int = 0,
    @SerializedName("PayId") val payId: Int = 0,
    @SerializedName("ImgUrls")
    val imgUrls: ArrayList<String>? = null,
    @SerializedName("ZffsName") val zffsName: String? = null,
    @SerializedName("QtgmChannel") val qtgmChannel: String = "",
    @SerializedName("TpSide") val tpSide: Int = 0,
    @SerializedName("Bubble") val bubble: String = "", //气泡 tips
    val isDefault: Boolean = false
) : Serializable
