/*
 * Holds one series as the server describes it, mapped from JSON by Gson through @SerializedName;
 * three keys bind to renamed properties (labelVO to seriesLabel, lastEpis to lastEpisNum,
 * topEpisList to previewEpisList). Every parameter has a default, so a no-argument constructor
 * exists and absent keys keep their defaults. isFollow is the only var, so follow state can change
 * in place. Java serialization also writes the nested SeriesLabel, TopEpis and
 * SearchResultSubtitle values, so each of these must be Serializable.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * An explicit JSON null is still written by Gson reflection into the non-null String and list
 * fields, overriding their defaults.
 */
@Keep
data class SeriesEntity(
    @SerializedName("allEpis")
    val allEpis: Int = 0,
    @SerializedName("coverUrl")
    val coverUrl: String = "",
    @SerializedName("description")
    val description: String = "",//简介
    @SerializedName("ending")
    val ending: Int = 0,
    @SerializedName("hot")
    val hot: String = "",//热度值
    @SerializedName("isFollow")
    var isFollow: Boolean = false,
    @SerializedName("labelVO")
    val seriesLabel: SeriesLabel? = null,
    @SerializedName("language")
    val language: Int = 0,//language
    @SerializedName("lastEpis")
    val lastEpisNum: Int = 0,//当前片连续到第多少集
    @SerializedName("listImage")
    val listImage: String = "",//图片
    @SerializedName("listRecommend")
    val listRecommend: String = "",//listRecommend
    @SerializedName("ndaction")
    val ndaction: String = "",
    @SerializedName("payEpisFrom")
    val payEpisFrom: Int = 0,//从几集开始需要购买
    @SerializedName("recommend")
    val recommend: String = "",//recommend
    @SerializedName("seriesId")
    val seriesId: Long = 0,
    @SerializedName("seriesName")
    val seriesName: String = "",
    @SerializedName("shareUrl")
    val shareUrl: String = "",
    @SerializedName("topEpisList")
    val previewEpisList: ArrayList<TopEpis> = arrayListOf(),// 预览集列表

    @SerializedName("types")
    val types: ArrayList<String> = arrayListOf(),
    @SerializedName("subtitlesList")
    val subtitlesList: ArrayList<SearchResultSubtitle> = arrayListOf(),
    @SerializedName("discountText")
    val discountText: String = ""//折扣信息
) : Serializable
