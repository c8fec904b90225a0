/*
 * Holds one episode's data parsed by Gson under these serialized names. Every parameter has a
 * default, so absent JSON fields keep these values.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class EpisItemEntity(
    @SerializedName("episId")
    val episId: Long = 0,

    @SerializedName("episNum")
    val episNum: Int = 0,

    @SerializedName("isFree")
    val isFree: Boolean = false,

    @SerializedName("isLock")
    var isLock: Boolean = false,

    @SerializedName("price")
    val price: Long = 0,

    @SerializedName("isRedLock")
    val isRedLock: Boolean = false,

    @SerializedName("isPlayAhead")
    val isPlayAhead: Boolean = false,

    @SerializedName("episTip")
    val episTip: String? = null,
) : Serializable
