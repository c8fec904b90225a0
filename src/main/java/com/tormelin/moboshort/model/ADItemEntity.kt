/*
 * Describes one ad slot from JSON: its id, scene, platform, position and whether revenue is
 * uploaded. The scene and platform codes are converted to enums lazily and cached.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ADItemEntity(
    @SerializedName("adId") val adId: String = "",
    @SerializedName("scene")
    val serviceScene: Int = -1,
    @SerializedName("adsPlatform")
    val serviceADPlatform: Int = 1,
    @SerializedName("position") val position: Int = -1,
    @SerializedName("isUploadRevenue") val isUploadRevenue: Boolean = false
) : Serializable {
    /**
     * Maps serviceADPlatform (default 1) through ADPlatform.fromValue on the first call and caches
     * the result in mAdPlatform.
     */
    fun getAdPlatform(): ADPlatform {
        var platform = mAdPlatform
        if (platform == null) {
            platform = ADPlatform.fromValue(serviceADPlatform)
        }
        mAdPlatform = platform
        return platform
    }

    /**
     * Uses the same caching for the scene, and the default -1 is passed to ADScene.fromValue
     * unchanged.
     */
    fun getScene(): ADScene {
        var sceneValue = mScene
        if (sceneValue == null) {
            sceneValue = ADScene.fromValue(serviceScene)
        }
        mScene = sceneValue
        return sceneValue
    }

    /**
     * Both caches sit in the class body, so they are excluded from equals, hashCode and copy, and
     * a copy recomputes them.
     */
    private var mAdPlatform: ADPlatform? = null

    private var mScene: ADScene? = null
}
