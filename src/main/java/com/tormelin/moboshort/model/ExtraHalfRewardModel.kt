/*
 * Holds the texts, ids, ad settings and limits of an extra reward offer, filled by Gson from the
 * JSON key named in each @SerializedName. Every parameter has a default, so Kotlin also generates
 * a no-argument constructor, and keys missing from the JSON keep their defaults, such as -1 for
 * positionId.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ExtraHalfRewardModel(
    @SerializedName("titleStr")
    val titleStr: String = "",
    @SerializedName("contentStr")
    val contentStr: String = "",
    @SerializedName("sendStr")
    val sendStr: String = "",

    @SerializedName("popBtnStr")
    val popBtnStr: String = "",
    @SerializedName("btnDescStr")
    val btnDescStr: String = "",
    @SerializedName("detailId")//红包id
    val detailId: Long = 0,
    @SerializedName("adType")
    val adType: Int = 0,
    @SerializedName("taskSecond")//秒数
    val taskSecond: Int = 0,
    @SerializedName("sendNum")//金币
    val sendNum: Int = 0,

    @SerializedName("daySendUpLimit")
    val daySendUpLimit: Int = 0,

    @SerializedName("watchTimes")
    val watchTimes: Int = 0,

    @SerializedName("adConfigs")
    val platformAdConfig: ArrayList<ADItemEntity> = arrayListOf(),

    @SerializedName("respStatus")
    val respStatus: Int = 0,

    @SerializedName("addtionRewardType")
    val addtionRewardType: Int = 0,
    @SerializedName("href")
    val href: String = "",

    @SerializedName("successMsg")
    val successMsg: String = "",
    @SerializedName("extraStrategyId")
    val extraStrategyId: String = "",


    @SerializedName("maxIndex") // 剧的上限
    val maxIndex: Int = 0,
    @SerializedName("positionId")
    val positionId: Int = -1,

    var localSeriesId: Long? = null,
    var localEpisId: Long? = null,
    var localPosition: Int? = null,

    ) : Serializable
