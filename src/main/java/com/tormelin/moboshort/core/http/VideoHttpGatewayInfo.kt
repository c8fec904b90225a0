/*
 * Holds the gateway host read from the JSON field "center", empty when that field is absent; @Keep
 * stops shrinking from renaming the type that Gson maps.
 */
package com.tormelin.moboshort.core.http

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class VideoHttpGatewayInfo(
    @SerializedName("center")
    val host: String = "",
) : Serializable
