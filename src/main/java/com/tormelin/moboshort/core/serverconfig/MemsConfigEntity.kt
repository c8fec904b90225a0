package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 缓存配置项（MEMS）
 * - enable: 是否启用清理（默认 false）
 * - threshold: 阈值数量（默认 3）
 * - blacklist: 黑名单缓存ID列表（默认空列表）
 */
@Keep
data class MemsConfigEntity(
    @SerializedName("enable")
    val enable: Boolean = false,

    @SerializedName("threshold")
    val threshold: Int = 3,

    @SerializedName("blacklist")
    val blacklist: ArrayList<Int> = ArrayList(),
) : Serializable
