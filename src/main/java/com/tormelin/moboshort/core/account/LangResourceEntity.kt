/*
 * Holds one language resource read by Gson: id, name, file URL and the file's MD5, defaulting to
 * -1 and empty strings.
 */
package com.tormelin.moboshort.core.account

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class LangResourceEntity(
    @SerializedName("fileMD5") val strFileMD5 : String = "",
    @SerializedName("langId") val langId : Int = -1,
    @SerializedName("name") val name : String = "",
    @SerializedName("resourceUrl") val strResourceUrl : String = "",
): Serializable
