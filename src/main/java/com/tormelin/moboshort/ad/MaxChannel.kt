/*
 * Adapts the AppLovin MAX rewarded-ad SDK to ADPlatformBase, keeping one MaxRewardedAd per ad unit
 * id in a map. loadAd creates and loads an ad with this object as listener, and a completed load
 * may report revenue through UserRepository, gated by remaining collectNum or a window after
 * install time. showRewardAD swaps in a per-show listener that forwards events to the caller's
 * RewardADListener. On display failure or close it removes and destroys the ad, and a close also
 * asks ADManager to reload for the current scene. loadAd must have run for an id before that id
 * can be shown.
 */
package com.tormelin.moboshort.ad

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADPlatform
import com.tormelin.moboshort.repository.UserRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MaxChannel : ADPlatformBase(), MaxRewardedAdListener {
    /**
     * Maps each ad unit id to its MAX ad. An entry lives from loadAd until a load failure, display
     * failure, close or destroyAd removes and destroys it.
     */
    private val rewardedAds: MutableMap<String, MaxRewardedAd> = mutableMapOf()
    /**
     * Sent as 1 until an upload from this instance succeeds, which clears it, so later uploads
     * send 0.
     */
    private var uploadRevenue: Boolean = CDConfigs.uploadRevenue
    /**
     * Currency code attached to every revenue report and event; nothing here changes it.
     */
    private var currency: String = "USD"

    companion object {
        // Serializes revenue uploads so the collectNum check, the flag and the decrement stay consistent.
        private val uploadMutex = Mutex()

        fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        }
    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Dropping the failed entry lets a later loadAd for this id create a fresh instance
        // instead of only rebinding the listener.
        rewardedAds.remove(adUnitId)?.destroy()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    override fun onAdHidden(ad: MaxAd) {

    }

    override fun onAdLoaded(ad: MaxAd) {
        // Revenue is reported when an ad finishes loading, through the listener set in loadAd, not
        // when it is shown.
        adRevenueUpload(ad)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

    }

    /**
     * Launched on the global IO scope, so the SDK callback returns without waiting for the
     * request.
     */
    private fun pushADEvent(
        adItemEntity: ADItemEntity,
        maxAD: MaxAd
    ) {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            UserRepository.getInstance().pushADEvent(
                0,
                maxAD.revenuePrecision,
                maxAD.revenue,
                currency,
                adItemEntity.adId,
                maxAD.networkName,
                adItemEntity.position,
                adItemEntity.serviceADPlatform
            )
        }
    }

    private fun adRevenueUpload(maxAD: MaxAd) {
        val adConfigEntity = ADManager.adConfig ?: return
        val adInitConfig = adConfigEntity.initConfig
        // seconds is multiplied by 60*1000, so seconds = 30 opens a window of 1,800,000 ms (30
        // minutes) after installTime.
        val installTime = AppPrefs.installTime + adInitConfig.seconds * 60 * 1000
        val currentTimeMillis = System.currentTimeMillis()
        // 仍有上报次数，或仍在安装后的上报时间窗口内
        if (adInitConfig.collectNum >= 1 || installTime >= currentTimeMillis) {
            val adItemEntity =
                (adConfigEntity.rewardADList ?: return).firstOrNull {
                    it.isUploadRevenue && it.adId == maxAD.adUnitId && it.getScene() == scene
                } ?: return
            // installTime and currentTimeMillis are captured before launch, so the recheck under
            // the lock compares against the load time, not the time the lock is taken.
            KtCoroutineUtil.globalIOCoroutineScope.launch {
                uploadMutex.withLock {
                    // Checked again under the lock, since an earlier upload may have spent the last collectNum.
                    if (adInitConfig.collectNum < 1 && installTime < currentTimeMillis) return@withLock
                    val response = UserRepository.getInstance().adRevenueUpload(
                        0,
                        maxAD.revenuePrecision,
                        maxAD.revenue,
                        currency,
                        adItemEntity.adId,
                        maxAD.networkName,
                        adItemEntity.position,
                        adItemEntity.serviceADPlatform,
                        if (uploadRevenue) 1 else 0
                    )
                    // Only a success spends one collectNum on the shared config and clears the
                    // first-upload flag. For example, collectNum 2 allows two successful uploads,
                    // after which only the time window admits more, and a failure leaves both
                    // values for the next load to retry.
                    if (response.isSuccess) {
                        uploadRevenue = false
                        adInitConfig.collectNum -= 1
                    }
                }
            }
        }
    }

    override fun <T> showRewardAD(
        activity: Activity,
        adItemEntity: ADItemEntity,
        listener: RewardADListener<T>,
        extData: T
    ) {
        // An id never loaded, or loaded but not ready, gets onAdUnavailable and nothing is shown.
        val maxRewardedAd = rewardedAds[adItemEntity.adId]
        if (maxRewardedAd == null || !maxRewardedAd.isReady) {
            listener.onAdUnavailable()
            return
        }
        // Set when onUserRewarded fires during this show, so onAdHidden can report whether the
        // reward was earned; starts false.
        val rewardDone = Ref.BooleanRef()
        // Replaces the listener set in loadAd, so this ad's callbacks now reach only this object.
        maxRewardedAd.setListener(object : MaxRewardedAdListener {
            override fun onAdClicked(maxAd: MaxAd) {
                listener.onAdClicked(maxAd.networkName, maxAd.dspName, extData)
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
                // Removing the failed ad makes the next loadAd for this id build a new instance.
                rewardedAds.remove(maxAd.adUnitId)?.destroy()
                listener.onAdShowFailed(
                    maxAd.networkName,
                    maxAd.dspName,
                    maxError.code.toString(),
                    extData
                )
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                listener.onAdShown(maxAd.networkName, maxAd.dspName, extData)
            }

            override fun onAdHidden(maxAd: MaxAd) {
                listener.onRewardClosed(maxAd.networkName, maxAd.dspName, rewardDone.element, extData)
                // The listener is told first, then the ad is destroyed and a reload is requested
                // for the scene current at close time.
                rewardedAds.remove(maxAd.adUnitId)?.destroy()
                ADManager.reloadAd(scene, true)
            }

            override fun onAdLoaded(maxAd: MaxAd) {
            }

            override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
            }

            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                rewardDone.element = true
                // A reward pushes the server event and also reports revenue to the listener,
                // passing the ad's precision string as the category.
                pushADEvent(adItemEntity, maxAd)
                listener.onAdRevenuePaid(
                    maxAd.networkName,
                    maxAd.dspName,
                    maxAd.revenue,
                    currency,
                    maxAd.revenuePrecision,
                    extData
                )
            }
        })
        maxRewardedAd.showAd(activity)
    }

    override fun isAdReady(adId: String): Boolean {
        // Unknown ids count as not ready.
        return rewardedAds[adId]?.isReady ?: false
    }

    override fun loadAd(adId: String) {
        try {
            if (adId.isBlank()) {
                return
            } else if (rewardedAds.containsKey(adId)) {
                // An existing entry only gets this channel's listener back, since a show may have
                // replaced it; no new load is requested.
                rewardedAds[adId]?.setListener(this)
            } else {
                val maxRewardedAd = MaxRewardedAd.getInstance(adId, CDApplication.appContext)
                // Stored before loading so load callbacks for this id find the entry, and
                // onAdLoadFailed can remove it.
                rewardedAds[adId] = maxRewardedAd
                maxRewardedAd.setListener(this)
                maxRewardedAd.loadAd()
            }
        } catch (e: Throwable) {
        }
    }

    override fun getAdIds(): List<String> {
        // Returns a copy of the keys, so callers can iterate while entries are removed.
        return rewardedAds.keys.toList()
    }

    override fun destroyAd(adId: String) {
        rewardedAds.remove(adId)?.destroy()
    }

    override fun initSdk() {
        // Initialization is skipped once the SDK reports itself initialized.
        if (AppLovinSdk.getInstance(CDApplication.appContext).isInitialized) {
            return
        }
        val initConfig = AppLovinSdkInitializationConfiguration
            .builder(
                "YOUR_APPLOVIN_SDK_KEY",
                CDApplication.appContext
            )
            .setMediationProvider("max")
            .build()
        AppLovinSdk.getInstance(CDApplication.appContext)
            .initialize(initConfig, ::onSdkInitialized)
    }

    override fun getPlatformName(): String {
        return "MAX"
    }

    override fun getPlatform(): ADPlatform {
        return ADPlatform.APPLOVIN_MAX
    }
}
