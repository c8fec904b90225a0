package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 福利活动介绍的实体类
 */
@Keep
data class WelfareGuideEntity(

    @SerializedName("status")
    val status: Boolean = false,

    // 每日礼包 按钮文案
    @SerializedName("dailyBonusButtonStr")
    val dailyBonusButtonStr: String = "",

    // 奖励数额 文案
    @SerializedName("bonusNumStr")
    val bonusNumStr: String = "",

    // 每日奖励数额 按钮文案
    @SerializedName("dailyBonusNumButtonStr")
    val dailyBonusNumButtonStr: String = ""

) : Serializable
