/*
 * Room entity for table customer_message, one row per chat message, tied to its thread by
 * threadId; the threadId index serves the DAO's per-thread paged query.
 */
package com.tormelin.moboshort.ui.customerservice.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A localMsgId left at 0 makes Room assign a fresh id on insert, and insertMessage returns that
 * id.
 */
@Entity(tableName = "customer_message", indices = arrayOf(Index(value = ["threadId"])))
@Keep
data class ChatMessageDb(
    @PrimaryKey(autoGenerate = true)
    var localMsgId: Long = 0, //local message id
    val chatTypeNum: Int = 1,

    val content: String = "",

    var bigPicUrl: String = "",
    var thumbnail: String = "",
    var localPicUrl: String = "",

    val headUrl: String = "",

    val time: Long = -1,
    var sendStateValue: Int = 1, //发送消息状态
    var sendUid: Long = 0,

    var threadId: String = "",
    val showChatTime: Boolean = false
) : Serializable
