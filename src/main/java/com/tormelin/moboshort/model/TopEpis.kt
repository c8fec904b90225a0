/*
 * Holds one episode's id, media URL and subtitles string, each read from the JSON key of the same
 * name.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An absent id falls back to 0 and absent strings to empty.
 */
@Keep
data class TopEpis(
    @SerializedName("episId")
    val episId: Long = 0L,
    @SerializedName("mediaUrl")
    val mediaUrl: String = "",
    @SerializedName("subtitles")
    val subtitles: String = "",
) : Serializable
