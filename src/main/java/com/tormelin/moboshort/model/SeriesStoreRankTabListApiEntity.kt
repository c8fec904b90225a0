/*
 * Gson wrapper for the rank tab entries under "items", defaulting to an empty list when the key is
 * absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreRankTabListApiEntity(
    @SerializedName("items")
    val items: ArrayList<SeriesStoreRankTabEntity> = arrayListOf()
) : Serializable
