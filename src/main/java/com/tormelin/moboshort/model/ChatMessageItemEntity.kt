/*
 * One chat message that Gson maps from short JSON keys, carrying the sender's id, nickname,
 * avatar, action and timestamp, plus a nullable message body.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ChatMessageItemEntity(
    @SerializedName("msgId")
    val msgId: Long = 0L,
    @SerializedName("uid")
    val uid: Long = 0L,
    @SerializedName("nick")
    val nickname: String = "",
    @SerializedName("act")
    val act: String = "", // 用户行为
    @SerializedName("ts")
    val ts: Long = 0L,

    /**
     * 用户头像
     */
    @SerializedName("head")
    val headerUrl: String = "",

    @SerializedName("msg")
    val msg: MessageEntity? = null,
) : Serializable
