package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.AdReport
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.PayState
import moboserver.core.Router
import moboserver.core.ok

/**
 * The ads' calls (UserApiService): the ad configuration (watchTask/adConfigs/v2), the ad event and
 * revenue reports (message/app/push/adEvent, ad/adRevenueUpload), kept per account, and the play
 * page's extra reward (signIn/extraTaskReport). With VideoApi: a locked episode offers a free
 * unlock by ads in its appUnLockVO ([freeUnlock]), rewarded ads of the half page's ad units, or in
 * the catalogue's link series a visit to the link page; each watch is a watchReport of type
 * [WATCH_TASK_AD_UNLOCK] ([adWatched]) and the last one needed unlocks the episode.
 */
object AdApi : Area {
    /** watchReport's type for a rewarded ad (or link visit) watched to unlock an episode. */
    const val WATCH_TASK_AD_UNLOCK = 5

    /** ADScene value of the player's unlock offer (PLAY_HALF_PAGE). */
    const val SCENE_PLAY_HALF_PAGE = 2

    /** UnlockEntity.resourceType: a rewarded ad, or a link visited for taskSecond seconds. */
    const val RESOURCE_REWARDED_AD = 2
    const val RESOURCE_LINK = 3

    override fun register(router: Router) {
        // ADConfigEntity
        router.post("account/app/watchTask/adConfigs/v2", auth = true) { call ->
            call.requireLong("installTime")
            ok(mapOf("rewardADs" to call.catalogue.ads.rewardADs, "adConfig" to call.catalogue.ads.adConfig))
        }
        router.post("message/app/push/adEvent", auth = true) { call ->
            call.account.adEvents += report(call, null)
            ok()
        }
        router.post("account/app/ad/adRevenueUpload", auth = true) { call ->
            call.account.adRevenues += report(call, call.requireInt("isFirst"))
            ok()
        }
        // SignInResultApiEntity: the extra reward offer detailId pays its bonus once per account;
        // the offer is then done (respStatus 2).
        router.post("account/app/signIn/extraTaskReport", auth = true) { call ->
            val offer = call.catalogue.ads.extraReward
            if (offer.detailId == 0L || call.requireLong("detailId") != offer.detailId) {
                throw ApiError(Codes.NOT_FOUND, "no extra reward ${call.long("detailId")}")
            }
            if (!call.account.extraRewards.add(offer.detailId)) throw ApiError(Codes.BAD_PARAMS, "the extra reward was paid")
            call.state.changeBonus(call.account, offer.bonus, "Extra reward")
            ok(mapOf(
                "bonus" to offer.bonus,
                "bonusStr" to "+${offer.bonus}",
                "detailId" to offer.detailId,
                "extraHalfRewardRespVo" to mapOf(
                    "detailId" to offer.detailId,
                    "respStatus" to 2,
                    "addtionRewardType" to 1,
                    "sendNum" to offer.bonus,
                    "successMsg" to "+${offer.bonus} bonus",
                ),
            ))
        }
    }

    private fun report(call: Call, isFirst: Int?) = AdReport(
        call.requireString("adUnitId"), call.requireInt("position"), call.requireInt("adsPlatform"),
        call.string("valueMicros")?.toDoubleOrNull() ?: 0.0, call.string("currencyCode").orEmpty(),
        call.string("revenuePrecision").orEmpty(), isFirst,
    )

    private fun isLink(call: Call, episode: Catalogue.Episode) = episode.series.seriesId in call.catalogue.ads.linkSeries

    private fun adsNeeded(call: Call, episode: Catalogue.Episode) = if (isLink(call, episode)) 1 else call.catalogue.ads.adsPerEpisode

    /** The free-unlock part of a locked episode's appUnLockVO (UnlockEntity). */
    fun freeUnlock(call: Call, account: Account, episode: Catalogue.Episode): Map<String, Any?> {
        val ads = call.catalogue.ads
        val link = isLink(call, episode)
        val needed = adsNeeded(call, episode)
        val watched = account.adWatches[episode.episId] ?: 0
        val units = ads.rewardADs.filter { it.scene == SCENE_PLAY_HALF_PAGE }
        val offered = needed > 0 && (link || units.isNotEmpty())
        return linkedMapOf(
            "showFreeUnlock" to offered,
            "canFreeUnlock" to offered,
            "resourceType" to if (link) RESOURCE_LINK else RESOURCE_REWARDED_AD,
            "href" to if (link) "ndaction:tobrowser(${call.url("page/${ads.linkPage}.html")})" else "",
            "taskSecond" to if (link) ads.linkSeconds else 0,
            "platformAdConfig" to if (link) emptyList() else units,
            "positionId" to (units.firstOrNull()?.position ?: -1),
            "watchCountDesc" to if (link) "Visit our sponsor to unlock" else "Watch ads to unlock ($watched/$needed)",
            "unlockCountDesc" to "${needed - watched} more to unlock",
            "adsAppUnlockTitleText" to "$watched of $needed watched",
            "adsAppUnlockContentText" to if (link) "Stay ${ads.linkSeconds} s on the sponsor's page" else "",
            "adsAppUnlockButtonText" to if (link) "Visit sponsor" else "Watch ad",
        )
    }

    /** A rewarded ad (or link visit) watched for the locked episode; the last one unlocks it. */
    fun adWatched(call: Call, episode: Catalogue.Episode) {
        val account = call.account
        if (call.state.pay.canWatch(account, episode)) return
        val needed = adsNeeded(call, episode)
        if (freeUnlock(call, account, episode)["canFreeUnlock"] != true) throw ApiError(Codes.BAD_PARAMS, "no free unlock for ${episode.episId}")
        val watched = (account.adWatches[episode.episId] ?: 0) + 1
        if (watched < needed) {
            account.adWatches[episode.episId] = watched
        } else {
            account.adWatches.remove(episode.episId)
            call.state.pay.unlockFree(account, episode, PayState.PURCHASE_SINGLE)
        }
    }
}
