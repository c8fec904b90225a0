/*
 * Serializable request to watch a reward ad at one episode position, with a nullable list of
 * platform ad items and the ad event data.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalPlayVideoRequestWatchRewardAd(
    val seriesId: Long,
    val episId: Long,
    val position: Int,
    val platformADConfig:ArrayList<ADItemEntity>?,
    val localADEventModel: LocalADEventModel,
):Serializable
