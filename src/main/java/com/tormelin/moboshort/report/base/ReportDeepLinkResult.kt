package com.tormelin.moboshort.report.base

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 上报deeplink返回结果
 */
@Keep
data class ReportDeepLinkResult(
    /**
     * 短剧Id
     */
    @SerializedName("seriesId")
    val seriesId: Long = 0,

    /**
     * deeplink链接
     */
    @SerializedName("link")
    val link: String = "",
) : Serializable
