package moboserver.api

import com.google.gson.JsonObject
import moboserver.Area
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok

/**
 * Search: repository/service SearchApiService's search page (keyAndHotList: the hot keys and the
 * rank lists), suggestions while typing (seriesNameListByKey: series names holding the key) and
 * results (pageByEs: series whose name holds the key, and series whose subtitle lines do, each
 * with its matching lines). Matching ignores case; pages count from 1.
 */
object SearchApi : Area {
    override fun register(router: Router) {
        // SearchKeyAndHotListApiEntity
        router.post("video/app/search/keyAndHotList") { call ->
            ok(linkedMapOf(
                "keyList" to call.catalogue.hotSearchKeys,
                "hotList" to call.catalogue.rankLists.map { list ->
                    linkedMapOf(
                        "title" to list.title,
                        "rankingCode" to list.rankingType,
                        "series" to StoreApi.seriesOf(call, list).map { mapOf("seriesVO" to VideoApi.seriesVO(call, it)) },
                    )
                },
            ))
        }
        // ArrayList<String>: one page of the matching series names
        router.post("video/app/search/seriesNameListByKey") { call ->
            val key = call.requireString("searchKey")
            val names = call.catalogue.series.filter { it.name.contains(key, ignoreCase = true) }.map { it.name }
            ok(page(names, call.int("pageNo") ?: 1, call.int("pageSize") ?: 10))
        }
        // SearchResultApiEntity: mainData by name, subtitlesData by subtitle line, paged apart
        router.post("video/app/search/pageByEs") { call ->
            call.requireInt("searchType")
            val key = call.requireString("searchKey")
            val byName = call.catalogue.series.filter { it.name.contains(key, ignoreCase = true) }
            val byLine = call.catalogue.series.filter { series -> series.lines.any { it.contains(key, ignoreCase = true) } }
            ok(linkedMapOf(
                "mainData" to result(call, byName, call.body.getAsJsonObject("mainReq")) { VideoApi.seriesVO(call, it) },
                "subtitlesData" to result(call, byLine, call.body.getAsJsonObject("subtitlesReq")) {
                    VideoApi.seriesVO(call, it) + ("subtitlesList" to subtitles(it, key))
                },
            ))
        }
    }

    private fun <T> page(items: List<T>, pageNo: Int, pageSize: Int): List<T> {
        if (pageNo < 1 || pageSize < 1) throw ApiError(Codes.BAD_PARAMS, "pageNo and pageSize start at 1")
        return items.drop(((pageNo - 1).toLong() * pageSize).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(pageSize)
    }

    /** SearchResultDataEntity: the page that [request] ({pageNo, pageSize}) asks for, and the total. */
    private fun result(
        call: Call,
        found: List<Catalogue.Series>,
        request: JsonObject?,
        row: (Catalogue.Series) -> Map<String, Any?>,
    ): Map<String, Any?> {
        val pageNo = request?.get("pageNo")?.asInt ?: throw ApiError(Codes.BAD_PARAMS, "pageNo is required")
        val pageSize = request.get("pageSize")?.asInt ?: throw ApiError(Codes.BAD_PARAMS, "pageSize is required")
        return linkedMapOf("rows" to page(found, pageNo, pageSize).map(row), "total" to found.size)
    }

    /**
     * SearchResultSubtitle of each matching line. Every episode of a series speaks the same lines
     * (FilesApi), so a line is given where it is first heard, in the first episode.
     */
    private fun subtitles(series: Catalogue.Series, key: String): List<Map<String, Any>> {
        val first = series.episodeList.firstOrNull() ?: return emptyList()
        return series.lines.filter { it.contains(key, ignoreCase = true) }
            .map { linkedMapOf("episId" to first.episId, "episNum" to first.num, "subtitles" to it) }
    }
}
