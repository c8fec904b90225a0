package com.tormelin.moboshort.player

import android.content.Context
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.util.CipherUtil
import com.tormelin.moboshort.core.util.DisplayUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.rtmp.TXVodPlayConfig
import java.io.File

/**
 * The player settings shared by every video view: the play rate (stored in the settings prefs;
 * setting it posts "playRateChange"), the resolution an automatic choice plays, the downloaded
 * watermark picture, and a one-shot "start playing" flag for the page at the play index.
 */
object PlayManager {
    private const val DEFAULT_RESOLUTION = 720
    private const val FULL_HD_RESOLUTION = 1080

    /** The widest MP4 source that "Auto" plays: 1080 on a screen at least that wide, else 720. */
    var maxResolution: Int = DEFAULT_RESOLUTION
        private set

    /** Local file of the watermark picture, once downloaded; null shows the bundled one. */
    var watermarkPath: String? = null
        private set

    private var playbackEnabled = false

    var playRate: Float
        get() = AppPrefs.settingsPrefs.getString("playRate", "1.0").toFloatOrNull() ?: 1f
        set(value) {
            AppPrefs.settingsPrefs.putString("playRate", value.toString())
            LiveEventBus.get<Unit>("playRateChange").post(Unit)
        }

    /**
     * Runs off the main thread at start: picks the resolution cap from the screen and downloads the
     * server config's watermark picture for the current language (else its first one) into the
     * watermark cache of the config's ts.
     */
    suspend fun init(context: Context) {
        val screenWidth = minOf(DisplayUtil.screenWidth(context), DisplayUtil.screenHeight(context))
        maxResolution = if (screenWidth >= FULL_HD_RESOLUTION) FULL_HD_RESOLUTION else DEFAULT_RESOLUTION

        val watermark = ServerConfigManager.serverConfig.videoWatermark
        val url = watermark.imageList[AppPrefs.currentLangId.toString()] ?: watermark.imageList.values.firstOrNull()
        if (!watermark.enable || url.isNullOrBlank()) return
        val path = CDConfigs.getWatermarkCacheDir(watermark.ts) + "/" + CipherUtil.md5(url)
        if (VideoHttpRequest.downloadFileSafe(url, path) && File(path).exists()) {
            watermarkPath = path
        }
    }

    fun getDefaultResolution(): Int = DEFAULT_RESOLUTION

    /** The stand-in player's config carries only the request headers, which VideoFrameLayout sets. */
    fun buildVodPlayConfig(resolution: Int): TXVodPlayConfig = TXVodPlayConfig()

    fun isPlaybackEnabled(): Boolean = playbackEnabled

    fun setPlaybackEnabled(enabled: Boolean) {
        playbackEnabled = enabled
    }

    /** The app shows no live float window; opening the player has nothing to fold away. */
    fun collapseLiveFloatWindow() {
    }

    /** Counterpart of [collapseLiveFloatWindow]: nothing to bring back. */
    fun restoreLiveFloatWindow() {
    }
}
