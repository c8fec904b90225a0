/*
 * Holds one reply to a comment, read from JSON by Gson using the key named in each
 * @SerializedName, together with some view state kept only on the client. Every parameter has a
 * default, so a key missing from the JSON leaves that field at its default value.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class CommentReplyDataEntity(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("accountId")
    val accountId: Long = 0,
    @SerializedName("avatar")
    val avatar: String = "",
    @SerializedName("accountName")
    val accountName: String = "",
    @SerializedName("likeCount")
    var likeCount: Long = 0,
    @SerializedName("likeCountStr")
    val likeCountStr: String = "",
    @SerializedName("replyCount")
    val replyCount: Long = 0,
    @SerializedName("content")
    val content: String = "",
    @SerializedName("seriesId")
    val seriesId: Long = 0,
    @SerializedName("episId")
    val episId: Long = 0,
    @SerializedName("createTime")
    val createTime: String = "",
    @SerializedName("createTimestamp")
    val createTimestamp: Long = 0,
    @SerializedName("me")
    val me: Boolean = false,
    @SerializedName("like")
    var like: Boolean = false,
    @SerializedName("toAccountId")
    val toAccountId: Long = 0,
    @SerializedName("toAccountName")
    val toAccountName: String = "",
    @SerializedName("toAccountAvatar")
    val toAccountAvatar: String = "",
    var isReplyContentExpendable: Boolean =  false,
    var isReplyContentExpended :Boolean = false,
    var clickItem: CommentAdapterClickItem? = null
) : Serializable
