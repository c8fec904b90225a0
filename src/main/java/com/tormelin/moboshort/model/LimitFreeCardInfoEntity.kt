/*
 * Carries a card's type, validity text, expiry time and status, which Gson fills from JSON keys of
 * the same names; each field defaults to zero or empty.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class LimitFreeCardInfoEntity(
    @SerializedName("cardType")
    val cardType: Int = 0,  // 免限卡类型
    @SerializedName("effectiveTimeDesc")
    val effectiveTimeDesc: String = "",  // 限时免限卡有效期描述
    @SerializedName("expireTime")
    val expireTime: Long = 0L,   //付费限时限免过期时间
    @SerializedName("status")
    val status: Int = 0,    // 有效性
) : Serializable
