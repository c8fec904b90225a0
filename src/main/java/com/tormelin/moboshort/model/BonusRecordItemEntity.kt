/*
 * Holds one bonus record entry from JSON, keeping priceValue as text with a separate negative
 * flag, and time as a raw Long.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BonusRecordItemEntity(
    @SerializedName("title")
    val title: String = "",          //描述
    @SerializedName("time")
    val time: Long = 0,              //时间
    @SerializedName("value")
    val priceValue: String = "",     //数量
    @SerializedName("negative")
    val negative: Boolean = false    //是否负数
) : Serializable
