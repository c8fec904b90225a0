package com.tormelin.moboshort.ui.bonuscenter

import com.tormelin.moboshort.model.ExtraTaskEntity

/**
 * Only watchExtraTask is required; the task, type and id default to null.
 */
data class LocalBonusCenterWatchRewardExtData(
    val watchExtraTask: Boolean,
    val extraTaskEntity: ExtraTaskEntity? = null,
    val watchTaskType: Int? = null,
    val taskId: String? = null
)
