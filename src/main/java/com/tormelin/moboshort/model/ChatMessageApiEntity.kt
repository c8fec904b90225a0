/*
 * Gson-mapped chat batch: an integer type, the message items read from the JSON key "customer",
 * and the mutable id of the user being handled.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ChatMessageApiEntity(
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("customer")
    val messageList: ArrayList<ChatMessageItemEntity> = arrayListOf(),

    /**
     * 当前处理的用户
     */
    var requestUserId: String = "",
) : Serializable
