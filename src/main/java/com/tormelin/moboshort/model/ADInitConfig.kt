/*
 * Ad initialisation settings read from JSON, with the raw platform code converted to an ADPlatform
 * on first access and then cached.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ADInitConfig(
    @SerializedName("seconds")
    val seconds: Int = 0,
    @SerializedName("platform")
    val serviceInitPlatform: Int = -1,


    @SerializedName("collectNum")
    var collectNum: Int = 0,
    @SerializedName("descentFlag")
    var descentFlag: Int = 0,
) : Serializable {

    /**
     * Maps serviceInitPlatform (default -1) through ADPlatform.fromValue once, then returns the
     * value held in mInitPlatform.
     */
    val initPlatform: ADPlatform
        get() {
            var platform = mInitPlatform
            if (platform == null) {
                platform = ADPlatform.fromValue(serviceInitPlatform)
            }
            mInitPlatform = platform
            return platform
        }

    /**
     * Declared in the class body, so it is left out of equals, hashCode and copy.
     */
    private var mInitPlatform: ADPlatform? = null
}
