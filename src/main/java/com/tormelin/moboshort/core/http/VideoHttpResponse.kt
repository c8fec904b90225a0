/*
 * Wraps an API reply as code, message and optional payload, with a mutable error slot; isSuccess
 * compares code against the SUCCESS status.
 */
package com.tormelin.moboshort.core.http

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class VideoHttpResponse<T>(
    @SerializedName("code")
    val code: Int = VideoHttpStatusCode.UNKNOWN.code,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("data")
    val data: T? = null,
    var error: Exception? = null
) : Serializable {
    val isSuccess: Boolean
        get() = code == VideoHttpStatusCode.SUCCESS.code
}
