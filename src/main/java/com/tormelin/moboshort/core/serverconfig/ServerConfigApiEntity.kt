package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 拉到服务器配置项汇总在此
 */
@Keep
data class ServerConfigApiEntity(
    @SerializedName("apiNetworkTrace")
    val apiNetworkTrace: ApiNetworkTraceEntity = ApiNetworkTraceEntity(),

    @SerializedName("mems")
    val memsConfig: MemsConfigEntity = MemsConfigEntity(),

    @SerializedName("videoWatermark")
    val videoWatermark: VideoWatermarkConfigEntity = VideoWatermarkConfigEntity(),

    @SerializedName("vipTipTimeConfig")
    val vipTipTimeConfig: VipTipTimeConfig = VipTipTimeConfig(),

    ) : Serializable
