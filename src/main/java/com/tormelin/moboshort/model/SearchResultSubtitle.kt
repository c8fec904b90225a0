/*
 * Subtitle text tied to an episode by episId and episNum; zero or empty marks a missing key.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchResultSubtitle(
    @SerializedName("episId")
    val episId: Int = 0,
    @SerializedName("episNum")
    val episNum: Int = 0,
    @SerializedName("subtitles")
    val subtitles: String = ""
): Serializable
