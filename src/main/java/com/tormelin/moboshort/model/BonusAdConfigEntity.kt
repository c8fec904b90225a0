/*
 * Carries a bonus ad's adId, scene and mt, which default to an empty id and zeros.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class BonusAdConfigEntity(
    @SerializedName("adId") val adId:String = "",
    @SerializedName("scene") val scene:Int = 0,
    @SerializedName("mt") val mt:Int = 0
):Serializable{

}
