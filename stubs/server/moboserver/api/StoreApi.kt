package moboserver.api

import moboserver.Area
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok

/**
 * The series store (home tab): repository/service SeriesStoreApiService's channel tabs
 * (channelList), a channel's lists page by page (channelDetail), one list again (videoListDetail),
 * the rank tabs (subChannelList) and a rank list page by page (hotList), and the search bar's hot
 * keys (simpleKeyAndHotList).
 *
 * Paged answers take the offset in skipSeries and answer the next one, or -1 after the last page.
 */
object StoreApi : Area {
    /** The store's layout scheme; every channel call names it as schemaId. */
    const val SCHEME_ID = 1L

    /** Lists of a channel per channelDetail page. */
    const val CHANNEL_PAGE_LISTS = 4

    /**
     * Series of a rank list per hotList page: more rows than a phone's list shows, since the list
     * loads its next page only once the first fills the screen.
     */
    const val RANK_PAGE_SERIES = 10

    override fun register(router: Router) {
        // SeriesStoreTabListApiEntity
        router.post("video/app/series/channelList") { call ->
            ok(linkedMapOf(
                "schemeId" to SCHEME_ID,
                "channels" to call.catalogue.channels.map {
                    linkedMapOf(
                        "channelId" to it.channelId,
                        "channelType" to it.channelType,
                        "title" to it.title,
                        "isDefault" to it.isDefault,
                        "needRedPoint" to it.needRedPoint,
                    )
                },
            ))
        }
        // SeriesStoreChannelPage: the channel's lists from skipSeries on
        router.post("video/app/series/channelDetail") { call ->
            val channel = channel(call)
            val skip = call.int("skipSeries") ?: 0
            ok(linkedMapOf(
                "skipSeries" to next(skip, CHANNEL_PAGE_LISTS, channel.lists.size),
                "channelId" to channel.channelId,
                "seriesList" to channel.lists.drop(skip.coerceAtLeast(0)).take(CHANNEL_PAGE_LISTS).map { channelItem(call, it) },
            ))
        }
        // SeriesStoreChannelItem: one list of the channel, as channelDetail gives it
        router.post("video/app/series/videoListDetail") { call ->
            val listId = call.requireLong("videoListId")
            val list = channel(call).lists.firstOrNull { it.listId == listId } ?: throw ApiError(Codes.NOT_FOUND, "no list $listId")
            ok(channelItem(call, list))
        }
        // SeriesStoreRankTabListApiEntity: the rank lists
        router.post("video/app/series/subChannelList") { call ->
            call.requireLong("channelId")
            ok(mapOf("items" to call.catalogue.rankLists.map {
                linkedMapOf("listId" to it.listId, "rankingType" to it.rankingType, "title" to it.title)
            }))
        }
        // SeriesStoreRankChannelPage: a rank list's series from skipSeries on
        router.post("video/app/series/hotList") { call ->
            val listId = call.requireLong("listId")
            val list = call.catalogue.rankLists.firstOrNull { it.listId == listId } ?: throw ApiError(Codes.NOT_FOUND, "no list $listId")
            val skip = call.int("skipSeries") ?: 0
            ok(linkedMapOf(
                "skipSeries" to next(skip, RANK_PAGE_SERIES, list.series.size),
                "desc" to list.title,
                "series" to seriesOf(call, list).drop(skip.coerceAtLeast(0)).take(RANK_PAGE_SERIES)
                    .map { mapOf("seriesVO" to VideoApi.seriesVO(call, it)) },
            ))
        }
        // SearchHotKeySimpleListEntity: the keys the store's search bar flips through
        router.post("video/app/search/simpleKeyAndHotList") { call ->
            ok(mapOf("keyList" to call.catalogue.hotSearchKeys))
        }
    }

    /** The offset of the page after the one at [skip], or -1 when that one is the last. */
    fun next(skip: Int, pageSize: Int, total: Int): Int = if (skip + pageSize >= total) -1 else skip + pageSize

    private fun channel(call: Call): Catalogue.Channel {
        val schemeId = call.requireLong("schemaId")
        if (schemeId != SCHEME_ID) throw ApiError(Codes.BAD_PARAMS, "unknown schemaId $schemeId")
        val channelId = call.requireLong("channelId")
        return call.catalogue.channels.firstOrNull { it.channelId == channelId } ?: throw ApiError(Codes.NOT_FOUND, "no channel $channelId")
    }

    fun seriesOf(call: Call, list: Catalogue.SeriesList): List<Catalogue.Series> = list.series.mapNotNull { call.catalogue.series(it) }

    /** SeriesStoreChannelItem: the list's header and its series. */
    private fun channelItem(call: Call, list: Catalogue.SeriesList): Map<String, Any?> = linkedMapOf(
        "header" to linkedMapOf(
            "title" to list.title,
            "listId" to list.listId,
            "style" to list.style,
            "rows" to list.rows,
            "buttonText" to list.buttonText,
            "rankingType" to list.rankingType,
        ),
        "series" to seriesOf(call, list).map { mapOf("seriesVO" to VideoApi.seriesVO(call, it)) },
    )
}
