package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * How a locked episode can be unlocked (EpisDetailEntity.unlock, JSON appUnLockVO): whether the
 * balance covers the price, the balance texts, play-ahead, and the free unlock by a rewarded ad
 * (resourceType 2, platformAdConfig) or by visiting a link for taskSecond seconds (resourceType 3,
 * href).
 */
@Keep
data class UnlockEntity(
    @SerializedName("isEnough") val isEnough: Boolean = false,
    @SerializedName("isPlayAhead") val isPlayAhead: Boolean = false,
    @SerializedName("coinStr") val coinStr: String = "",
    @SerializedName("bonusStr") val bonusStr: String = "",
    @SerializedName("unlockTip") val unlockTip: String? = null,
    @SerializedName("showFreeUnlock") val showFreeUnlock: Boolean = false,
    @SerializedName("canFreeUnlock") val canFreeUnlock: Boolean = false,
    @SerializedName("resourceType") val resourceType: Int = 0,
    @SerializedName("href") val href: String = "",
    @SerializedName("taskSecond") val taskSecond: Int = 0,
    @SerializedName("platformAdConfig") val platformAdConfig: ArrayList<ADItemEntity> = arrayListOf(),
    @SerializedName("watchCountDesc") val watchCountDesc: String? = null,
    @SerializedName("unlockCountDesc") val unlockCountDesc: String? = null,
    @SerializedName("positionId") val positionId: Int = 0,
    @SerializedName("adsStrategyId") val adsStrategyId: String? = null,
    @SerializedName("adsAppUnlockTitleText") val adsAppUnlockTitleText: String = "",
    @SerializedName("adsAppUnlockContentText") val adsAppUnlockContentText: String = "",
    @SerializedName("adsAppUnlockButtonText") val adsAppUnlockButtonText: String = "",
) : Serializable
