/*
 * Serializable request to watch a link ad at one episode position, with the target href, the task
 * seconds, the ad event data and an optional unlock entity.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalPlayVideoRequestWatchLinkAd(
    val seriesId: Long,
    val episId: Long,
    val position: Int,
    val href: String,
    val taskSeconds: Int,
    val localADEventModel: LocalADEventModel,
    val unlockEntity: UnlockEntity? = null
) : Serializable
