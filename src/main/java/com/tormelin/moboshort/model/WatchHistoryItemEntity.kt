package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 历史记录 单元数据
 */
@Keep
data class WatchHistoryItemEntity(

    /** 封面地址 */
    @SerializedName("coverUrl")
    val coverUrl: String = "",

    /** 剧集 ID */
    @SerializedName("episId")
    val episId: Long = 0,

    @SerializedName("freeCardMaxEpisNum")
    val freeCardMaxEpisNum: Int = 0,

    /** 是否关注 */
    @SerializedName("isFollow")
    var isFollow: Boolean = false,

    @SerializedName("lastEpis")
    val lastEpis: Int = 0,

    /** 限免卡信息 */
    @SerializedName("limitFreeCardInfo")
    val limitFreeCardInfo: LimitFreeCardInfoEntity? = null,

    /** 对应视频的发布状态 */
    @SerializedName("publishStatus")
    val publishStatus: Int = 0,

    /** 视频 ID */
    @SerializedName("seriesId")
    val seriesId: Long = 0,

    /** 视频名称 */
    @SerializedName("seriesName")
    val seriesName: String = "",

    /** 更新时间 */
    @SerializedName("updateTime")
    val updateTime: Long = 0,

    @SerializedName("watchNum")
    val watchNum: Int = 0,

    @SerializedName("watchStamp")
    val watchStamp: Long = 0,

    /** 选择，默认false */
    var isSelected: Boolean = false
) : Serializable
