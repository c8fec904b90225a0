/*
 * Bundles a series with its episode list and episode detail into one Serializable object.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ForYouSeriesCache(
    val seriesEntity: SeriesEntity,
    val episListApiEntity: EpisListApiEntity,
    val episDetailEntity: EpisDetailEntity
) : Serializable {
}
