package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 任务完成结果实体类
 */
@Keep
data class WatchTaskResultEntity(

    // 结果状态，默认 -1
    @SerializedName("status")
    val status: Int = -1,

    // 文字描述
    @SerializedName("description")
    val description: String = "",

    // 奖励数额描述
    @SerializedName("bonusNumDescription")
    val bonusNumDescription: String = "",

    // 额外任务
    @SerializedName("addtionTask")
    val extraTask: ExtraTaskEntity? = null

) : Serializable
