/*
 * Holds one extra task record decoded by Gson from JSON. Several JSON keys map to differently
 * named properties, such as addtionLimitCount to limitCount and strategyId to adsStrategyId.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and absent JSON keys keep
 * these defaults: -1 for positionId, null for adsStrategyId, and zero or empty for the rest.
 */
@Keep
data class ExtraTaskEntity(
    @SerializedName("addtionLimitCount")
    val limitCount: Int = 0,
    @SerializedName("addtionMaxCount")
    val maxCount: Int = 0,
    @SerializedName("bonus")
    val bonus: Int = 0,
    @SerializedName("description")
    val description: String = "",
    @SerializedName("subDescription")
    val subDescription: String = "",
    @SerializedName("taskId")
    val taskId: String = "",
    @SerializedName("watchTaskType")
    val watchTaskType: Int = 0,
    @SerializedName("platformAdConfig")
    val platformADConfig: ArrayList<ADItemEntity> = arrayListOf(),
    @SerializedName("detailId")
    val detailId: Long = 0L,
    @SerializedName("href")
    val href: String = "",
    @SerializedName("taskSecond")
    val taskSecond: Int = 0,
    @SerializedName("relationId")
    val relationId: String = "",
    @SerializedName("positionId")
    val positionId: Int = -1,
    @SerializedName("detail")
    val detail: String = "",
    @SerializedName("strategyId")
    val adsStrategyId: String? = null,
) : Serializable
