/*
 * Bundles a resolution with a required EpisMedium and a fallback that defaults to null.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class PlayMediaConfig(
    val resolution: Int,
    val defaultConfig: EpisMedium,
    val fallConfig: EpisMedium? = null,
) : Serializable
