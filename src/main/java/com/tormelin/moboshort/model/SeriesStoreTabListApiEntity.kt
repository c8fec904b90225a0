/*
 * Gson wrapper for the tab list response: the tabs under "channels" plus a schemeId, each
 * defaulting to an empty list or 0 when absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreTabListApiEntity(
    @SerializedName("channels")
    val channels: ArrayList<SeriesStoreTabEntity> = arrayListOf(), // tab数组
    @SerializedName("schemeId")
    val schemeId: Long = 0
) : Serializable
