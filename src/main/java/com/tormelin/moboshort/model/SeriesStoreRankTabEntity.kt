/*
 * Describes one ranking tab by list id, ranking type and title. Any key the JSON omits falls back
 * to zero or an empty string.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreRankTabEntity(

    @SerializedName("listId")
    val listId: Long = 0L,

    @SerializedName("rankingType")
    val rankingType: Int = 0,

    @SerializedName("title")
    val title: String = ""

):Serializable
