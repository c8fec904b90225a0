package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *  评论列表
 */
@Keep
data class CommentSummaryEntity(
    @SerializedName(value = "accountId")
    val accountId: Long = 0,

    @SerializedName(value = "submitTotal")
    var submitTotal: Long = 0,

    @SerializedName(value = "submitTotalStr")
    val submitTotalStr: String = "",

    @SerializedName(value = "likeTotal")
    var likeTotal: Long = 0,

    @SerializedName(value = "likeTotalStr")
    val likeTotalStr: String = "",

    @SerializedName(value = "comments")
    val commentSummaryPagesEntity: CommentSummaryPagesEntity = CommentSummaryPagesEntity()
) : Serializable
