/*
 * Gson-mapped description of one store tab: its channel, title, server-default flag and red-dot
 * flag, with isTypeRank telling rank tabs apart by channelType.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreTabEntity(
    @SerializedName("channelId")
    val channelId: Long = 0,
    @SerializedName("channelType")
    val channelType: Int = 0,
    @SerializedName("title")
    val title: String = "",
    // 服务器默认tab
    @SerializedName("isDefault")
    val isDefault: Int = 0,
    @SerializedName("needRedPoint")
    var needRedPoint: Int = 0,
    @SerializedName("extData")
    val extData: String = ""
) : Serializable {

    companion object {
        const val TYPE_FOR_YOU = 1                      // For you
        const val TYPE_HOME = 2                         // Home
        const val TYPE_RANK = 3                         // 榜单
    }

    /**
     * True only when channelType is 3; types 1, 2 and any unknown value give false.
     */
    fun isTypeRank() = channelType == TYPE_RANK
}
