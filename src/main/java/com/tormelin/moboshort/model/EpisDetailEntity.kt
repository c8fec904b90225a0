/*
 * Holds one episode's playback, unlock and VIP data as parsed from JSON, and turns its media list
 * into a single playback choice. generatePlayConfig must run first: it sorts episMedia by
 * resolution, highest first, groups the MP4 entries by resolution into mp4EpisMediumMap and stores
 * an HLS entry in hlsEpisMedium. getPlayConfigWithResolution then reads that shared state to pick
 * a resolution bucket and codec, falling back to HLS or the first medium. lastUpdateTime is set
 * when the object is created unless a value is supplied, and it anchors the local VIP countdown.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.player.PlayManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class EpisDetailEntity(
    @SerializedName("appUnLockVO") val unlock: UnlockEntity? = null,
    @SerializedName("commentCount") var commentCount: Long = 0,
    @SerializedName("coverUrl") val coverUrl: String = "",
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("episDescription") val episDescription: String = "",
    @SerializedName("episId") val episId: Long = 0,
    @SerializedName("episIndex") val episIndex: Int = -1, //集下标
    @SerializedName("episNum") val episNum: Int = 0,
    @SerializedName("expireTime") val expireTime: Long = 0,
    @SerializedName("fileId") val fileId: String = "",
    @SerializedName("isFirstWatch") val isFirstWatch: Boolean = false,
    @SerializedName("isFree") val isFree: Boolean = false,
    @SerializedName("isLike") var isLike: Boolean = false,
    @SerializedName("isLock") val isLock: Boolean = false,
    @SerializedName("episMedia") val episMedia: ArrayList<EpisMedium> = arrayListOf(),
    @SerializedName("price") val price: Long = 0,
    @SerializedName("status") val status: Int = 0,
    @SerializedName("subtitles") val subtitles: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("userLikeCount") val userLikeCount: String = "",
    @SerializedName("viewAndLikeCount") var viewAndLikeCount: String = "",
    @SerializedName("viewCount") val viewCount: String = "",
    @SerializedName("watchStamp") var watchStamp: Int = 0,
    @SerializedName("vipFreeCountDown") val vipFreeCountDown: Long = -1, // 秒倒计时
    @SerializedName("vipFreeRule") val vipFreeRule: String ? = null, // 会员免费规则
    @SerializedName("vipFreeDaysTip") val vipFreeDaysTip : String ? = null, // 文案
    @SerializedName("seriesKrLevelVO") val seriesLevelEntity:SeriesLevelEntity ? = null,
    var lastUpdateTime: Long = System.currentTimeMillis()
) : Serializable {

    // hls 源
    var hlsEpisMedium: EpisMedium? = null
    // Keyed by resolution and empty until generatePlayConfig fills it, so isSupportMP4 and the MP4
    // lookups see nothing before that call.
    val mp4EpisMediumMap: HashMap<Int, ArrayList<EpisMedium>> = hashMapOf()

    fun canPlay():Boolean{
        return episMedia.isNotEmpty()
    }

    // Does nothing when episMedia is empty, leaving any earlier map and HLS state unchanged.
    fun generatePlayConfig() {
        if (episMedia.isNotEmpty()) {
            if (episMedia.size > 1) {
                // The sort is in place, so it reorders episMedia itself, and episMedia.first()
                // later returns the highest resolution.
                episMedia.sortByDescending { it.resolution }
            }
            val tempMap = HashMap<Int, ArrayList<EpisMedium>>()
            for (episMedium in episMedia) {
                if (episMedium.mediumFormat == MediumFormat.MP4) {
                    if (tempMap[episMedium.resolution] == null) {
                        tempMap[episMedium.resolution] = arrayListOf()
                    }
                    tempMap[episMedium.resolution]?.apply {
                        add(episMedium)
                    }
                } else if (episMedium.mediumFormat == MediumFormat.HLS) {
                    // With several HLS entries, the last one in sorted order wins, which is the
                    // lowest resolution.
                    this.hlsEpisMedium = episMedium
                }
            }
            mp4EpisMediumMap.clear()
            // 只保留含 h264 的分辨率，都没有则全部保留
            for ((key, value) in tempMap) {
                var hasH264 = false
                for (episMedium in value) {
                    if (episMedium.codec == Codec.H264) {
                        hasH264 = true
                        break
                    }
                }
                if (hasH264) {
                    mp4EpisMediumMap[key] = value
                }
            }
            if (mp4EpisMediumMap.isEmpty()) {
                mp4EpisMediumMap.putAll(tempMap)
            }
        }
    }

    val isSupportMP4: Boolean
        get() = mp4EpisMediumMap.isNotEmpty()

    /**
     * 优先取指定分辨率，其次默认分辨率，再次任意一个 mp4 分辨率；
     * 有 h264 时优先 h265 并以 h264 兜底，否则走 hls，再否则走 h265，最后取第一个媒体。
     */
    fun getPlayConfigWithResolution(resolution: Int): PlayMediaConfig {
        // With no media the result holds resolution 0 and an empty EpisMedium.
        if (!canPlay()){
            return PlayMediaConfig(0,EpisMedium(),null)
        }
        // Lookup order is the requested resolution, then the player's default resolution, then any
        // MP4 list. HashMap order makes "any" unpredictable.
        val mp4EpisMedium = mp4EpisMediumMap[resolution]
            ?: mp4EpisMediumMap[PlayManager.getDefaultResolution()]
           ?: mp4EpisMediumMap.values.firstOrNull()

        // Takes the first H265 in the chosen bucket, following the bucket's insertion order from
        // the sorted list.
        var h265EpisMedium: EpisMedium? = null
        mp4EpisMedium?.forEach {
            if (it.codec == Codec.H265 && h265EpisMedium == null) {
                h265EpisMedium = it
            }
        }

        var h264EpisMedium: EpisMedium? = null
        mp4EpisMedium?.forEach {
            if (it.codec == Codec.H264 && h264EpisMedium == null) {
                h264EpisMedium = it
            }
        }

        // For example, a 720 bucket [H265, H264] gives resolution 720 with H265 as primary and
        // H264 as fallback; a bucket of only [H264] gives H264 with no fallback.
        if (h264EpisMedium != null) {
            if (h265EpisMedium != null) {
                return PlayMediaConfig(h264EpisMedium!!.resolution,h265EpisMedium!!,h264EpisMedium)
            } else {
                return PlayMediaConfig(h264EpisMedium!!.resolution,h264EpisMedium!!,null)
            }
        } else {
            // Without H264, HLS is chosen ahead of H265; with neither, control reaches the final
            // return and uses the first medium.
            if (hlsEpisMedium == null) {
                if (h265EpisMedium != null) {
                    return PlayMediaConfig(h265EpisMedium!!.resolution,h265EpisMedium!!,null)
                }
            } else {
                return PlayMediaConfig(hlsEpisMedium!!.resolution,hlsEpisMedium!!)
            }
        }
        return PlayMediaConfig(episMedia.first().resolution,episMedia.first())
    }

    // Returns milliseconds left: with lastUpdateTime 1,000,000 and vipFreeCountDown 60, the
    // deadline is 1,060,000, so 10,000 ms later the result is 50,000. The result turns negative
    // after expiry, and the default of -1 gives a value already below zero.
    fun getLocalVipFreeCountDown(): Long {
        return lastUpdateTime + vipFreeCountDown * 1000 - System.currentTimeMillis()
    }
}
