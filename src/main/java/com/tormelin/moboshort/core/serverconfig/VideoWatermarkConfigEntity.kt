/*
 * Gson-mapped watermark settings: on by default, with a ts string and a string-to-string map read
 * from the JSON key "image".
 */
package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

@Keep
data class VideoWatermarkConfigEntity(
    @SerializedName("enable")
    val enable: Boolean = true,
    @SerializedName("ts")
    val ts: String = "",
    @SerializedName("image")
    val imageList: HashMap<String, String> = hashMapOf(),
) : Serializable
