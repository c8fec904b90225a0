/*
 * Wraps the hot search keywords read from the keyList JSON key, defaulting to an empty list.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

@Keep
data class SearchHotKeySimpleListEntity(
    @SerializedName("keyList")
    val keyList: ArrayList<String> = arrayListOf()
) : Serializable
