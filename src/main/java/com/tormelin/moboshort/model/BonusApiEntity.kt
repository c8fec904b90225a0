/*
 * Models the sign-in and bonus data that Gson builds from JSON, with each SerializedName key
 * mapped onto a Kotlin property. Every constructor parameter has a default, so Kotlin also
 * generates a no-argument constructor. hasSignInDays and hasSignIn are var, so they can change
 * after parsing, and canRequestSignIn reads both together with signInList and taskId.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BonusApiEntity(
    @SerializedName("schemeId")
    val adsStrategyId: String = "",         //广告策略ID
    @SerializedName("taskId")
    val taskId: String = "",                //任务ID => 用作是否显示签到按钮
    @SerializedName("welfareId")
    val welfareId: String = "",
    @SerializedName("index")
    var hasSignInDays: Int = 0,             //已签到天数
    @SerializedName("indexStr")
    val hasSignInDaysStr: String = "",      //已签到天数str
    @SerializedName("welfareList")
    val signInList: ArrayList<BonusSignInItemEntity> = arrayListOf(),
    @SerializedName("rule")
    val rule: String = "",                  //签到描述
    @SerializedName("isSignIn")
    var hasSignIn: Boolean = false,         //true - 已签到
    @SerializedName("bonusStr")
    val bonusStr: String = "",
    @SerializedName("expireTime")
    val expireTime: Long = 0,               //签到到期时间
    @SerializedName("signNotify")
    val signNotify: Boolean = false,        //是否显示签到到期
    @SerializedName("signInCardStr")
    val signInCardStr: String = "",         //签到卡总结
    @SerializedName("watchBonus")
    val watchBonus: Int = 0,                //获得奖励
    @SerializedName("watchBonusTitle")
    val watchBonusTitle: String = "",       //奖励描述
    @SerializedName("watchBonusDesc")
    val watchBonusDesc: String = "",        //完成描述
    @SerializedName("claimStatus")
    val claimStatus: Int = 0,               //签到卡领取状态
    @SerializedName("watchTaskType")
    val watchTaskType: Int = 0,             //签到任务类型
    @SerializedName("taskList")
    val taskList: ArrayList<BonusTaskEntity> = arrayListOf(),
    @SerializedName("addtionTask")
    val extraTask: ExtraTaskEntity? = null
) : Serializable {
    //是否可以签到
    fun canRequestSignIn(): Boolean {
        // Days count as used up once the signed-in count reaches the list size: with 7 items in
        // signInList, 7 days gives true and 6 gives false.
        val isSignInThoroughDay =
            hasSignInDays >= signInList.size                    //签到天数签够
        // All four conditions must hold: not signed in yet, a non-empty list, days left, and a
        // non-blank taskId, so the default empty taskId alone returns false.
        return !hasSignIn && signInList.isNotEmpty() && !isSignInThoroughDay && !taskId.isNullOrBlank()
    }
}
