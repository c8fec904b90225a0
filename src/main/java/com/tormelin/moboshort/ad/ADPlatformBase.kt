/*
 * Defines the contract each ad network adapter fulfils: initialize its SDK, load rewarded ads by
 * id, report readiness, show one to an activity with a listener, and destroy it.
 */
package com.tormelin.moboshort.ad

import android.app.Activity
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADPlatform
import com.tormelin.moboshort.model.ADScene

abstract class ADPlatformBase {
    /**
     * Scene the adapter serves, UNKNOWN until a caller sets it.
     */
    var scene: ADScene = ADScene.UNKNOWN

    /**
     * 展示激励广告
     */
    abstract fun <T> showRewardAD(
        activity: Activity,
        adItemEntity: ADItemEntity,
        listener: RewardADListener<T>,
        extData: T
    )

    /**
     * 广告是否加载成功
     */
    abstract fun isAdReady(adId: String): Boolean

    abstract fun loadAd(adId: String)

    abstract fun getAdIds(): List<String>

    abstract fun destroyAd(adId: String)

    /**
     * 初始化sdk
     */
    abstract fun initSdk()

    abstract fun getPlatformName(): String

    abstract fun getPlatform(): ADPlatform
}
