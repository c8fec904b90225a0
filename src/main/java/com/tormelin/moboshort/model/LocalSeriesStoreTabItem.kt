/*
 * Serializable description of one store tab, with mutable red-dot and special flags.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LocalSeriesStoreTabItem(
    val position: Int,
    val isDefault:Boolean,
    val title:String, //频道名称
    val channelType: Int,//频道类型：0-暂无 1-普通 2-标签 3-排行榜 4-导航 5-详情 6-我的
    val channelId: Long,
    var needRedDot:Boolean,
    var isSpecial:Boolean = false
):Serializable{

    /**
     * Recomputed on each read; true only when channelType is 3.
     */
    val isTypeRank: Boolean
        get() = channelType == 3
}
