/*
 * Describes one unlock record row: its series and episode, cover, follow flag, publish and
 * purchase type codes, and creation time.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * bulkBuyContent is read from the JSON key "title", not from a key of its own name, and the
 * numeric fields default to zero.
 */
@Keep
data class UnlockRecordItemEntity(
    @SerializedName("coverUrl")
    val coverUrl: String = "",
    @SerializedName("episId")
    val episId: Long = 0,
    @SerializedName("isFollow")
    val isFollow: Boolean = false,
    @SerializedName("publishStatus")
    val publishStatus: Int = 0,
    @SerializedName("seriesId")
    val seriesId: Long = 0,
    @SerializedName("seriesName")
    val seriesName: String = "",
    @SerializedName("episNum")
    val episNum: Int = 0,
    @SerializedName("createTime")
    val createTime: Long = 0L,
    @SerializedName("title")
    val bulkBuyContent: String = "",
    @SerializedName("purchaseType")
    val purchaseType:  Int = 0
) : Serializable
