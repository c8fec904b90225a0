/*
 * Search response split into main results and subtitle matches, each a rows-plus-total block that
 * defaults to empty.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchResultApiEntity(
    @SerializedName("mainData") val mainData: SearchResultDataEntity = SearchResultDataEntity(),
    @SerializedName("subtitlesData") val subtitlesData: SearchResultDataEntity = SearchResultDataEntity()
) : Serializable
