package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok

/**
 * The shelf's calls (repository/service UserApiService): the account's followed series and its
 * watch history, paged, and their removal. Both lists are the records that the player's calls keep
 * (api/VideoApi: followSeries/save, episHistory/save), newest first; the history has one row per
 * series, its latest episode.
 */
object ShelfApi : Area {
    /** publishStatus of a series that is on the shelf (2: taken off). */
    const val PUBLISHED = 1

    override fun register(router: Router) {
        // PlaylistApiEntity
        router.post("account/app/followSeries/page", auth = true) { call ->
            val rows = call.account.followedSeries.reversed().mapNotNull { call.catalogue.series(it) }.map { series ->
                linkedMapOf(
                    "seriesId" to series.seriesId,
                    "seriesName" to series.name,
                    "coverUrl" to call.url("img/cover-${series.seriesId}.png"),
                    "isFollow" to true,
                    "lastEpis" to series.episodes,
                    "watchNum" to (VideoApi.lastWatched(call.account, series)?.num ?: 0),
                    "publishStatus" to PUBLISHED,
                    "discountText" to "",
                    "limitFreeCardInfo" to limitFreeCardInfo(call, call.account),
                )
            }
            ok(page(call, rows))
        }
        // WatchHistoryApiEntity
        router.post("account/app/latestWatch/page", auth = true) { call ->
            val account = call.account
            val rows = account.episHistory.values.reversed().distinctBy { it.seriesId }.mapNotNull { record ->
                val series = call.catalogue.series(record.seriesId) ?: return@mapNotNull null
                linkedMapOf(
                    "seriesId" to series.seriesId,
                    "seriesName" to series.name,
                    "coverUrl" to call.url("img/cover-${series.seriesId}.png"),
                    "episId" to record.episId,
                    "watchNum" to record.episNum,
                    "watchStamp" to record.watchStamp,
                    "lastEpis" to series.episodes,
                    "isFollow" to (series.seriesId in account.followedSeries),
                    "publishStatus" to PUBLISHED,
                    "updateTime" to record.createTime,
                    "freeCardMaxEpisNum" to 0,
                    "limitFreeCardInfo" to limitFreeCardInfo(call, account),
                )
            }
            ok(page(call, rows))
        }
        // ids are series ids: every record of those series goes; the answer counts the series.
        router.post("account/app/latestWatch/removeByIds", auth = true) { call ->
            val ids = call.body.getAsJsonArray("ids")?.map { it.asLong }?.toSet() ?: throw ApiError(Codes.BAD_PARAMS, "ids is required")
            val history = call.account.episHistory
            val removed = history.values.map { it.seriesId }.filter { it in ids }.toSet()
            history.values.removeAll { it.seriesId in ids }
            ok(removed.size)
        }
    }

    /** {rows, total}: page pageNo (from 1) of pageSize rows; a page past the end has no rows. */
    private fun page(call: Call, rows: List<Any>): Map<String, Any> {
        val pageNo = (call.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (call.int("pageSize") ?: 10).coerceAtLeast(1)
        val from = ((pageNo - 1).toLong() * pageSize).coerceAtMost(rows.size.toLong()).toInt()
        return linkedMapOf("rows" to rows.drop(from).take(pageSize), "total" to rows.size)
    }

    /** LimitFreeCardInfoEntity: the account's limited free card while it lasts (status 1). */
    private fun limitFreeCardInfo(call: Call, account: Account): Map<String, Any>? =
        if (VideoApi.hasLimitedCard(call, account)) mapOf("status" to 1, "expireTime" to account.limitedCardExpireTs) else null
}
