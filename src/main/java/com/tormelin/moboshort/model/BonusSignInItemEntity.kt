package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 签到的项的信息
 */
@Keep
data class BonusSignInItemEntity(
    @SerializedName("index")
    val index: Int = 0,
    @SerializedName("bonus")
    val bonus: Int = 0,
    @SerializedName("version")
    val version: Int = 0
): Serializable {

}
