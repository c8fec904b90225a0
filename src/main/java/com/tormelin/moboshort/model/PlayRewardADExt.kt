/*
 * Serializable record of two Long IDs and an Int position, none defaulted.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class PlayRewardADExt(
    val seriesId: Long,
    val episId: Long,
    val position: Int
) : Serializable
