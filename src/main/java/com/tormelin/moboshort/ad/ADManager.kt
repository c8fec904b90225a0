package com.tormelin.moboshort.ad

import android.app.Activity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.serviceprovider.LiveEventBusConstants
import com.tormelin.moboshort.model.ADConfigEntity
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Rewarded ads. Holds the server's ad configuration (adConfigs/v2) and the ad channels, one per
 * platform (MaxChannel for AppLovin MAX); preloads the ad units of a scene and shows a rewarded ad
 * through the channel of its platform. Once the configuration is in, it asks the main screen to
 * start the ad SDK ("requestUMPInit", answered with init(activity)). Runs on the main thread.
 */
object ADManager {

    /** The ad_type of the Sensors ad reports for a rewarded video (a link is 6). */
    private const val AD_TYPE_REWARDED_VIDEO = 3

    /** The ad units and the revenue-upload rules; null until loadAds' request succeeds. */
    var adConfig: ADConfigEntity? = null
        private set

    private val channels: List<ADPlatformBase> = listOf(MaxChannel())

    /** The scenes screens asked for; they load when the configuration arrives or the SDK starts. */
    private val scenes = LinkedHashSet<ADScene>()

    /** Fetches the ad configuration, then asks the main screen to start the ad SDK. */
    fun loadAds() {
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            val response = try {
                UserRepository.getInstance().getADConfig()
            } catch (e: Exception) {
                null
            }
            val config = response?.data?.takeIf { response.isSuccess } ?: return@launch
            withContext(Dispatchers.Main) {
                adConfig = config
                LiveEventBus.get<Unit>(LiveEventBusConstants.REQUEST_UMP_INIT).post(Unit)
            }
        }
    }

    /** Starts the SDK of the configured platform and preloads the scenes asked for so far. */
    fun init(activity: Activity) {
        val config = adConfig ?: return
        channels.filter { it.getPlatform() == config.initConfig.initPlatform }.forEach { it.initSdk() }
        scenes.toList().forEach { loadAd(it) }
    }

    /** Preloads the scene's ad units (once the configuration is in). */
    fun loadAd(scene: ADScene) {
        scenes += scene
        val config = adConfig ?: return
        config.rewardADList.filter { it.getScene() == scene }.forEach { item ->
            channelOf(item)?.let {
                it.scene = scene
                it.loadAd(item.adId)
            }
        }
    }

    /** After an ad closed: its scene loads again when forced or when a screen asked for it. */
    fun reloadAd(scene: ADScene, force: Boolean) {
        if (force || scene in scenes) loadAd(scene)
    }

    /**
     * Shows the first ready ad of [platformAdConfigModel]. With none ready the listener hears
     * onAdUnavailable and the ads load for the next try. The callbacks reach the listener while it
     * lives, and the shown, rewarded and revenue events are reported with [localADEventModel].
     */
    fun <T> showRewardAd(
        activity: Activity,
        platformAdConfigModel: List<ADItemEntity>?,
        listener: WeakReference<RewardADListener<T>>,
        localADEventModel: LocalADEventModel,
        data: T,
    ) {
        val items = platformAdConfigModel.orEmpty().filter { channelOf(it) != null }
        val item = items.firstOrNull { channelOf(it)!!.isAdReady(it.adId) }
        if (item == null) {
            listener.get()?.onAdUnavailable()
            items.forEach { channelOf(it)!!.loadAd(it.adId) }
            return
        }
        val channel = channelOf(item)!!
        channel.scene = item.getScene()
        channel.showRewardAD(activity, item, ReportingListener(listener, localADEventModel, item, channel.getPlatformName()), data)
    }

    private fun channelOf(item: ADItemEntity): ADPlatformBase? =
        channels.firstOrNull { it.getPlatform() == item.getAdPlatform() }

    private class ReportingListener<T>(
        private val listener: WeakReference<RewardADListener<T>>,
        private val event: LocalADEventModel,
        private val item: ADItemEntity,
        private val platformName: String,
    ) : RewardADListener<T> {

        override fun onAdShown(adSource: String?, adapterClassName: String?, extData: T) {
            SensorsDataHelper.reportADShow(
                event.pageId, event.pageName, event.elementId, event.elementName, event.elementType,
                event.positionId, item.adId, platformName, adSource.orEmpty(), AD_TYPE_REWARDED_VIDEO,
                event.mainStrategyId, event.eventStrategyId,
            )
            listener.get()?.onAdShown(adSource, adapterClassName, extData)
        }

        override fun onRewardClosed(adSource: String?, adapterClassName: String?, isReward: Boolean, extData: T) {
            if (isReward) {
                SensorsDataHelper.reportADWatchSuccess(
                    event.pageId, event.pageName, event.elementId, event.elementName, event.elementType,
                    event.positionId, item.adId, platformName, adSource.orEmpty(), AD_TYPE_REWARDED_VIDEO,
                    event.mainStrategyId, event.eventStrategyId,
                )
            }
            listener.get()?.onRewardClosed(adSource, adapterClassName, isReward, extData)
        }

        override fun onAdRevenuePaid(
            adSource: String?,
            adapterClassName: String?,
            adRevenue: Double,
            adCurrencyCode: String,
            adRevenueCategory: String,
            extData: T
        ) {
            SensorsDataHelper.reportADRevenueAction(
                event.pageId, event.pageName, event.elementId, event.elementName, event.elementType,
                event.positionId, item.adId, platformName, adSource.orEmpty(), AD_TYPE_REWARDED_VIDEO,
                adRevenue, adCurrencyCode, adRevenueCategory, event.mainStrategyId, event.eventStrategyId,
            )
            listener.get()?.onAdRevenuePaid(adSource, adapterClassName, adRevenue, adCurrencyCode, adRevenueCategory, extData)
        }

        override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: String, extData: T) {
            listener.get()?.onAdShowFailed(adSource, adapterClassName, errorCode, extData)
        }

        override fun onAdClicked(adSource: String?, adapterClassName: String?, extData: T) {
            listener.get()?.onAdClicked(adSource, adapterClassName, extData)
        }

        override fun onAdUnavailable() {
            listener.get()?.onAdUnavailable()
        }
    }
}
