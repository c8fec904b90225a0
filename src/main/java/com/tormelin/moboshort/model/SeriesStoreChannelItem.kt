/*
 * A Serializable model of one channel block, mapped by Gson. The JSON "header" and "series" fields
 * fill the header and content list. The D10 maps are LinkedHashMaps, so their Long keys come back
 * in the order they were inserted.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SeriesStoreChannelItem(
    @SerializedName("header")
    var header: SeriesStoreChannelItemHead = SeriesStoreChannelItemHead(),
    @SerializedName("series")
    var contentList: ArrayList<SeriesStoreChannelItemContent> = arrayListOf(),

    //类型D10剧集专用
    var typeD10Row: Int = 3, //每个列表显示的行数
    var typeD10HeaderMap: LinkedHashMap<Long, SeriesStoreChannelItemHead> = linkedMapOf(),
    var typeD10ContentMap: LinkedHashMap<Long, ArrayList<SeriesStoreChannelItemContent>> = linkedMapOf()

) : Serializable {

}
