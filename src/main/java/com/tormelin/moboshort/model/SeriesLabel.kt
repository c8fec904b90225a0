/*
 * Label stored in SeriesEntity under the labelVO key; being Serializable keeps SeriesEntity
 * serializable, and missing keys keep defaults.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesLabel(
    @SerializedName("label")
    val label: String = "",
    @SerializedName("labelType")
    val labelType: Int = 0,
    @SerializedName("icon")
    val icon: String = ""
) : Serializable
