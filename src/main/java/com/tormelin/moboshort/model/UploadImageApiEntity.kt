/*
 * Holds an image upload result: a picture string and a thumbnail string, both defaulting to empty.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UploadImageApiEntity(
    @SerializedName("pic")
    val pic: String = "",
    @SerializedName("thumbnail")
    val thumbnail: String = "",
) : Serializable
