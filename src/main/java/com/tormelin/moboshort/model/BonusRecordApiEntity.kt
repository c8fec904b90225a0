/*
 * Holds a list of bonus record rows and the total count, defaulting to empty and zero.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BonusRecordApiEntity(
    @SerializedName("rows")
    val list: ArrayList<BonusRecordItemEntity> = arrayListOf(),
    @SerializedName("total")
    val totalNum: Long = 0
) : Serializable
