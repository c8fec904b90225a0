/*
 * Holds VIP membership state read by Gson from isVip, status and expireTime; absent keys fall back
 * to false, 0 and 0.
 */
package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UserVIPEntity(
    @SerializedName("isVip")
    val isVIP: Boolean = false,
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("expireTime")
    val expireTime: Long = 0L,
) : Serializable
