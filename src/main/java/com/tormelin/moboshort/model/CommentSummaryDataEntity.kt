package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 *  评论列表
 */
@Keep
data class CommentSummaryDataEntity(
    @SerializedName(value = "id")
    val id: Long = 0,

    @SerializedName(value = "accountId")
    val accountId: Long = 0,

    @SerializedName(value = "avatar")
    val avatar: String = "",

    @SerializedName(value = "accountName")
    val accountName: String = "",

    @SerializedName(value = "likeCount")
    var likeCount: Long = 0,

    @SerializedName(value = "likeCountStr")
    val likeCountStr: String = "",

    @SerializedName(value = "replyCount")
    val replyCount: Long = 0,

    @SerializedName(value = "content")
    val content: String = "",

    @SerializedName(value = "seriesId")
    val seriesId: Long = 0,

    @SerializedName(value = "episId")
    val episId: Long = 0,

    @SerializedName(value = "createTime")
    val createTime: String = "",

    @SerializedName(value = "createTimestamp")
    val createTimestamp: Long = 0L,

    @SerializedName(value = "me")
    val me: Boolean = false,

    @SerializedName(value = "like")
    var like: Boolean = false,

    @SerializedName(value = "type")
    val type: Int = 0,

    @SerializedName(value = "name")
    val name: String = "",

    @SerializedName(value = "coverUrl")
    val coverUrl: String = "",

    @SerializedName(value = "submitTime")
    val submitTime: Long = 0L,

//提交井号贴 剧集id
    @SerializedName(value = "submitSeriesId")
    val submitSeriesId: Long = 0,

    //提交井号贴 剧集id
    @SerializedName(value = "submitEpisId")
    val submitEpisId: Long = 0,

    //共几集
    @SerializedName(value = "episNum")
    val episNum: Int = 0,

    //是否追更
    @SerializedName(value = "isFollow")
    val isFollow: Boolean = false,

    @SerializedName(value = "replies")
    val replyList: ArrayList<CommentReplyDataEntity> = arrayListOf()
) : Serializable
