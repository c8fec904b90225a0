/*
 * Holds one activity entry read through Gson, where keys such as href and duration map to
 * differently named properties. From these fields it derives a reused OperationItem and two local
 * cache file paths built from the image source.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.util.CipherUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ActivityItem(
    @SerializedName("imgSrc") val imgSrc: String = "",
    @SerializedName("href") val ndAction: String = "",
    @SerializedName("duration") val countDownTime: Long = 0L,
    @SerializedName("strategyId") val strategyId: String = "",
    @SerializedName("activityId") val activityId: String = "",
    @SerializedName("positionId") val positionId: String = "",
    @SerializedName("activityType") val activityType: Int = 0,
    @SerializedName("exposeType") val exposeType: Int = 0,
    @SerializedName("groupId") val groupId: String = "",
    @SerializedName("activityLink") val activityLink: String = "",
) : Serializable {

    /**
     * Built on the first getOperationItem call and returned on every later call. Because it is
     * declared in the class body, the generated equals, hashCode and copy ignore it.
     */
    private var mOperationItem: OperationItem? = null

    fun getOperationItem():OperationItem{
        val item = mOperationItem ?: OperationItem(strategyId, activityId, positionId, groupId, activityType, exposeType, activityLink)
        this.mOperationItem = item
        return item
    }

    /**
     * The file name depends only on imgSrc through CipherUtil.md5, so the same image maps to the
     * same file in each cache directory.
     */
    fun getPopActivityCacheFilePath(): String = "${CDConfigs.popActivityCacheDir}/${CipherUtil.md5(imgSrc)}"

    fun getSplashCacheFilePath(): String = "${CDConfigs.splashImageCacheDir}/${CipherUtil.md5(imgSrc)}"

}
