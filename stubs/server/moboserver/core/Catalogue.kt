package moboserver.core

import com.google.gson.JsonObject
import java.io.File
import java.io.InputStreamReader

/**
 * The stand-in server's seed data, read from catalogue.json (next to this package in stubs/server,
 * a test resource on the class path). Every default below only covers a key that the file leaves
 * out; the server never changes the catalogue, its per-account state lives in [State].
 */
class Catalogue(
    val tokenTtlSeconds: Long = 7200,
    val newAccount: NewAccount = NewAccount(),
    val images: Map<String, Image> = emptyMap(),
    val series: List<Series> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val rankLists: List<SeriesList> = emptyList(),
    val hotSearchKeys: List<String> = emptyList(),
    val languages: Languages = Languages(),
    val signIn: SignIn = SignIn(),
    val goods: List<Goods> = emptyList(),
    val pay: Pay = Pay(),
    val config: Config = Config(),
    val openScreen: OpenScreen? = null,
    val playPageResource: OpenScreen? = null,
    val pages: Map<String, Page> = emptyMap(),
    val ads: Ads = Ads(),
) {
    class NewAccount(val firstId: Long = 10000001, val nicknamePrefix: String = "Viewer", val coins: Long = 0, val bonus: Long = 0)

    class Image(val color: String = "9E9E9E", val width: Int = 64, val height: Int = 64)

    class Series(
        val seriesId: Long = 0,
        val name: String = "",
        val color: String = "9E9E9E",
        val description: String = "",
        val types: List<String> = emptyList(),
        val hot: String = "",
        val ending: Int = 0,
        val episodes: Int = 0,
        val freeEpisodes: Int = 0,
        val episodePrice: Long = 0,
        val episodeDurationMs: Long = 60_000,
        val lines: List<String> = emptyList(),
        // Served as an HLS master playlist of the resolutions instead of MP4 files
        val hls: Boolean = false,
    ) {
        /** Episode ids end in the series id, so their last nine digits (the subtitle key) differ. */
        @delegate:Transient
        val episodeList: List<Episode> by lazy {
            (1..episodes).map { num ->
                val free = num <= freeEpisodes
                Episode(seriesId * 1000 + num, this, num, free, if (free) 0 else episodePrice, episodeDurationMs)
            }
        }
    }

    class Episode(val episId: Long, val series: Series, val num: Int, val isFree: Boolean, val price: Long, val durationMs: Long)

    class Channel(
        val channelId: Long = 0,
        val channelType: Int = 0,
        val title: String = "",
        val isDefault: Int = 0,
        val needRedPoint: Int = 0,
        val lists: List<SeriesList> = emptyList(),
    )

    /** A list of series: a block of a store channel (laid out by style, rows high) or a rank list. */
    class SeriesList(
        val listId: Long = 0,
        val title: String = "",
        val style: String = "",
        val rankingType: Int = 0,
        val rows: Int = 1,
        val buttonText: String = "",
        val series: List<Long> = emptyList(),
    )

    class Languages(val defaultLangId: Int = 3, val list: List<Language> = emptyList())

    class Language(val langId: Int = 0, val name: String = "", val strings: Map<String, String> = emptyMap())

    class SignIn(val days: List<SignInDay> = emptyList(), val tasks: List<Task> = emptyList())

    class SignInDay(val index: Int = 0, val bonus: Long = 0)

    /** A bonus task: type is its watchTaskType, styleType the row the bonus centre shows it in. */
    class Task(val taskId: Long = 0, val type: Int = 0, val styleType: Int = 0, val title: String = "", val bonus: Long = 0, val times: Int = 1, val seconds: Long = 0)

    class Goods(
        val goodsId: Long = 0,
        val productId: String = "",
        val kind: String = "",
        val coins: Long = 0,
        val bonus: Long = 0,
        val days: Int = 0,
        val episodes: Int = 0,
        val price: String = "",
        val currency: String = "",
    )

    /**
     * What the pay endpoints offer: the payment methods (a web one names its page), the main
     * screen's pop-up, the offer on leaving a locked episode, and the bulk-buy packs.
     */
    class Pay(
        val paymentTypes: List<PaymentType> = emptyList(),
        val popUp: Offer? = null,
        val backRecommend: Offer? = null,
        val bulkBuy: Offer? = null,
    )

    class PaymentType(val code: Int = 12, val payId: Int = 0, val name: String = "", val image: String = "", val pmId: String = "", val tpSide: Int = 0, val page: String = "", val bubble: String = "")

    class Offer(
        val title: String = "",
        val goodsIds: List<Long> = emptyList(),
        val paySource: String = "",
        val countdown: Long = -1,
        val strategyId: String = "",
        val activityId: String = "",
        val positionId: String = "",
        val groupId: String = "",
        val activityType: Int = 0,
        val exposeType: Int = 0,
    )

    class Config(val nacos: JsonObject = JsonObject(), val background: JsonObject = JsonObject())

    class OpenScreen(
        val image: String = "",
        val href: String = "",
        val duration: Long = 0,
        val expireTime: Long = 0,
        val strategyId: String = "",
        val activityId: String = "",
        val positionId: String = "",
        val groupId: String = "",
        val activityType: Int = 0,
        val exposeType: Int = 0,
        val activityLink: String = "",
        val paySource: String = "",
    )

    /**
     * Rewarded ads (api/AdApi): the ad units and init config that adConfigs/v2 hands out (the app's
     * JSON names); a locked episode unlocks after adsPerEpisode rewarded ads, or, in the series of
     * linkSeries, after linkSeconds on the page linkPage; the play page's extra reward offer.
     */
    class Ads(
        val rewardADs: List<AdUnit> = emptyList(),
        val adConfig: AdInit = AdInit(),
        val adsPerEpisode: Int = 1,
        val linkSeries: List<Long> = emptyList(),
        val linkSeconds: Int = 15,
        val linkPage: String = "",
        val extraReward: ExtraReward = ExtraReward(),
    )

    class AdUnit(val adId: String = "", val scene: Int = -1, val adsPlatform: Int = 1, val position: Int = -1, val isUploadRevenue: Boolean = false)

    class AdInit(val seconds: Int = 0, val platform: Int = 1, val collectNum: Int = 0, val descentFlag: Int = 0)

    class ExtraReward(val detailId: Long = 0, val bonus: Long = 0)

    /** A page of page/{name}.html; script runs in it (a page may call the app's bridge window.CDJsBridge). */
    class Page(val title: String = "", val body: String = "", val script: String = "")

    fun goods(goodsId: Long): Goods? = goods.firstOrNull { it.goodsId == goodsId }

    fun series(seriesId: Long): Series? = series.firstOrNull { it.seriesId == seriesId }

    fun episode(episId: Long): Episode? = series(episId / 1000)?.episodeList?.firstOrNull { it.episId == episId }

    companion object {
        const val RESOURCE = "/moboserver/catalogue.json"

        /** Reads [file] if given, else the catalogue that ships on the class path. */
        fun load(file: File? = null): Catalogue {
            val reader = if (file != null) file.reader() else InputStreamReader(
                Catalogue::class.java.getResourceAsStream(RESOURCE) ?: error("$RESOURCE is not on the class path"),
                Charsets.UTF_8,
            )
            return reader.use { Json.gson.fromJson(it, Catalogue::class.java) }
        }
    }
}
