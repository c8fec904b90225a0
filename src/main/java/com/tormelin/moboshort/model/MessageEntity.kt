/*
 * Maps a message from JSON with Gson; since every parameter has a default, Kotlin adds a no-arg
 * constructor, so absent keys keep these defaults.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class MessageEntity(
    @SerializedName("content")
    val content: String = "",
    @SerializedName("picture")
    val thumbnail: String = "",
    @SerializedName("bigPicture")
    val bigPicture: String = "",
    @SerializedName("messageType")
    val messageType: Int = 0
) : Serializable
