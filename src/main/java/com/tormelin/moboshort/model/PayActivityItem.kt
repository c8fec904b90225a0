/*
 * Holds a Gson-mapped record of an image source, link, duration and identifiers, and derives two
 * cache file paths for that image under configured directories.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep

import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.util.CipherUtil
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class PayActivityItem(
    @SerializedName("ImgSrc")
    val imgSrc: String = "",
    @SerializedName("Href")
    val ndAction: String = "",
    @SerializedName("Duration")
    val countDownTime: Long = 0,
    @SerializedName("ExposeType")
    val exposeType: Int = 0,
    //策略id
    @SerializedName("StrategyId")
    val strategyId: String = "",
    //活动ID
    @SerializedName("ActivityId")
    val activityId: String = "",
    //活动组ID
    @SerializedName("GroupId")
    val groupId: String = ""
) : Serializable {

    /**
     * Both paths name the file by the md5 of imgSrc, so one image source maps to one file in each
     * directory. Only the directory differs.
     */
    val popActivityCacheFilePath: String
        get() = CDConfigs.popActivityCacheDir + "/" + CipherUtil.md5(this.imgSrc)

    val splashCacheFilePath: String
        get() = CDConfigs.splashImageCacheDir + "/" + CipherUtil.md5(this.imgSrc)

}
