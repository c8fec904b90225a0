package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.WatchLog
import moboserver.core.WatchRecord
import moboserver.core.WatchReport
import moboserver.core.ok

/**
 * The player's calls: repository/service VideoApiService (series detail, episode list and detail,
 * the watch log, end and return recommendations), the For You feed (getForYouSeriesList) and the
 * UserApiService/PayApiService calls of the play page (episHistory/save, watchReport, thumbUpNum,
 * followSeries save/removeByIds, queryAccountMaxLimitFreeCard, welfareGuide, getPlayPageResourceBit).
 *
 * An episode is locked unless it is free, the account unlocked it, or the account is VIP or holds a
 * limited free card; a locked episode has no media. A playable one has MP4 (H.264) media at the
 * [RESOLUTIONS] (media/{episId}.mp4?resolution=...), or for a catalogue series marked hls an HLS
 * master playlist of them (media/{episId}.m3u8), and its subtitle file.
 */
object VideoApi : Area {
    val RESOLUTIONS = listOf(480, 720, 1080)
    const val RECOMMEND_COUNT = 3

    /** Series in one page of the For You feed. */
    const val FOR_YOU_PAGE_SIZE = 3

    /** EpisListApiEntity.level: how the episode sheet draws the locks (2 VIP, 3 limited card). */
    const val LEVEL_VIP = 2
    const val LEVEL_LIMITED_CARD = 3

    /** watchReport's type for an episode watched past 80 %. */
    const val WATCH_TASK_EPISODE = 3

    override fun register(router: Router) {
        // SeriesDetailApiEntity: the series and the episode to start at, with the account's watch
        // record in it: the asked episode, else the one watched last, else the first.
        router.post("video/app/series/detail", auth = true) { call ->
            val series = series(call, call.requireLong("seriesId"))
            val episode = call.long("episId")?.let { id -> series.episodeList.firstOrNull { it.episId == id } }
                ?: lastWatched(call.account, series)
                ?: series.episodeList.firstOrNull()
            ok(mapOf("seriesVO" to seriesVO(call, series), "episVO" to episode?.let { episDetail(call, it) }))
        }
        // ForYouListApiEntity (SeriesStoreApiService): the For You feed, the catalogue's series in
        // order, FOR_YOU_PAGE_SIZE a page from skipSeries on, each with its first episode as the
        // preview; skipSeries in the answer is the next page's cursor, -1 after the last page.
        router.post("video/app/series/getForYouSeriesList", auth = true) { call ->
            val all = call.catalogue.series
            val skip = call.requireInt("skipSeries").coerceIn(0, all.size)
            val page = all.drop(skip).take(FOR_YOU_PAGE_SIZE)
            val next = skip + page.size
            ok(mapOf(
                "skipSeries" to if (next < all.size) next else -1,
                "series" to page.map { series ->
                    mapOf("seriesVO" to seriesVO(call, series), "episVO" to series.episodeList.firstOrNull()?.let { episDetail(call, it) })
                },
            ))
        }
        // EpisListApiEntity, one page of it (pageNo from 1).
        router.post("video/app/epis/list", auth = true) { call ->
            val series = series(call, call.requireLong("seriesId"))
            val pageNo = (call.int("pageNo") ?: 1).coerceAtLeast(1)
            val pageSize = (call.int("pageSize") ?: series.episodes).coerceAtLeast(1)
            val items = series.episodeList.drop(((pageNo - 1).toLong() * pageSize).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(pageSize)
            val account = call.account
            val vip = isVip(call, account)
            val card = hasLimitedCard(call, account)
            val ongoing = series.ending == 0
            ok(linkedMapOf(
                "seriesId" to series.seriesId,
                "itemList" to items.map {
                    linkedMapOf(
                        "episId" to it.episId,
                        "episNum" to it.num,
                        "isFree" to it.isFree,
                        "isLock" to isLocked(call, account, it),
                        "price" to it.price,
                        "isPlayAhead" to false,
                        "episTip" to null,
                    )
                },
                "isVIP" to vip,
                "isLimitedCard" to card,
                "level" to if (vip) LEVEL_VIP else if (card) LEVEL_LIMITED_CARD else 0,
                "ongoing" to ongoing,
                "updateTitle" to if (ongoing) "Updating" else null,
                "updateDesc" to if (ongoing) "Updated to EP ${series.episodes}" else null,
                "updateCycleTip" to if (ongoing) "New episodes every day" else null,
            ))
        }
        // EpisDetailEntity
        router.post("video/app/epis/{episId}/detail", auth = true) { call ->
            val episode = call.params["episId"]?.toLongOrNull()?.let { call.catalogue.episode(it) }
                ?: throw ApiError(Codes.NOT_FOUND, "no episode ${call.params["episId"]}")
            ok(episDetail(call, episode))
        }
        router.post("video/app/epis/watchLog", auth = true) { call ->
            call.account.watchLogs += WatchLog(call.requireLong("seriesId"), call.requireLong("episId"), call.requireInt("episNum"), call.requireLong("ts"))
            ok()
        }
        // List<SeriesDetailApiEntity>: the other series, from the one after this in the catalogue.
        router.post("video/app/series/{seriesId}/endRecommend", auth = true) { call ->
            ok(recommend(call).map { mapOf("seriesVO" to seriesVO(call, it)) })
        }
        router.post("video/app/series/{seriesId}/returnRecommend", auth = true) { call ->
            ok(recommend(call).map { mapOf("seriesVO" to seriesVO(call, it)) })
        }

        // UserApiService.saveEpisHistory; the record replaces the episode's earlier one and is the
        // latest of the account.
        router.post("account/app/episHistory/save", auth = true) { call ->
            val episode = episode(call, call.requireLong("episId"))
            val history = call.account.episHistory
            history.remove(episode.episId)
            history[episode.episId] = WatchRecord(
                episode.series.seriesId, episode.episId, call.requireInt("episNum"), call.bool("isFree") ?: episode.isFree,
                call.bool("watchOver") ?: false, call.requireInt("watchStamp"), call.long("createTime") ?: call.state.now() * 1000,
            )
            ok(true)
        }
        // WatchTaskResultEntity; the report is kept. An ad watched to unlock counts towards the
        // episode's free unlock (AdApi).
        router.post("account/app/watchTask/watchReport", auth = true) { call ->
            val type = call.requireInt("watchTaskType")
            if (type == AdApi.WATCH_TASK_AD_UNLOCK) AdApi.adWatched(call, episode(call, call.requireLong("episId")))
            call.account.watchReports += WatchReport(type, call.long("seriesId"), call.long("episId"), call.int("totalSeconds"), call.int("watchSeconds"))
            ok(mapOf("status" to 1, "description" to "", "bonusNumDescription" to ""))
        }
        // ThumbUpNumApiEntity: the episode's likes over all accounts.
        router.post("account/app/accountLike/thumbUpNum", auth = true) { call ->
            val episode = episode(call, call.requireLong("episId"))
            val like = call.bool("isLike") ?: throw ApiError(Codes.BAD_PARAMS, "isLike is required")
            val changed = if (like) call.account.likedEpisodes.add(episode.episId) else call.account.likedEpisodes.remove(episode.episId)
            if (changed) call.state.episodeLikes[episode.episId] = likes(call, episode) + if (like) 1 else -1
            ok(mapOf("thumbUpNumStr" to likes(call, episode).toString()))
        }
        router.post("account/app/followSeries/save", auth = true) { call ->
            call.account.followedSeries.add(series(call, call.requireLong("seriesId")).seriesId)
            ok(true)
        }
        router.post("account/app/followSeries/removeByIds", auth = true) { call ->
            val ids = call.body.getAsJsonArray("ids")?.map { it.asLong } ?: throw ApiError(Codes.BAD_PARAMS, "ids is required")
            call.account.followedSeries.removeAll(ids.toSet())
            ok(true)
        }
        // AccountMaxLimitFreeCard: seconds left on the account's limited free card, 0 without one.
        router.post("account/app/account/queryAccountMaxLimitFreeCard", auth = true) { call ->
            series(call, call.requireLong("seriesId"))
            ok(mapOf("effectiveTime" to (call.account.limitedCardExpireTs - call.state.now()).coerceAtLeast(0)))
        }
        // WelfareGuideEntity: offered while today's sign-in bonus is still open.
        router.post("account/app/signIn/welfareGuide", auth = true) { call ->
            val open = call.account.signedInDay != call.state.today()
            val bonus = call.catalogue.signIn.days.firstOrNull()?.bonus ?: 0
            ok(mapOf(
                "status" to open,
                "dailyBonusButtonStr" to "Daily bonus",
                "bonusNumStr" to "+$bonus",
                "dailyBonusNumButtonStr" to "Claim $bonus",
            ))
        }
        // OpenScreenApiEntity: the play page's floating activity badge; no data when the catalogue
        // has none.
        router.post("pay/app/activity/getPlayPageResourceBit", auth = true) { call ->
            series(call, call.requireLong("seriesId"))
            val bit = call.catalogue.playPageResource ?: return@post ok(null)
            val operation = linkedMapOf(
                "strategyId" to bit.strategyId,
                "activityId" to bit.activityId,
                "positionId" to bit.positionId,
                "activityType" to bit.activityType,
                "exposeType" to bit.exposeType,
                "groupId" to bit.groupId,
                "activityLink" to bit.activityLink,
            )
            // A page of this server opens in the browser.
            val href = if (bit.href.startsWith("page/")) "ndaction:tobrowser(${call.url(bit.href)})" else bit.href
            val item = linkedMapOf<String, Any>("imgSrc" to call.url("img/${bit.image}.png"), "href" to href, "duration" to bit.duration) + operation
            ok(linkedMapOf<String, Any>("expireTime" to bit.expireTime, "paySource" to bit.paySource, "activityResource" to mapOf("activityItem" to item)) + operation)
        }
    }

    private fun series(call: Call, seriesId: Long): Catalogue.Series =
        call.catalogue.series(seriesId) ?: throw ApiError(Codes.NOT_FOUND, "no series $seriesId")

    private fun episode(call: Call, episId: Long): Catalogue.Episode =
        call.catalogue.episode(episId) ?: throw ApiError(Codes.NOT_FOUND, "no episode $episId")

    private fun recommend(call: Call): List<Catalogue.Series> {
        val all = call.catalogue.series
        val at = all.indexOfFirst { it.seriesId.toString() == call.params["seriesId"] }
        if (at < 0) throw ApiError(Codes.NOT_FOUND, "no series ${call.params["seriesId"]}")
        return (1 until all.size).map { all[(at + it) % all.size] }.take(RECOMMEND_COUNT)
    }

    fun isVip(call: Call, account: Account) = account.vipExpireTs > call.state.now()

    fun hasLimitedCard(call: Call, account: Account) = account.limitedCardExpireTs > call.state.now()

    fun isLocked(call: Call, account: Account, episode: Catalogue.Episode) =
        !episode.isFree && episode.episId !in account.unlockedEpisodes && !isVip(call, account) && !hasLimitedCard(call, account)

    /** The account's latest watch record in the series, as its episode. */
    fun lastWatched(account: Account, series: Catalogue.Series): Catalogue.Episode? {
        val record = account.episHistory.values.lastOrNull { it.seriesId == series.seriesId } ?: return null
        return series.episodeList.firstOrNull { it.episId == record.episId }
    }

    private fun likes(call: Call, episode: Catalogue.Episode) = call.state.episodeLikes[episode.episId] ?: 0

    /** SeriesEntity */
    fun seriesVO(call: Call, series: Catalogue.Series): Map<String, Any?> = linkedMapOf(
        "seriesId" to series.seriesId,
        "seriesName" to series.name,
        "coverUrl" to call.url("img/cover-${series.seriesId}.png"),
        "listImage" to call.url("img/cover-${series.seriesId}.png"),
        "description" to series.description,
        "types" to series.types,
        "hot" to series.hot,
        "ending" to series.ending,
        "allEpis" to series.episodes,
        "lastEpis" to series.episodes,
        "payEpisFrom" to series.freeEpisodes + 1,
        "isFollow" to (call.accountOrNull?.followedSeries?.contains(series.seriesId) ?: false),
        "shareUrl" to call.url("page/share.html"),
    )

    /** EpisDetailEntity; media only when the account may play it, else the unlock offer. */
    fun episDetail(call: Call, episode: Catalogue.Episode): Map<String, Any?> {
        val account = call.account
        val locked = isLocked(call, account, episode)
        val record = account.episHistory[episode.episId]
        return linkedMapOf(
            "episId" to episode.episId,
            "episNum" to episode.num,
            "episIndex" to episode.num - 1,
            "title" to "${episode.series.name} EP${episode.num}",
            "coverUrl" to call.url("img/cover-${episode.series.seriesId}.png"),
            "duration" to episode.durationMs / 1000,
            "isFree" to episode.isFree,
            "isLock" to locked,
            "price" to episode.price,
            "isLike" to (episode.episId in account.likedEpisodes),
            "viewAndLikeCount" to likes(call, episode).toString(),
            "commentCount" to CommentApi.total(call, account, episode.episId),
            "watchStamp" to (record?.watchStamp ?: 0),
            "subtitles" to if (locked) "" else call.url("subtitle/${episode.episId}.srt"),
            "episMedia" to if (locked) emptyList() else if (episode.series.hls) listOf(
                mapOf("mediaUrl" to call.url("media/${episode.episId}.m3u8"), "resolution" to RESOLUTIONS.last(), "mediumFormat" to "HLS", "codec" to "H264"),
            ) else RESOLUTIONS.map {
                mapOf(
                    "mediaUrl" to call.url("media/${episode.episId}.mp4?resolution=$it"),
                    "resolution" to it,
                    "mediumFormat" to "MP4",
                    "codec" to "H264",
                )
            },
            "appUnLockVO" to if (!locked) null else linkedMapOf(
                "isEnough" to (account.coins + account.bonus >= episode.price),
                "isPlayAhead" to false,
                "coinStr" to account.coins.toString(),
                "bonusStr" to account.bonus.toString(),
                "unlockTip" to "Unlock this episode for ${episode.price} coins",
            ) + AdApi.freeUnlock(call, account, episode),
            "seriesKrLevelVO" to mapOf("reviewNumber" to "", "iconList" to listOf(call.url("img/level.png"))),
        )
    }
}
