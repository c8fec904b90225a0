/*
 * Room entity for table customer_list, one row per thread keyed by threadId, holding its unread
 * count, message type, content, picture URLs and headUrl.
 */
package com.tormelin.moboshort.ui.customerservice.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Keep
@Entity(tableName = "customer_list")
data class ChatConfigDb(
    @PrimaryKey(autoGenerate = false)
    val threadId: String = "",
    var unReadCount: Int = 0,// 未读消息数量
    val chatTypeNum: Int = 1,
    val content: String = "",

    val bigPicUrl: String = "",
    val thumbnail: String = "",

    val headUrl: String = "",
) : Serializable
