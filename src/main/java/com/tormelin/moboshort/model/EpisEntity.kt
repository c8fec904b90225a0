/*
 * Holds one episode's deserialized fields and picks which media variant to play.
 * generatePlayConfig must run before getPlayConfigWithResolution or isSupportMP4, because only it
 * fills hlsEpisMedium and mp4EpisMediumMap. It sorts episMedia by resolution, groups MP4 media by
 * resolution, keeps groups that contain H264 unless none do, and records an HLS medium. Selection
 * then prefers H264 (paired with H265 when present), then HLS, then H265, then the first medium.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.tormelin.moboshort.player.PlayManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class EpisEntity(
    @SerializedName("appUnLockVO") val unlock: UnlockEntity? = null,
    @SerializedName("commentCount") val commentCount: Int = 0,
    @SerializedName("coverUrl") val coverUrl: String = "",
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("episDescription") val episDescription: String = "",
    @SerializedName("episId") val episId: Long = 0,
    @SerializedName("episIndex") val episIndex: Int = -1,
    @SerializedName("episNum") val episNum: Int = 0,
    @SerializedName("expireTime") val expireTime: Long = 0,
    @SerializedName("fileId") val fileId: String = "",
    @SerializedName("isFirstWatch") val isFirstWatch: Boolean = false,
    @SerializedName("isFree") val isFree: Boolean = false,
    @SerializedName("isLike") var isLike: Boolean = false,
    @SerializedName("isLock") val isLock: Boolean = false,
    @SerializedName("episMedia") val episMedia: ArrayList<EpisMedium> = ArrayList(),
    @SerializedName("price") val price: Long = 0,
    @SerializedName("status") val status: Int = 0,
    @SerializedName("subtitles") val subtitles: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("userLikeCount") val userLikeCount: String = "",
    @SerializedName("viewAndLikeCount") var viewAndLikeCount: String = "",
    @SerializedName("viewCount") val viewCount: String = "",
    @SerializedName("watchStamp") val watchStamp: Int = 0,
) : Serializable {

    /**
     * Set only by generatePlayConfig; since media are sorted first and each HLS entry overwrites
     * it, it ends up holding the lowest-resolution HLS medium.
     */
    var hlsEpisMedium: EpisMedium? = null
    /**
     * Maps a resolution to its MP4 media and is rebuilt on every generatePlayConfig call.
     */
    val mp4EpisMediumMap = HashMap<Int, ArrayList<EpisMedium>>()

    fun canPlay(): Boolean {
        return episMedia.isNotEmpty()
    }

    fun generatePlayConfig() {
        if (episMedia.isEmpty()) {
            return
        }
        episMedia.apply {
            if (size > 1) {
                // Sorting mutates episMedia in place, so episMedia.first() later returns the
                // highest resolution.
                sortByDescending { it.resolution }
            }
        }
        val mp4Media = HashMap<Int, ArrayList<EpisMedium>>()
        episMedia.forEach {
            if (it.mediumFormat == MediumFormat.MP4) {
                val key = it.resolution
                if (mp4Media[key] == null) {
                    mp4Media[key] = arrayListOf<EpisMedium>().apply {
                        add(it)
                    }
                } else {
                    mp4Media[key]?.add(it)
                }
            } else if (it.mediumFormat == MediumFormat.HLS) {
                hlsEpisMedium = it
            }
        }
        mp4EpisMediumMap.clear()
        // 移除掉list里面没有H264的数据
        mp4Media.forEach { (k, v) ->
            var isSupport = false
            v.forEachIndexed { index, epi ->
                if (epi.codec == Codec.H264) {
                    isSupport = true
                    // This only ends the current iteration; the scan goes on, but isSupport stays
                    // true.
                    return@forEachIndexed
                }
            }
            if (isSupport) {
                mp4EpisMediumMap[k] = v
            }
        }
        // If no group has H264, all MP4 groups are kept, e.g. {720: [H265]} stays as it is.
        if (mp4EpisMediumMap.isEmpty()) {
            mp4EpisMediumMap.putAll(mp4Media)
        }
    }

    fun getPlayConfigWithResolution(reso: Int): PlayMediaConfig {
        if (!canPlay()) {
            // With no media, a placeholder config with resolution 0 and a default EpisMedium is
            // returned.
            return PlayMediaConfig(0, EpisMedium())
        }
        // Requested resolution, then the player's default, then any available MP4 list
        val resoList = mp4EpisMediumMap[reso] ?: mp4EpisMediumMap[PlayManager.getDefaultResolution()]
        ?: mp4EpisMediumMap.values.firstOrNull()

        val h265 = resoList?.firstOrNull { it.codec == Codec.H265 }
        val h264 = resoList?.firstOrNull { it.codec == Codec.H264 }

        // For example, a list [H265 at 720, H264 at 720] yields PlayMediaConfig(720, h265, h264).
        return if (h264 != null) {
            if (h265 != null) {
                PlayMediaConfig(h264.resolution, h265, h264)
            } else {
                PlayMediaConfig(h264.resolution, h264)
            }
        } else {
            // With no H264 in the chosen list, or no MP4 at all, HLS is preferred over H265.
            hlsEpisMedium?.let {
                PlayMediaConfig(it.resolution, it)
            } ?: let {
                if (h265 != null) {
                    PlayMediaConfig(h265.resolution, h265)
                } else {
                    // canPlay guarantees episMedia is not empty here.
                    episMedia.first().run {
                        PlayMediaConfig(resolution, this)
                    }
                }
            }
        }
    }

    /**
     * True only after generatePlayConfig has found at least one MP4 medium.
     */
    fun isSupportMP4(): Boolean {
        return mp4EpisMediumMap.isNotEmpty()
    }
}
