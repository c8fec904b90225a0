package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 *  评论列表
 */
@Keep
data class CommentSummaryPagesEntity(
    @SerializedName(value = "rows")
    val commentList: ArrayList<CommentSummaryDataEntity> = arrayListOf(),

    @SerializedName(value = "total")
    val total: Long = 0
) : Serializable
