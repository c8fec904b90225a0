package com.tormelin.moboshort.report.base

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 默认的deeplink信息
 */
@Keep
data class DefaultDeepLinkInfo(
    /**
     * 打开类型
     */
    @SerializedName("type")
    val type: Int = 0,

    /**
     * 等待打开的时间，单位秒
     */
    @SerializedName("openSeconds")
    val waitOpenSeconds: Int = 0,

    /**
     * 默认ndaction
     */
    @SerializedName("defaultNdaction")
    val defaultNdActionStr: String = "",

    /**
     * 等待返回deeplink超时时间，单位毫秒。
     */
    @SerializedName("waitMilliSecond")
    val timeoutSeconds: Int = 0,
) : Serializable
