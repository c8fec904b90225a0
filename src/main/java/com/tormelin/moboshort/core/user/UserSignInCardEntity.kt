/*
 * Describes one sign-in card from the server; status and signInCardType default to -1, so an
 * absent value stays apart from 0.
 */
package com.tormelin.moboshort.core.user

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UserSignInCardEntity(
    @SerializedName("status")
    val status: Int = -1,   //状态
    @SerializedName("signInCardType")
    val signInCardType: Int = -1,
    @SerializedName("expireTime")
    val expireTime: Long = 0L,
    @SerializedName("bonus")
    val bonus: Int = 0,
    @SerializedName("statusStr")
    val statusStr: String = "",
) : Serializable
