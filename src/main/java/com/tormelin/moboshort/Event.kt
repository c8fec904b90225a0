package com.tormelin.moboshort

import androidx.annotation.Keep
import java.io.Serializable

/**
 * 事件数据类
 * 用于存储和传递事件相关信息
 */
@Keep
data class Event(
    val name: String,
    val id: String
) : Serializable
