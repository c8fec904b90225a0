/*
 * Holds one bonus task as Gson reads it from the JSON keys named in @SerializedName. Every
 * parameter has a default, so fields missing from the JSON keep values such as an empty string, 0,
 * or a claimStatus of 1. Two derived reads sit on top of the raw fields: positionId takes the ad
 * position from the first ad config, and taskPeriod turns taskCycle into a display label.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BonusTaskEntity(
    @SerializedName("maxGetBonus")
    val maxGetBonus: Int = 0,
    @SerializedName("maxGetBonusDesc")
    val maxGetBonusDesc: String = "",
    /**
     * 任务状态
     */
    @SerializedName("claimStatus")
    val claimStatus: Int = 1,
    @SerializedName("title")
    val title: String = "",
    /**
     * 描述
     */
    @SerializedName("description")
    val description: String = "",
    /**
     * 任务类型
     */
    @SerializedName("watchTaskType")
    val watchTaskType: Int = 0,
    @SerializedName("canGetMaxBonus")
    val canGetMaxBonus: Int = 0,
    @SerializedName("href")
    val href: String = "",
    @SerializedName("styleType")
    val styleType: Int = 0,
    @SerializedName("mostDescription")
    val mostDescription: String = "",
    /**
     * 按钮信息
     */
    @SerializedName("btnTitle")
    val btnTitle: String = "",
    @SerializedName("taskId")
    val taskId: String = "",
    @SerializedName("sort")
    val sort: Int = 0,
    /**
     * 广告平台需要请求的配置项，取第一项
     */
    @SerializedName("platformAdConfig")
    val platformADConfig: ArrayList<ADItemEntity> = ArrayList(),
    @SerializedName("taskSecond")
    val taskSecond: Long = 0L,
    @SerializedName("relationId")
    val relationId: String = "",
    /**
     * 1-（一次性）、2-（每日可重复）、3-（七天可重复）
     */
    @SerializedName("taskCycle")
    val taskCycle: Int = 0,
    @SerializedName("watchCountDetail")
    val watchCountDetail: UserSignInTaskListTaskWatchDetail? = null,
    /**
     * 广告对应的策略 id，对应任务列表中的 schemeId 字段
     */
    @SerializedName("schemeId")
    val adsStrategyId: String? = null
): Serializable {

    /**
     * Yields -1 when platformADConfig is empty, so an empty list gives -1, while a list whose
     * first entry has position 5 gives 5; entries after the first are ignored.
     */
    val positionId: Int get() = platformADConfig.getOrNull(0)?.position ?: -1

    //任务周期的显示文本
    fun taskPeriod(): String {
        // Any taskCycle outside 1 to 3, including the default 0, yields an empty string, so
        // callers get no label rather than an error.
        return when(taskCycle) {
            1 -> "一次性"
            2 -> "每日"
            3 -> "7日"
            else -> ""
        }
    }

}
