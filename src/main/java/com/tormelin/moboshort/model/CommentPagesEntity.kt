/*
 * Wraps one page of comments: the JSON "rows" array becomes commentList, and "total" becomes the
 * overall count.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class CommentPagesEntity(
    @SerializedName("rows")
    val commentList: ArrayList<CommentDataEntity> = arrayListOf(),
    @SerializedName("total")
    val total: Long = 0
) : Serializable
