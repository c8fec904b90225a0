package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * API 线路配置项
 * - enable: 是否启用线路检测
 * - needDetail: 是否需要详细信息
 * - hostList: host 列表
 */
@Keep
data class ApiNetworkTraceEntity(
    @SerializedName("enable")
    val enable: Boolean = false,

    @SerializedName("needDetail")
    val needDetail: Boolean = false,

    @SerializedName("hostList")
    val hostList: ArrayList<String> = ArrayList(),
) : Serializable
