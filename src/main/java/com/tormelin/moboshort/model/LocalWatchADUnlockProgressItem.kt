/*
 * Holds a series, episode and position; only unlockEntity is mutable and nullable.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

@Keep
data class LocalWatchADUnlockProgressItem(
    val seriesId: Long,
    val episId: Long,
    val position: Int, //位置第几次
    var unlockEntity: UnlockEntity?
)
