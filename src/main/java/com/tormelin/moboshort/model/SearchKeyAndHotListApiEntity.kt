/*
 * Response pairing plain keyword strings with ranking blocks; either list stays empty when its
 * JSON key is absent.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SearchKeyAndHotListApiEntity(
    @SerializedName("keyList")
    val keyList: ArrayList<String> = arrayListOf(),
    @SerializedName("hotList")
    val hotList: ArrayList<SearchHotListEntity> = arrayListOf()
): Serializable
