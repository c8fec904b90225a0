/*
 * Gson-mapped VIP tip counts; playCount and coldCount stay -1 when the JSON leaves them out.
 */
package com.tormelin.moboshort.core.serverconfig

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class VipTipTimeConfig(
    @SerializedName("playCount")
    var playCount: Int = -1,
    @SerializedName("coldCount")
    var coldCount: Int = -1,
)
