package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One playable source of an episode: its URL, width (resolution, e.g. 720), container and codec.
 * Every field has a default, so EpisMedium() is the empty placeholder.
 */
@Keep
data class EpisMedium(
    @SerializedName("mediaUrl") val mediaUrl: String = "",
    @SerializedName("resolution") val resolution: Int = 0,
    @SerializedName("mediumFormat") val mediumFormat: MediumFormat = MediumFormat.MP4,
    @SerializedName("codec") val codec: Codec = Codec.H264,
) : Serializable
