/*
 * Holds one bonus rule for a sign-in watch task, read from JSON by Gson and Serializable so it can
 * be passed between components.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to 0, so a missing key reads as zero.
 */
@Keep
data class UserSignInTaskListTaskTVRule(
    // 已观影剧数
    @SerializedName("watchedCount") val watchedCount: Int = 0,
    // 获得次数
    @SerializedName("watchedGetBonus") val watchedGetBonus: Int = 0,
    // 领取状态
    @SerializedName("claimStatus") val claimStatus: Int = 0,
) : Serializable
