/*
 * Wraps a single JSON string field, thumbUpNumStr, that defaults to empty.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ThumbUpNumApiEntity(
    @SerializedName("thumbUpNumStr")
    val thumbUpNumStr: String = "",
): Serializable
