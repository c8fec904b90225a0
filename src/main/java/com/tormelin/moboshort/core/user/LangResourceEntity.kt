/*
 * Gson model of one language resource file, giving its id, name, download URL and MD5 checksum; -1
 * and empty strings stand in when the response omits a field.
 */
package com.tormelin.moboshort.core.user

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class LangResourceEntity(

    @SerializedName("fileMD5")
    val strFileMD5: String = "",

    @SerializedName("langId")
    val langId: Int = -1,

    @SerializedName("name")
    val name: String = "",

    @SerializedName("resourceUrl")
    val strResourceUrl: String = ""
):Serializable
