package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 服务器端配置(非动态数据)
 */
@Keep
data class ServerBackgroundConfigApiEntity(

    @SerializedName("payPriceAnimationGapSecs")
    val payPriceAnimationGapSecs: Long = 0,

    @SerializedName("bubbleSec")
    val bubbleSec: Long = 0,

    @SerializedName("bubbleTimes")
    val bubbleTimes: Long = 0,
) : Serializable
