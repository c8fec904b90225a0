/*
 * Holds a sign-in task's watch progress: episodes watched, streak count and the bonus rules that
 * Gson parses from bonusRules.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * bonusRules defaults to an empty list, and watchedCount is the only var, so it can change after
 * parsing.
 */
@Keep
data class UserSignInTaskListTaskWatchDetail(
    // 已观看剧集数
    @SerializedName("watchedCount") var watchedCount: Int = 0,
    // 连看集数
    @SerializedName("maxWatchCount") val maxWatchCount: Int = 0,
    // 观影规则
    @SerializedName("bonusRules") val bonusRules: ArrayList<UserSignInTaskListTaskTVRule> = arrayListOf(),
) : Serializable
