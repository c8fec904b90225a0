/*
 * Describes one sign-in card read by Gson: its numeric status and display text, card type, expiry
 * time and bonus amount.
 */
package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UserSignInCardEntity(

    @SerializedName("status")
    val status: Int = -1,

    @SerializedName("signInCardType")
    val signInCardType: Int = -1,

    @SerializedName("expireTime")
    val expireTime: Long = 0L,

    @SerializedName("bonus")
    val bonus: Int = 0,

    @SerializedName("statusStr")
    val statusStr: String = "",

) : Serializable
