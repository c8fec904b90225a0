/*
 * Serializable record tying a nullable SeriesStoreChannelItem to its scheme, channel and list ids.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalSeriesStoreChannelItem(
    val schemeId: Long,
    val channelId : Long,
    val listId: Long,
    val seriesStoreChannelItem: SeriesStoreChannelItem?
):Serializable
