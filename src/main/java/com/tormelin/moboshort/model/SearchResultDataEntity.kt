/*
 * Series rows plus a total count that is read separately from JSON, not computed from rows.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchResultDataEntity(
    @SerializedName("rows") val rows: ArrayList<SeriesEntity> = arrayListOf(),
    @SerializedName("total") val total: Int = 0
): Serializable
