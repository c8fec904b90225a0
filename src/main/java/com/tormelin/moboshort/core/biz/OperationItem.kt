/*
 * Immutable record of one operation entry's ids, type codes and link, Serializable so it can be
 * passed whole.
 */
package com.tormelin.moboshort.core.biz

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Only sfStrategyId has a default, an empty string, so callers must supply every other field.
 */
@Keep
data class OperationItem(
    val strategyId: String,
    val activityId: String,
    val positionId: String,
    val groupId: String,
    val activityType: Int,
    val exposeType: Int,
    val activityLink: String,
    val sfStrategyId: String = "",
) :Serializable
