package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The wallet's limited-time free card.
 */
@Keep
data class UserLimitedCardEntity(
    @SerializedName("status")
    val status: Int = 0,

    @SerializedName("effectiveTimeDesc")
    val effectiveTimeDesc: String = "",
) : Serializable
