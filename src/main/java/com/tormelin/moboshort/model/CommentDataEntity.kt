/*
 * Holds one comment and its nested replies as Gson reads it from JSON, plus three fields without
 * @SerializedName that carry display state: whether the text can expand, whether it is expanded,
 * and the current reply page.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps those
 * defaults, such as 0 or an empty list, for keys missing from the JSON.
 */
@Keep
data class CommentDataEntity(
    @SerializedName("id")
    var id: Long = 0,
    @SerializedName("accountId")
    var accountId: Long = 0,
    @SerializedName("avatar")
    var avatar: String = "",
    @SerializedName("accountName")
    var accountName: String = "",
    @SerializedName("likeCount")
    var likeCount: Long = 0,
    @SerializedName("likeCountStr")
    var likeCountStr: String = "",
    @SerializedName("replyCount")
    var replyCount: Long = 0,
    @SerializedName("content")
    var content: String = "",
    @SerializedName("seriesId")
    var seriesId: Long = 0,
    @SerializedName("episId")
    var episId: Long = 0,
    @SerializedName("createTime")
    var createTime: String = "",
    @SerializedName("createTimestamp")
    var createTimestamp: Long = 0,
    @SerializedName("me")
    var me: Boolean = false,
    @SerializedName("like")
    var like: Boolean = false,
    @SerializedName("replies")
    var replyList: ArrayList<CommentReplyDataEntity> = arrayListOf(),

    var isReplyContentExpendable: Boolean = false, //评论内容是否可展开
    var isReplyContentExpended: Boolean = false, //评论内容展开收起标记
    var currentReplyListPage: Int = 0
) : Serializable
