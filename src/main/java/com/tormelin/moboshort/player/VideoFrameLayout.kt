/*
 * Plays one episode in a Tencent VOD player inside a full-size frame, with a control bar, a pause
 * icon, and optional subtitles, watermark and series badges on top. The constructor picks a
 * resolution, builds the player config and starts loading through setupVodPlay with autoplay off.
 * After that the host drives playback through onHostResume, onHostPause and release. Touches go
 * through onTouchEvent into a GestureDetector: a single tap toggles the controls and starts a hide
 * timer, a double tap toggles playback, a long press plays at double rate and a horizontal drag
 * seeks. Player events arrive in onPlayEvent, which updates the callback, subtitles, seek hint and
 * badges, then forwards every event to the menu bar.
 */
package com.tormelin.moboshort.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.imageloader.CDImageLoader
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.Codec
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.MediumFormat
import com.tormelin.moboshort.model.PlayMediaConfig
import com.tormelin.moboshort.player.subtitle.view.SubtitleView
import com.tormelin.moboshort.player.widget.FastForwardView
import com.tormelin.moboshort.player.widget.SeekProgressHintView
import com.tormelin.moboshort.ui.play.detail.SeriesLevelAdapter
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.tormelin.moboshort.core.util.dpToPxInt

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class VideoFrameLayout(
    context: Context,
    val episDetailEntity: EpisDetailEntity,
    isResume: Boolean,
    startTime: Int,
    playCallback: PlayCallback?
) :
    FrameLayout(context), ITXVodPlayListener {

    /**
     * Null until the first setupVodPlay call. switchResolution does nothing while it is null and
     * compares new configs against it.
     */
    private var currentConfig: PlayMediaConfig? = null
    private var videoView //视频播放的纹理
            : TXCloudVideoView
    val player //视频播放器
            : TXVodPlayer
    /**
     * Built once in init. setupVodPlay rewrites its headers before each load, then hands it to the
     * player.
     */
    private var vodConfig: TXVodPlayConfig? = null
    private var lastResumeTime: Long? = null //最后一次播放或恢复的系统时间戳
    /**
     * Grows only in pausePlayback, by the span since lastResumeTime. Time that is still running is
     * not counted until the next pause.
     */
    private var playTimeMillis: Long = 0 //总时间

    val playMenuBar: PlayMenuBar
    private var seriesLevelView: RecyclerView? = null
    private var reviewNumberView: TextView? = null
    private var watermarkView: ImageView? = null
    private var subtitleView: SubtitleView? = null
    private var playCallback: PlayCallback? = null
    private var resumed = false
    /**
     * Player state captured just before a user toggle. true means the user paused a playing video,
     * so onHostResume leaves it paused.
     */
    private var wasPlaying = false

    private var pauseIconView: ImageView
    private var fastForwardView: FastForwardView? = null
    private var fastForwarding = false
    private var seekHintView: SeekProgressHintView? = null
    private var hideTimer: Timer? = null

    init {
        videoView = TXCloudVideoView(context)
        player = TXVodPlayer(context)
        playMenuBar = PlayMenuBar(context, player, episDetailEntity)
        playMenuBar.visibility = GONE
        pauseIconView = ImageView(context).apply {
            setImageResource(R.drawable.ic_video_pause)
            visibility = GONE
            setOnClickListener {
                wasPlaying = player.isPlaying
                togglePlayback()
            }
        }

        resumed = isResume
        videoView = TXCloudVideoView(context)
        this.playCallback = playCallback

        // Views are added in this order so the video is at the bottom and later overlays draw
        // above it.
        addView(videoView, LayoutHelper.createFrameGravityParams(-1, -1, Gravity.CENTER))

        addView(playMenuBar, LayoutHelper.createFrameGravityParams(-1, -2, Gravity.BOTTOM))
        addView(pauseIconView, LayoutHelper.createFrameGravityParams(-2, -2, Gravity.CENTER))

        if (!episDetailEntity.subtitles.isNullOrBlank()) {
            subtitleView =
                SubtitleView(context, episDetailEntity.subtitles, episDetailEntity.episId)
            addView(subtitleView, LayoutHelper.createFrameGravityParams(-1, -1, Gravity.CENTER))
        }

        // Resolution choice: with MP4 support, a stored playResolution of 0 or less falls back to
        // PlayManager.maxResolution. Without it, a stored default of 0 becomes 720.
        player.apply {
            val resolution = if (episDetailEntity.isSupportMP4) {
                AppPrefs.run { if (playResolution <= 0) PlayManager.maxResolution else playResolution }
            } else {
                AppPrefs.run { if (defaultPlayResolution == 0) 720 else defaultPlayResolution }
            }
            val config = episDetailEntity.getPlayConfigWithResolution(resolution)
            // The listener and view are attached before setupVodPlay starts loading, so events
            // from the first load reach onPlayEvent.
            setVodListener(this@VideoFrameLayout)
            setPlayerView(videoView)

            vodConfig = PlayManager.buildVodPlayConfig(resolution)

            setRate(PlayManager.playRate)
            // 按视频分辨率适配
            setRenderMode(1)
            // Autoplay stays off and the start time is applied before loading, so nothing plays
            // until resumePlayback runs, here or from onHostResume.
            setAutoPlay(false)
            setStartTime(startTime.toFloat())
            setupVodPlay(config)

            if (resumed) {
                resumePlayback()
                this@VideoFrameLayout.playCallback?.onPlayResumed()
            }
        }
    }

    /**
     * Must be declared above gestureDetector, because property initializers run in order and the
     * detector takes this listener.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            playMenuBar.visibility =
                if (playMenuBar.visibility == VISIBLE) GONE else VISIBLE
            pauseIconView.visibility =
                if (playMenuBar.visibility == VISIBLE) VISIBLE else GONE
            playCallback?.onControlsVisibilityChanged(playMenuBar.visibility == VISIBLE)
            // Countdown example: set to 4, the timer first ticks after 1 s and then every second.
            // It hides the controls on the fifth tick, when the value drops to -1, about 5 s
            // later. Each touch resets the value through onInterceptTouchEvent.
            if (playMenuBar.visibility == VISIBLE) {
                // 倒计时结束后自动隐藏控制栏
                hideCountdown = 4
                hideTimer?.cancel()
                hideTimer = Timer().apply {
                    schedule(object : TimerTask() {
                        override fun run() {
                            hideCountdown--
                            if (hideCountdown < 0) {
                                hideTimer?.cancel()
                                hideTimer = null
                                // TimerTask runs off the main thread, so the view changes are
                                // posted to the UI thread.
                                playMenuBar.post {
                                    playCallback?.onControlsVisibilityChanged(false)
                                    playMenuBar.setGone()
                                    pauseIconView.setGone()
                                }
                            }
                        }
                    }, 1000, 1000)
                }
            } else {
                hideTimer?.cancel()
                hideTimer = null
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            wasPlaying = player.isPlaying
            togglePlayback()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // Applies only while playing with a buffer duration that is not negative. The normal
            // rate comes back in onTouchEvent on ACTION_UP or ACTION_CANCEL.
            if (player.isPlaying && !(player.bufferDuration < 0f)) {
                // Stops the parent from taking over the rest of this gesture. onTouchEvent clears
                // the flag again when the finger lifts.
                parent.requestDisallowInterceptTouchEvent(true)
                fastForwarding = true
                player.setRate(2.0f)
                playMenuBar.setGone()
                pauseIconView.setGone()
                playCallback?.onControlsVisibilityChanged(false)
                // Any earlier fast-forward view is removed and stopped before a new one is added,
                // so at most one is shown.
                if (fastForwardView != null) {
                    removeView(fastForwardView)
                    fastForwardView?.stopBlinking()
                }
                fastForwardView = FastForwardView(context)
                addView(fastForwardView, LayoutHelper.createFrameGravityParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = 131.dpToPxInt()
                })
            }
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Vertical or diagonal-leaning drags return false and stay with the parent. Only
            // mostly horizontal drags seek.
            if (abs(distanceX) <= abs(distanceY)) return false
            parent.requestDisallowInterceptTouchEvent(true)
            // The hint view is created on the first horizontal scroll of a gesture and removed on
            // finger up. It starts from whole seconds scaled to milliseconds, then onPlayEvent
            // updates it.
            if (seekHintView == null) {
                seekHintView = SeekProgressHintView(context)
                playMenuBar.setGone()
                pauseIconView.setGone()
                playCallback?.onControlsVisibilityChanged(false)
                addView(seekHintView, LayoutHelper.createFrameGravityParams(-1, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                    bottomMargin = 76.dpToPxInt()
                })
                seekHintView?.setProgress(
                    player.currentPlaybackTime.toInt() * 1000,
                    player.duration.toInt() * 1000,
                    false
                )
            }
            // distanceX is the old position minus the new one, so a rightward drag in LTR gives a
            // negative value. Negating it turns that into a forward seek. In RTL the sign is kept,
            // so a leftward drag seeks forward.
            seekByDelta(if (layoutDirection == View.LAYOUT_DIRECTION_RTL) distanceX else -distanceX)
            return true
        }
    }

    /**
     * Records when this playing span began. pausePlayback uses it to add the span to
     * playTimeMillis.
     */
    fun resumePlayback() {
        player.resume()
        lastResumeTime = System.currentTimeMillis()
        pauseIconView.setImageResource(R.drawable.ic_video_pause)
    }

    fun onHostResume() {
        resumed = true
        // Resumes unless the last user toggle paused a playing video.
        if (!wasPlaying) {
            resumePlayback()
            playCallback?.onPlayResumed()
        }
    }

    fun onHostPause() {
        resumed = false
        pausePlayback()
    }

    fun switchResolution(resolution: Int) {
        if (currentConfig == null) return
        // MP4 sources are reloaded from a per-resolution URL. Other formats switch streams inside
        // the player by matching bitrate width to the requested resolution.
        when (currentConfig?.defaultConfig?.mediumFormat) {
            MediumFormat.MP4 -> {
                val config = episDetailEntity.getPlayConfigWithResolution(resolution)
                // Reloads only when the resolved config's resolution differs, so asking for the
                // current one keeps playback untouched.
                if (currentConfig == null || config.resolution != currentConfig!!.resolution) {
                    player.setStartTime(player.currentPlaybackTime)
                    // The new load continues from the current position. It plays on its own only
                    // if the host is resumed and the old stream was playing.
                    player.setAutoPlay(resumed && player.isPlaying)
                    setupVodPlay(config)
                }
            }

            else -> {
                // indexOfFirst gives -1 when no supported bitrate has that width, and that value
                // is passed to setBitrateIndex unchanged.
                player.setBitrateIndex(
                    player.supportedBitrates
                        .indexOfFirst { bitrate -> bitrate.width == resolution }
                )
                playMenuBar.updateSubtitleVisibility(resolution)
            }
        }
    }

    fun setPlaybackRate(rate: Float) {
        player.setRate(rate)
        playMenuBar.updateRateText()
    }

    /**
     * Shows the controls from code and starts the same hide countdown as a single tap, so they
     * hide about 5 s later unless a touch resets the count.
     */
    fun showControls() {
        playMenuBar.visibility = VISIBLE
        pauseIconView.visibility = VISIBLE
        playCallback?.onControlsVisibilityChanged(true)
        hideCountdown = 4
        hideTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    hideCountdown--
                    if (hideCountdown < 0) {
                        hideTimer?.cancel()
                        hideTimer = null
                        playMenuBar.post {
                            playCallback?.onControlsVisibilityChanged(false)
                            playMenuBar.setGone()
                            pauseIconView.setGone()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Clamps the target to between 0 and the duration, in milliseconds, and seeks in seconds.
     * Example: 10 s into a 60 s video on a 1080 px wide view, dx of 108 adds 2000 ms, so the seek
     * goes to 12 s.
     */
    fun seekByDelta(dx: Float) {
        val delta = distanceToMs(dx)
        val newPosition = max(
            0f,
            min(
                delta + player.currentPlaybackTime * 1000,
                player.duration * 1000
            )
        )
        player.seek(newPosition / 1000)
    }

    /**
     * A drag across the full width moves one third of the duration. A zero width, before layout,
     * gives no movement.
     */
    fun distanceToMs(dx: Float): Float =
        (if (width == 0) 0f else dx / width / 3) * (player.duration * 1000)

    /**
     * Clears only the counted total. A running span since lastResumeTime is still added at the
     * next pause.
     */
    fun resetPlayTime() {
        playTimeMillis = 0
    }

    fun togglePlayback() {
        if (player.isPlaying) {
            pausePlayback()
        } else {
            resumePlayback()
        }
    }

    fun pausePlayback() {
        player.pause()
        pauseIconView.setImageResource(R.drawable.ic_video_play)
        // lastResumeTime is cleared after use, so repeated pauses without a resume add nothing
        // more.
        if (lastResumeTime != null) {
            playTimeMillis += System.currentTimeMillis() - lastResumeTime!!
            lastResumeTime = null
        }
    }

    private fun setupVodPlay(config: PlayMediaConfig) {
        currentConfig = config
        // HEVC streams that have a fallback get the hevc mime type and the fallback URL as a
        // backup. Other streams set neither option.
        if (config.defaultConfig.codec == Codec.H265 && config.fallConfig != null) {
            player.setStringOption("mimetype", "video/hevc")
            player.setStringOption("backup_url", config.fallConfig?.mediaUrl)
        }

        // The Referer is the media URL's scheme and host, for example https plus the host name. If
        // parsing throws or the result is blank, headers are cleared.
        val host = try {
            val uri = Uri.parse(config.defaultConfig.mediaUrl)
            "${uri.scheme}://${uri.host}"
        } catch (e: Throwable) {
            null
        }
        if (host.isNullOrBlank()) {
            vodConfig?.setHeaders(null)
        } else {
            vodConfig?.setHeaders(hashMapOf("Referer" to host))
        }

        // The config is applied after the headers are updated and before startVodPlay, so this
        // load uses the headers just set.
        player.setConfig(vodConfig)
        player.startVodPlay(config.defaultConfig.mediaUrl)
    }


    /**
     * Shared by the tap timer, showControls and onInterceptTouchEvent. It counts down once per
     * second while the controls are visible.
     */
    private var hideCountdown = 0
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch reaching this layout, including touches on child views, restarts the hide
        // countdown at 4.
        hideCountdown = 4
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the detector. The returned true claims the whole gesture, so the
        // detector also receives moves and the final up.
        gestureDetector.onTouchEvent(event)
        // Cleanup when the gesture ends: restores the parent's interception, returns to
        // PlayManager.playRate after a long press, and removes the seek hint.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            parent.requestDisallowInterceptTouchEvent(false)
            if (fastForwarding) {
                fastForwarding = false
                player.setRate(PlayManager.playRate)
                fastForwardView?.stopBlinking()
                removeView(fastForwardView)
                fastForwardView = null
            }
            seekHintView?.let {
                removeView(it)
                seekHintView = null
            }
        }
        return true
    }

    private val gestureDetector = GestureDetector(context, gestureListener)

    //累计播放时长（单位：秒）
    val playTime: Long
        get() = playTimeMillis / 1000

    /**
     * Stops playback and destroys the video view first, then releases the overlays that depend on
     * it.
     */
    fun release() {
        player.stopPlay(true)
        videoView.onDestroy()
        playMenuBar.release()
        subtitleView?.cancelLoad()
        fastForwardView?.stopBlinking()
    }

    /**
     * The player parameter shadows the property, so the size reads below use this.player.
     */
    override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?) {
        when (event) {
            2005 -> { // 播放进度
                if (param != null) {
                    // Both values are in milliseconds. They go to the callback, the subtitle
                    // timing, the seek hint and the badge timing.
                    val progress = param.getInt("EVT_PLAY_PROGRESS_MS")
                    val duration = param.getInt("EVT_PLAY_DURATION_MS")
                    playCallback?.onProgress(progress, duration)
                    subtitleView?.updateSubtitles(progress.toLong())
                    seekHintView?.setProgress(progress, duration)
                    updateSeriesVisibility(progress)
                }
            }

            2003 -> { // 收到首个关键帧
                // The video size is known from this point, so the overlays that need the picture's
                // position are placed here.
                updateWatermark(this.player.width, this.player.height)
                updateSeriesLevel(this.player.width, this.player.height)
            }

            2004 -> { // 开始播放，更新字幕尺寸
                playCallback?.onFirstFrame()
                subtitleView?.setFrameSize(Size(this.player.width, this.player.height), false)
            }

            2006 -> { // 播放结束
                playCallback?.onPlayEnd()
            }
        }

        // The menu bar gets every event after the local handling, including events not matched
        // above.
        playMenuBar.onPlayEvent(player, event, param)
    }

    override fun onNetStatus(player: TXVodPlayer?, param: Bundle?) {
        playMenuBar.onNetStatus(player, param)
    }

    /**
     * The constructor only stores its callback here. This setter also gives the callback to the
     * menu bar.
     */
    fun setPlayCallback(callback: PlayCallback?) {
        playCallback = callback
        playMenuBar.playCallback = callback
    }

    interface PlayCallback {
        fun onProgress(progress: Int, duration: Int)
        fun onPlayEnd()
        fun onFirstFrame()
        fun onControlsVisibilityChanged(visible: Boolean)
        fun onPlayResumed()
    }

    /**
     * Places the watermark at the top of the picture, assuming it fills the view's width. Example:
     * a 1080x2340 view with 1280x720 video gives a height of 607.5 and a top offset of 866.25 px
     * plus 28 dp.
     */
    fun updateWatermark(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        val realHeight = this.width.toDouble() / width * height
        val topMargin = (this.height - realHeight) / 2 + 28.dpToPx()

        // Added at most once, and only when the server config enables it. Later calls find
        // watermarkView set and do nothing.
        if (ServerConfigManager.serverConfig.videoWatermark.enable && watermarkView == null) {
            watermarkView = ImageView(context).also {
                it.setPaddingRelative(12.dpToPxInt(), topMargin.toInt(), 12.dpToPxInt(), 0)
            }
            addView(watermarkView, LayoutHelper.createFrameGravityParams(-2, -2, Gravity.END or Gravity.TOP))
            watermarkView?.let { watermarkView ->
                val path = PlayManager.watermarkPath
                // Without a stored watermark file path, the bundled default image is shown.
                if (path.isNullOrBlank()) {
                    watermarkView.setImageResource(R.drawable.watermark_default)
                } else {
                    CDImageLoader.displayImage(watermarkView, File(PlayManager.watermarkPath!!))
                }
            }
        }
    }

    /**
     * Uses the same top offset as the watermark to place the level icons and the review count at
     * the picture's top-left. Each is created at most once.
     */
    fun updateSeriesLevel(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        if (episDetailEntity.seriesLevelEntity === null) return

        val realHeight = this.width.toDouble() / width * height
        val topMargin = (this.height - realHeight) / 2 + 28.dpToPx()

        // The icon row is added only when the icon list has items, with a height of 24 as passed
        // to the layout helper.
        if (episDetailEntity.seriesLevelEntity!!.iconList.isNullOrEmpty().not() && seriesLevelView == null) {
            seriesLevelView = RecyclerView(context).also {
                it.adapter = SeriesLevelAdapter().apply {
                    items = episDetailEntity.seriesLevelEntity!!.iconList
                }
                it.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            }
            addView(seriesLevelView, LayoutHelper.createFrameGravityParams(-1, 24, Gravity.START or Gravity.TOP)
                .apply {
                    setMargins(12.dpToPxInt(), topMargin.toInt(), 0, 0)
                })
        }

        if (episDetailEntity.seriesLevelEntity!!.reviewNumber.isNullOrBlank().not() && reviewNumberView == null) {
            reviewNumberView = TextView(context).also {
                it.text = episDetailEntity.seriesLevelEntity!!.reviewNumber
                it.setTextColor(Color.WHITE)
                it.setTextSize(11f)
                // When the icon row exists, the review count is pushed 30 dp lower so it sits
                // below the icons.
                it.setPaddingRelative(
                    12.dpToPxInt(),
                    topMargin.toInt() + (if (seriesLevelView != null) 30.dpToPxInt() else 0),
                    0,
                    0
                )
            }
            addView(reviewNumberView, LayoutHelper.createFrameGravityParams(-2, -2, Gravity.START or Gravity.TOP))
        }
    }

    /**
     * Called on every progress event. Integer division keeps the badges visible while position is
     * under 4000 ms: 3999 gives 3 and shows them, 4000 gives 4 and hides them.
     */
    fun updateSeriesVisibility(position: Int) {
        if (position / 1000 <= 3) {
            seriesLevelView?.let { it.makeVisible() }
            reviewNumberView?.let { it.makeVisible() }
        } else {
            seriesLevelView?.let { it.setGone() }
            reviewNumberView?.let { it.setGone() }
        }
    }
}
