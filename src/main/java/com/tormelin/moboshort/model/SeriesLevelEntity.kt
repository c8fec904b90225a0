/*
 * Gson-mapped review count, kept as a String rather than a number, plus a list of icon strings;
 * absent keys keep defaults.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

@Keep
data class SeriesLevelEntity(
    @SerializedName("reviewNumber")
    val reviewNumber: String = "",
    @SerializedName("iconList")
    val iconList: ArrayList<String> = arrayListOf(),
) : Serializable {
}
