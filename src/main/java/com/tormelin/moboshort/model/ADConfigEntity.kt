/*
 * Ad configuration deserialised by Gson: reward ad slots under "rewardADs" and init settings under
 * "adConfig", both empty by default.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ADConfigEntity(
    @SerializedName("rewardADs")
    val rewardADList: ArrayList<ADItemEntity> = arrayListOf(),
    @SerializedName("adConfig")
    val initConfig: ADInitConfig = ADInitConfig(),
): Serializable
