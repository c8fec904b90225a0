/*
 * Wraps one page of unlock records: the item list comes from JSON key "rows" and the count from
 * "total".
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * totalNum is a separate value from the list, so it need not equal watchHistoryList's size.
 */
@Keep
data class UnlockRecordApiEntity(
    @SerializedName("rows")
    val watchHistoryList: ArrayList<UnlockRecordItemEntity> = arrayListOf(),
    @SerializedName("total")
    val totalNum: Long = 0L,
) : Serializable
