/*
 * Pairs an effectiveTime, which defaults to -1, with a mutable seriesId that, unlike
 * effectiveTime, has no SerializedName key.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class AccountMaxLimitFreeCard(
    @SerializedName("effectiveTime")
    val effectiveTime: Long = -1L,
    var seriesId: Long = 0L
):Serializable
