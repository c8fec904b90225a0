/*
 * Shows one series episode in a full-screen feed page: a dedicated player loads the episode's
 * media, a slider tracks and seeks progress, and a side menu and expandable description give
 * follow, like and detail actions. The page's content arrives through newInstance before the view
 * exists, and onViewCreated prepares the player without starting it. onResume starts playback and
 * onStop stops the player. Progress events drive the slider and subtitles and ask the view model
 * to preload the next episode near the end. The view model's results are cached in fields so that
 * finishing the episode or tapping watch can save a resume point and open the full player screen.
 */
package com.tormelin.moboshort.ui.foryou

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.ui.LoadingView
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.Codec
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.ForYouSeriesCache
import com.tormelin.moboshort.model.PlayMediaConfig
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.player.PlayManager
import com.tormelin.moboshort.player.subtitle.view.SubtitleView
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.trackItemClick
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.play.widget.MenuList
import com.tormelin.moboshort.ui.widget.ExpandableTextView
import com.tormelin.moboshort.util.AppBizUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.litao.slider.NiftySlider
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView

class ForYouPlayFragment : BaseBizFragment(), MenuList.Listener, ITXVodPlayListener, View.OnClickListener {

    /**
     * Set when the last handled player event branch runs, so the near-end preload stops; cleared
     * on every onResume.
     */
    private var playEnded = false

    /**
     * Last reported playback position in milliseconds, converted to whole seconds when the current
     * episode is saved as a resume point.
     */
    private var progressMs = 0
    /**
     * Next episode detail delivered by the view model after a preload; used as the target when
     * playback finishes.
     */
    private var latestEpisDetail: EpisDetailEntity? = null
    /**
     * Episode list for the series from the view model; until it arrives, no resume cache is
     * written and no next-episode preload runs.
     */
    private var latestEpisList: EpisListApiEntity? = null

    /**
     * Media choice for the current episode at the chosen resolution, kept so that playback can be
     * reloaded after the player was stopped.
     */
    private var playMediaConfig: PlayMediaConfig? = null
    private lateinit var playBtn: ImageView
    private lateinit var seekBar: NiftySlider

    private lateinit var seriesDescShrinkView: View
    private lateinit var seriesDescScrollView: ScrollView
    private lateinit var seriesDescView: ExpandableTextView
    private lateinit var watchBtn: View
    private lateinit var showEpisListBtn: TextView
    private lateinit var menuList: MenuList
    private var playConfig: TXVodPlayConfig? = null

    //播放器是否处于停止状态
    private var playerStopped = false

    //专属播放器
    private lateinit var vodPlayer: TXVodPlayer

    //播放加载进度圈
    private lateinit var loadingView: LoadingView

    //腾讯视频播放view
    private lateinit var videoView: TXCloudVideoView

    //字幕view
    private var subtitleView: SubtitleView? = null
    /**
     * Defaults to an empty item until newInstance replaces it; every view and call in the page
     * reads the series and episode from here.
     */
    private var itemContent: SeriesStoreChannelItemContent = SeriesStoreChannelItemContent()

    private lateinit var rootView: FrameLayout

    /**
     * Loads the given media into the player; with autoplay off this only prepares playback until
     * resume is called. For H265 media with a fallback, the player is told the stream is HEVC and
     * given the fallback URL as a backup. The Referer header keeps only the scheme and host of the
     * media URL, dropping path and query. If parsing throws, the result is blank and the headers
     * are cleared instead.
     */
    private fun applyPlayConfig(playMediaConfig: PlayMediaConfig) {
        if (playMediaConfig.defaultConfig.codec == Codec.H265 && playMediaConfig.fallConfig != null) {
            vodPlayer.setStringOption("mimetype", "video/hevc")
            vodPlayer.setStringOption("backup_url", playMediaConfig.fallConfig?.mediaUrl)
        }
        val referer = try {
            val uri = Uri.parse(playMediaConfig.defaultConfig.mediaUrl)
            "${uri.scheme}://${uri.host}"
        } catch (e: Throwable) {
            ""
        }
        if (referer.isNotBlank()) {
            playConfig?.setHeaders(hashMapOf("Referer" to referer))
        } else {
            playConfig?.setHeaders(null)
        }
        vodPlayer.setConfig(playConfig)
        vodPlayer.startVodPlay(playMediaConfig.defaultConfig.mediaUrl)
    }

    /**
     * After onStop the player holds no source, so the saved media is loaded again before resuming.
     * Otherwise the prepared player is rewound to zero and resumed, so it plays from the start.
     * Either way the pause icon is hidden.
     */
    private fun resumePlayback() {
        //恢复播放
        if (playerStopped) {
            playMediaConfig?.let {
                applyPlayConfig(it)
                vodPlayer.resume()
            }
        } else {
            vodPlayer.seek(0)
            vodPlayer.resume()
        }
        playerStopped = false
        playBtn.setGone()
    }

    /**
     * Opens the full player screen for either the preloaded next episode or the current one. With
     * jumpToNext and a preloaded detail, that detail is cached as is. In every other case the
     * current episode is cached with its watch position, e.g. progressMs 95400 gives watchStamp
     * 95. The cache is written only once the episode list has arrived. With jumpToNext but no
     * preload, the cache holds the current episode while the episode id passed on is -1.
     */
    private fun playEpisode(jumpToNext: Boolean) {
        if (latestEpisList != null) {
            var savedEpisDetail : EpisDetailEntity? = if(jumpToNext) latestEpisDetail else null
            if(!jumpToNext || latestEpisDetail == null){
                savedEpisDetail = itemContent.episDetailEntity
                savedEpisDetail?.watchStamp = progressMs/1000
            }
            savedEpisDetail?.let { savedEpisDetail->
                AppBizDataManager.saveForYouSeriesCache(
                    ForYouSeriesCache(
                        itemContent.seriesEntity.copy(),
                        latestEpisList!!.copy(),
                        savedEpisDetail.copy()
                    )
                )
            }
        }
        val episId = if(jumpToNext) latestEpisDetail?.episId else itemContent.episDetailEntity?.episId
        PlayVideoActivity.startPlayVideo(
            activity,
            itemContent.seriesEntity.seriesId,
            startPlayEpisId = episId ?: -1,
            playFromForYou = true,
            watchSourcePage = SAEvent.primaryEvent()
        )
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.primaryEvent().id,
            SAEvent.primaryEvent().name,
            operationItem = itemContent.getOperationItem()
        )
    }

    val forYouViewModel: ForYouPlayViewModel by lazy { getViewModel(ForYouPlayViewModel::class.java) }

    /**
     * Wires the views to the player and picks a resolution. For MP4-capable episodes a positive
     * saved resolution wins, otherwise PlayManager.maxResolution. Other episodes use the saved
     * default, or 720 when that is 0. Media is applied with autoplay off, so nothing plays until
     * onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        vodPlayer = TXVodPlayer(view.context)
        vodPlayer.setVodListener(this)
        rootView = view.findViewById(R.id.rootView)
        loadingView = view.findViewById(R.id.loadingView)
        videoView = view.findViewById(R.id.txcVodVideoView)
        // Tapping the video toggles pause and resume and shows the play icon only while paused.
        videoView.setOnClickListener {
            if (vodPlayer.isPlaying) {
                vodPlayer.pause()
                playBtn.makeVisible()
            } else {
                vodPlayer.resume()
                playBtn.setGone()
            }
        }
        vodPlayer.setPlayerView(videoView)
        menuList = view.findViewById(R.id.menuList)
        menuList.bindSeries(itemContent.seriesEntity, this)
        showEpisListBtn = view.findViewById(R.id.showEpisListBtn)
        showEpisListBtn.setOnClickListener(this)
        watchBtn =  view.findViewById(R.id.watchBtn)
        watchBtn.setOnClickListener (this)
        seriesDescScrollView = view.findViewById(R.id.seriesDescScrollView)
        seriesDescView = view.findViewById(R.id.seriesDescView)
        seriesDescShrinkView = view.findViewById(R.id.seriesDescShrinkView)
        seriesDescView.setMoreBtnText(view.context.getString(R.string.series_detail_expand))
        seriesDescView.setTextWithToggle(itemContent.seriesEntity.description)
        seriesDescView.setOnClickListener(this)
        seriesDescShrinkView.setOnClickListener(this)
        seekBar = view.findViewById(R.id.seekBar)
        seekBar.trackInactiveTintList = ColorStateList.valueOf(Color.parseColor("#333333"))
        seekBar.trackTintList = ColorStateList.valueOf(Color.WHITE)
        seekBar.setTrackInnerHPadding(0)
        seekBar.setTrackInnerVPadding(0)
        seekBar.setTrackHeight(3.dpToPxInt())
        seekBar.setThumbRadius(0)
        seekBar.setTrackCornersRadius(0)
        seekBar.onRtlPropertiesChanged(seekBar.context.resources.configuration.layoutDirection)
        // The slider value is a fraction from 0 to 1, so the seek target is duration times that
        // fraction. For example, a duration of 120 and a value of 0.25 seek to 30. Playback pauses
        // while the user drags.
        seekBar.setOnSliderTouchListener(object : NiftySlider.OnSliderTouchListener {
            override fun onStartTracking(slider: NiftySlider) {
                vodPlayer.pause()
            }

            override fun onStopTracking(slider: NiftySlider) {
                vodPlayer.seek(vodPlayer.duration * seekBar.value)
                vodPlayer.resume()
            }
        })
        playBtn = view.findViewById(R.id.playBtn)
        playBtn.setGone()
        // Without an episode detail, no media, subtitles or episode label are set up.
        itemContent.episDetailEntity?.let {
            var defaultResolution = if (it.isSupportMP4) {
                if (AppPrefs.playResolution <= 0) PlayManager.maxResolution else AppPrefs.playResolution
            } else {
                if (AppPrefs.defaultPlayResolution == 0) 720 else AppPrefs.defaultPlayResolution
            }
            playMediaConfig = it.getPlayConfigWithResolution(defaultResolution)
            playConfig = PlayManager.buildVodPlayConfig(defaultResolution)
            vodPlayer.setAutoPlay(false)
            applyPlayConfig(playMediaConfig!!)
            if (!it.subtitles.isNullOrBlank()) {
                subtitleView = SubtitleView(view.context, it.subtitles, it.episId)
                videoView.addView(subtitleView, LayoutHelper.createFrameGravityParams(-1, -1,Gravity.CENTER))
            }
            menuList.setEpisDetailEntity(it)
            showEpisListBtn.text =
                AppBizUtil.getFormattedString(CDApplication.appContext, R.string.watched_ep, it.episNum)+" · "+ itemContent.seriesEntity.seriesName
        }
        observeLiveData()
    }

    /**
     * Follow events from elsewhere in the app update the menu only when they name this page's
     * series. The view model results are stored for later use by playEpisode and the progress
     * handler.
     */
    private fun observeLiveData() {
        //收藏剧状态变化
        LiveEventBus.get<Long>("saveFollowSeries").observe(viewLifecycleOwner) {
            if(itemContent.seriesEntity.seriesId==it){
                menuList.animateFollow(true)
            }
        }
        //取消收藏剧状态变化
        LiveEventBus.get<List<Long>>("removeFollowSeries").observe(viewLifecycleOwner) {
            if(it.contains(itemContent.seriesEntity.seriesId)){
                menuList.animateFollow(false)
            }
        }
        forYouViewModel.episListLiveData.observe(viewLifecycleOwner) { episListEntity ->
            latestEpisList = episListEntity
        }
        forYouViewModel.episDetailLiveData.observe(viewLifecycleOwner) { episDetailEntity ->
            latestEpisDetail = episDetailEntity
        }
    }


    companion object {
        /**
         * The content is assigned as a property on the new instance, not passed through the
         * arguments bundle.
         */
        fun newInstance(itemContent: SeriesStoreChannelItemContent) = ForYouPlayFragment().apply {
            this.itemContent = itemContent
        }
    }

    /**
     * Pending subtitle loading and the spinner are stopped before the video view and player are
     * released. The stopped flag is set so that any later resume reloads the media.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        subtitleView?.cancelLoad()
        loadingView.stopLoading()
        videoView.onDestroy()
        vodPlayer.stopPlay(true)
        playerStopped = true
    }

    override fun onFollow(isFollow: Boolean) {
        forYouViewModel.updateFollowSeries(itemContent.seriesEntity.seriesId, isFollow)
    }

    /**
     * The like is sent for the current episode's id from itemContent, not for the episId argument.
     */
    override fun onLike(episId: Long, isLike: Boolean) {
        itemContent.episDetailEntity?.let {
            forYouViewModel.likeEpis(itemContent.seriesEntity.seriesId, it.episId, isLike)
        }
    }

    override fun onCommentClick() {

    }

    override fun onWelfareGuideClick() {

    }

    override fun onShareClick() {

    }

    override fun onNetStatus(p0: TXVodPlayer?, p1: Bundle?) {
    }


    /**
     * Each branch handles one player event code. The first hides the spinner, the second resizes
     * subtitles to the video's dimensions, and the third handles progress. The last marks playback
     * ended and jumps to the next episode.
     */
    override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?) {
        when (event) {
            2017 -> {
                loadingView.setGone()
                loadingView.stopLoading()
            }

            2004 -> {
                subtitleView?.setFrameSize(Size(vodPlayer.width, vodPlayer.height),true)
            }

            2005 -> {
                param ?: return
                //已播放进度
                val progressMs = param.getInt("EVT_PLAY_PROGRESS_MS")
                //总时长
                val durationMs = param.getInt("EVT_PLAY_DURATION_MS")
                this@ForYouPlayFragment.progressMs = progressMs
                // Fraction of the episode played, for example 30000 of 120000 ms gives 0.25; a
                // zero duration gives 0 instead of dividing by zero.
                val progress = if (durationMs == 0) 0.0 else progressMs / durationMs.toDouble()
                seekBar.setValue(progress.toFloat())
                subtitleView?.updateSubtitles(progressMs.toLong())
                // Within the last 5000 ms, e.g. 116000 of 120000 leaves 4000, a preload of the
                // next episode is requested on each progress event until playback ends.
                if (durationMs - progressMs < 5000 && !playEnded && latestEpisList != null && itemContent.episDetailEntity != null) {
                    forYouViewModel.preloadNextEpisDetail(
                        latestEpisList!!,
                        itemContent.episDetailEntity!!.episId
                    )
                }
            }

            2006 -> {
                playEnded = true
                playEpisode(true)
            }
        }
    }


    /**
     * Each time the page becomes visible, the episode list is requested and playback restarts.
     * Exposure events are then reported for both the operation position and the series item.
     */
    override fun onResume() {
        super.onResume()
        forYouViewModel.preloadEpisListApiEntity(itemContent.seriesEntity.seriesId)
        playEnded = false
        resumePlayback()
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.primaryEvent().id,
            SAEvent.primaryEvent().name,
            operationItem = itemContent.getOperationItem()
        )
        SensorsDataHelper.trackItemExposure(
            itemContent.seriesEntity,
            SAEvent.primaryEvent(),
            SAEvent.secondaryEvent()
        )
    }

    /**
     * Only pauses, so the source stays loaded and resumePlayback can rewind it without reloading.
     */
    override fun onPause() {
        super.onPause()
        vodPlayer.pause()
    }

    /**
     * Fully releases the source; playerStopped makes the next resumePlayback reload the saved
     * media.
     */
    override fun onStop() {
        super.onStop()
        vodPlayer.stopPlay(true)
        playerStopped = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_for_you_play, container, false)
    }

    /**
     * Watch and episode buttons both open the current episode with its progress saved. The
     * description and its collapse control toggle expansion: collapsed uses 13dp bottom padding
     * and hides the collapse control, expanded uses 0 and shows it. Every click is passed on to
     * the analytics click tracker.
     */
    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.watchBtn ,R.id.showEpisListBtn ->{
                playEpisode(false)
                SensorsDataHelper.trackItemClick(
                    itemContent.seriesEntity,
                    SAEvent.primaryEvent(),
                    SAEvent.secondaryEvent()
                )
            }
            R.id.seriesDescView, R.id.seriesDescShrinkView -> {
                if (seriesDescView.isExpanded) {
                    //修改为未展开状态
                    seriesDescView.collapse()
                    seriesDescShrinkView.setGone()
                    val pd = 13.dpToPxInt()
                    seriesDescScrollView.apply {
                        setPadding(paddingLeft, paddingTop, paddingRight, pd)
                    }
                } else {
                    seriesDescView.expand()
                    seriesDescShrinkView.makeVisible()
                    seriesDescScrollView.apply {
                        setPadding(paddingLeft, paddingTop, paddingRight, 0)
                    }
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

}
