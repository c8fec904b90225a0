/*
 * Pay offer read by Gson, grouping VIP card, coin and mixed item lists under a title, with a
 * countdown built from seconds and a local timestamp.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class HalfPayItem(
    @SerializedName("Style")
    val style:Int = -1,
    @SerializedName("VipItems")
    val cardItemList: ArrayList<RechargeCardItemEntity> = arrayListOf(),
    @SerializedName("Items")
    val payItemList:ArrayList<CoinShopItemEntity> = arrayListOf(),
    @SerializedName("MixItems")
    val mixItemList:ArrayList<MixPayItemEntity> = arrayListOf(),
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("Seconds")
    val seconds: Long = -1,
    // 最后一次更新时间
    var lastUpdateTime: Long = System.currentTimeMillis()

): Serializable{

    //活动倒计时（毫秒）
    fun activityCountdown(): Long{
        // Example: seconds 60, read 20 s after lastUpdateTime, gives 40000 ms; the value goes
        // negative once expired, and the default seconds of -1 yields at most -1000.
        return lastUpdateTime + seconds * 1000 - System.currentTimeMillis()
    }
}
