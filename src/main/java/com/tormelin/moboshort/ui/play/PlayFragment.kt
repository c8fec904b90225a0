/*
 * Shows one episode page of a paged player: it observes the activity-scoped PlayVideoViewModel and
 * several LiveEventBus channels, then asks the view model to load this page's episode. When the
 * detail for this episode arrives, updateEpisodeHeader either builds a VideoFrameLayout (canPlay()
 * true) or a PlayUnlockView (locked), and a RechargeDialog is added on top once pay data for the
 * episode comes back through playLiveData. All these views are added to and removed from the
 * single root FrameLayout. Flags such as resumed, rewardLinkPending, playWillPopped and the
 * one-shot pending flags, set in onResume, onPause and the ad request paths, decide which prompts
 * open and which reports fire. bindViews must run before observeViewModel, because the observers
 * use the lateinit views.
 */
package com.tormelin.moboshort.ui.play

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getContentSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisItemEntity
import com.tormelin.moboshort.model.HalfPayApiEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchLinkAd
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchRewardAd
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.model.VideoPagePayRequestItem
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.player.PlayEvent
import com.tormelin.moboshort.player.PlayManager
import com.tormelin.moboshort.player.VideoFrameLayout
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.bonuscenter.BonusCenterActivity
import com.tormelin.moboshort.ui.common.CommonErrorView
import com.tormelin.moboshort.ui.play.comment.SeriesCommentDialog
import com.tormelin.moboshort.ui.play.pay.PlayUnlockView
import com.tormelin.moboshort.ui.play.pay.halfpage.RechargeDialog
import com.tormelin.moboshort.ui.play.widget.MenuList
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.NdActionBizUtil
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * Callbacks from MenuList, RechargeDialog, PlayUnlockView and the video layout all come back into
 * this class, which turns them into view model calls or LiveEventBus posts.
 */
class PlayFragment : BaseBizFragment(), MenuList.Listener, RechargeDialog.Listener,
    VideoFrameLayout.PlayCallback {

    /**
     * Fetched from the activity, so every page fragment of the same activity shares one view model
     * and its LiveData; most of its LiveData carries an episode id or page index so that each page
     * can filter out events for other pages.
     */
    private val viewModel by lazy {
        getActivityViewModel(PlayVideoViewModel::class.java)
    }

    /** 解锁位曝光待上报，每次 onResume 时重新置位 */
    private var unlockTrackPending = false

    private var welfareGuide: WelfareGuideEntity? = null

    /** 仅首次拿到剧集详情时检查一次自动解锁 */
    private var autoUnlockPending = true

    private var payEntity: HalfPayApiEntity? = null
    /**
     * Starts true; updateEpisodeHeader clears it the first time it asks the view model to show the
     * unlock prompt for a locked episode with too little balance, so that path prompts only once
     * per fragment.
     */
    private var rewardAdPending = true
    /**
     * Set when a reward or link ad is requested. While it is true, onPause keeps the recharge
     * dialog, showRechargeDialog does nothing and onResume skips the unlock prompt; onResume
     * clears it after those checks, and a pay result clears it when the page is resumed.
     */
    private var rewardLinkPending = false
    /**
     * Set by the "playWillPop" event; once set, onResume returns right after marking the page
     * resumed. Nothing in this class sets it back to false.
     */
    private var playWillPopped = false
    /**
     * Filled in by newInstance together with seriesId and episIndex; episIndex is this page's
     * position in the episode list.
     */
    private var episItem: EpisItemEntity = EpisItemEntity()
    private var seriesId: Long = 0
    private var episIndex: Int = 0

    /**
     * True between onResume and onPause; decides whether pay data opens the recharge dialog at
     * once and whether a new video layout starts visible.
     */
    private var resumed = false
    /**
     * Written only by the Success branch of the episodeResult observer; while it is null, most
     * handlers return early.
     */
    private var episDetail: EpisDetailEntity? = null

    private lateinit var menuGroup: ViewGroup
    private lateinit var rootLayout: FrameLayout
    /**
     * Cover placeholder added under the other views; onFirstFrame removes it.
     */
    private var coverImage: ImageView? = null
    private var videoLayout: VideoFrameLayout? = null
    private var unlockView: PlayUnlockView? = null
    private lateinit var menuList: MenuList
    private var errorView: CommonErrorView? = null
    private var rechargeDialog: RechargeDialog? = null
    private lateinit var backButton: View
    private lateinit var episListButton: TextView
    private lateinit var toolbar: View

    /**
     * Event bus observers are registered first, then the view model observers for this page's
     * episode, then the initial load is issued.
     */
    private fun observeViewModel() {

        LiveEventBus.get<Unit>("playRateChange").observe(viewLifecycleOwner) {
            videoLayout?.setPlaybackRate(PlayManager.playRate)
        }

        LiveEventBus.get<Long>("saveFollowSeries").observe(viewLifecycleOwner) {
            if (it != null && viewModel.seriesInfo.seriesId == it) {
                menuList.animateFollow(true)
            }
        }

        // Carries a list of series ids, so one event can unfollow several series at once.
        LiveEventBus.get<List<Long>>("removeFollowSeries")
            .observe(viewLifecycleOwner) { list ->
                if (list.contains(viewModel.seriesInfo.seriesId)) {
                    menuList.animateFollow(false)
                }
            }

        LiveEventBus.get<Int>("playResolutionChange")
            .observe(viewLifecycleOwner) {
                videoLayout?.switchResolution(it)
            }

        LiveEventBus.get<Unit>("playWillPop").observe(viewLifecycleOwner) {
            videoLayout?.pausePlayback()
            playWillPopped = true
        }

        LiveEventBus.get<Unit>("limitedCardExpires").observe(viewLifecycleOwner) {
            viewModel.loadEpisode(episItem.episId)
        }

        // If the list has no item at episIndex, none of the observers below are registered and no
        // episode load is ever issued for this page.
        val currentItem = viewModel.getEpisListEntity().itemList.getOrNull(episIndex) ?: return

        viewModel.episodeResult.observe(viewLifecycleOwner) {
            // The result's data holds the episode id it belongs to; episodeResult is shared by
            // every page, so results for other episodes are ignored.
            if (it.data as? Long != currentItem.episId) {
                return@observe
            }
            when (it) {
                is ViewResult.Success -> {
                    if (it.data as? Long != currentItem.episId) {
                        return@observe
                    }
                    // The detail is read from the view model's episodeDetails map, keyed by
                    // episode id, not taken from the result itself.
                    val episodeDetail = viewModel.episodeDetails[currentItem.episId] ?: return@observe
                    episDetail = episodeDetail
                    // A success after an earlier failure removes the error view and lets the
                    // toolbar follow menuGroup's visibility again.
                    errorView?.let {
                        rootLayout.removeView(it)
                        errorView = null
                        toolbar.visibility = menuGroup.visibility
                    }

                    // The auto-unlock check runs before the header update, on the first detail
                    // only, so an episode with enough balance can start unlocking while its unlock
                    // view is being built.
                    showRewardAdAfterUnlock()
                    context?.let {
                        updateEpisodeHeader(it, episodeDetail)
                        rechargeDialog?.updateEpisDetail(episodeDetail)
                    }

                    // Reports only if onResume has armed unlockTrackPending.
                    reportUnlockShow()
                }

                else -> {
                    // Any result other than Success adds one CommonErrorView; later failures reuse
                    // it, and its retry reloads this page's episode.
                    val context = context ?: return@observe
                    if (errorView == null) {
                        val cev = CommonErrorView(context, null, 0, true)
                        cev.setRetryListener {
                            viewModel.loadEpisode(currentItem.episId)
                        }
                        errorView = cev
                        toolbar.makeVisible()
                        rootLayout.addView(cev)
                    }
                }
            }
        }

        // The value is a page index; only the page whose episIndex matches reloads its episode.
        viewModel.reloadEpisodeLiveData.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }
            if (episIndex == it) {
                viewModel.getEpisListEntity().itemList.getOrNull(episIndex)?.let {
                    viewModel.loadEpisode(it.episId)
                }
            }
        }

        // When the selected index changes, a page whose episode is still locked or not loaded
        // reloads it, so its lock state is refreshed.
        viewModel.episIndexLiveData.observe(viewLifecycleOwner) {
            if (episDetail?.canPlay() == true) {
                return@observe
            }
            viewModel.getEpisListEntity().itemList.getOrNull(episIndex)?.let {
                viewModel.loadEpisode(it.episId)
            }
        }

        // A limited card with a positive effectiveTime for this series reloads a still-locked
        // episode, so its new lock state can be picked up.
        viewModel.limitedCardLiveData.observe(viewLifecycleOwner) { model ->
            if (model.effectiveTime <= 0) {
                return@observe
            }
            if (model.seriesId != seriesId) {
                return@observe
            }
            if (episDetail?.canPlay() == true) {
                return@observe
            }
            viewModel.getEpisListEntity().itemList.getOrNull(episIndex)?.let {
                viewModel.loadEpisode(it.episId)
            }
        }

        viewModel.loadEpisode(currentItem.episId)

        // Pay data is kept only when it is for this page's episode. If the page is resumed, the
        // dialog opens now; otherwise onResume opens it.
        viewModel.playLiveData.observe(viewLifecycleOwner) {
            if (it is ViewResult.Success) {
                if (it.data?.episId != episItem.episId) {
                    return@observe
                }
                payEntity = it.data?.payApiEntity
                if (resumed) {
                    rewardLinkPending = false
                    showRechargeDialog()
                }
            }
        }

        // The current value is applied at once so menuList and rechargeDialog show it before the
        // observer below is first called.
        welfareGuide = viewModel.welfareGuideLiveData.value
        menuList.setWelfareGuideView(welfareGuide)
        rechargeDialog?.setWelfareGuideView(welfareGuide)

        viewModel.welfareGuideLiveData.observe(viewLifecycleOwner) {
            welfareGuide = it
            menuList.setWelfareGuideView(it)
            unlockView?.setWelfareGuide(it)
            rechargeDialog?.setWelfareGuideView(it)
        }

        viewModel.vipStateLiveData.observe(viewLifecycleOwner) {
            // Playback resumes only for the resumed page at the current play index when the state
            // is true. False, null, or any other page pauses.
            if (resumed && it == true && viewModel.playIndexLiveData.value == episIndex) {
                videoLayout?.onHostResume()
            } else {
                videoLayout?.pausePlayback()
            }
        }

    }

    private fun bindViews(view: View) {
        menuGroup = view.findViewById<ViewGroup>(R.id.menuGroup).apply {
            // For example, with a 24dp content-safe top inset, menuGroup gets a top padding of
            // 36dp in pixels and a bottom padding equal to the bottom inset; the toolbar uses the
            // top safe inset instead.
            doOnApplyWindowInsets { windowInsetsCompat: WindowInsetsCompat, initialPadding: InitialPadding, initialMargin: InitialMargin ->
                val insets = windowInsetsCompat.getContentSafeInsets()
                val safeInsets = insets
                setPadding(
                    0,
                    12.dpToPxInt() + safeInsets.top,
                    0,
                    safeInsets.bottom,
                )
                // The toolbar field is assigned further down in this method, so this line depends
                // on insets being delivered after bindViews has returned.
                toolbar.setPadding(
                    0, 12.dpToPxInt() + windowInsetsCompat.getTopSafeInsets().top, 0, 0
                )
            }
        }

        menuList = view.findViewById<MenuList>(R.id.menuList).apply {
            bindSeries(viewModel.seriesInfo, this@PlayFragment)
        }
        toolbar = view.findViewById(R.id.toolbar)
        backButton = view.findViewById<View>(R.id.backBtn).apply {
            setOnClickListener {
                (activity as? PlayVideoActivity)?.performBack()
            }
        }
        episListButton = view.findViewById<TextView>(R.id.showEpisListBtn).apply {
            setOnClickListener {
                // Writing 0 to indexLiveData is how this button tells the shared view model to
                // act; showRechargeDialog writes -1 to the same LiveData.
                viewModel.indexLiveData.value = 0
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_play, container, false)
        // The inflated view has no parent yet (attachToRoot is false), so rootView is the inflated
        // view itself, and the layout root must be a FrameLayout for this cast to work.
        rootLayout = view.rootView as FrameLayout
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views must be bound first, because observeViewModel reads menuList and other lateinit
        // views.
        bindViews(view)
        observeViewModel()
    }

    override fun onDestroyView() {
        // The player and listeners are released before the view is torn down by super.
        videoLayout?.release()
        menuGroup.removeOnApplyWindowInsetsListener()
        menuList.clearListener()
        super.onDestroyView()
    }

    override fun onPause() {
        // Cleared first, so pay data arriving while paused no longer opens the dialog at once.
        resumed = false
        videoLayout?.onHostPause()
        reportPlayProgress()
        // After an ad request the page pauses while the ad runs; keeping the dialog means it is
        // still there when the user comes back.
        if (!rewardLinkPending) {
            removeRechargeDialog()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        resumed = true
        // A page that is about to be popped only records that it is resumed, and skips playback,
        // dialogs and reports.
        if (playWillPopped) {
            return
        }
        videoLayout?.onHostResume()
        showRechargeDialog()
        showRewardAdAfterUnlock()
        // Locked episode with too little balance, and no ad just finished: the unlock prompt is
        // requested only if no recharge dialog is open, and the comment dialog is closed.
        episDetail?.takeIf { !it.canPlay() }?.let {
            if (it.unlock?.isEnough == false && !rewardLinkPending) {
                if (rechargeDialog == null) {
                    viewModel.showUnlock(
                        seriesId, it.episId, it.price, it.episNum, episItem.isPlayAhead,
                    )
                }
                showPlayAheadUnlock()
                dismissCommentDialog()
            }
        }
        // Float views are hidden whenever this page's episode is locked.
        episDetail?.takeIf { !it.canPlay() }?.let {
            LiveEventBus.get<Int>("playerPageFloatViewDismiss")
                .post(episIndex)
        }

        // Cleared only after the checks above have seen it, so coming back from an ad does not
        // reopen the unlock prompt.
        rewardLinkPending = false
        viewModel.reportResume(
            seriesId, episItem.episId, episItem.episNum
        )

        // Arms a single unlock exposure report for this resume; if the detail is not loaded yet,
        // the episodeResult observer makes the report later.
        unlockTrackPending = true
        reportUnlockShow()
    }

    /**
     * Does nothing until a detail is loaded. The flag is set before posting, so the pause caused
     * by the ad screen keeps the recharge dialog.
     */
    private fun requestRewardAd(
        platformADConfig: ArrayList<ADItemEntity>?,
        localADEventModel: LocalADEventModel,
    ) {
        val episodeItem = episDetail ?: return
        rewardLinkPending = true
        LiveEventBus
            .get<LocalPlayVideoRequestWatchRewardAd>("playVideoRequestWatchRewardAD")
            .post(
                LocalPlayVideoRequestWatchRewardAd(
                    seriesId, episodeItem.episId, episIndex, platformADConfig, localADEventModel
                )
            )
    }

    /**
     * Same as requestRewardAd, but the event also carries the link, the task length and the
     * current unlock info.
     */
    private fun requestLinkAd(
        href: String,
        taskSeconds: Int,
        localADEventModel: LocalADEventModel,
    ) {
        val episodeItem = episDetail ?: return
        rewardLinkPending = true
        LiveEventBus
            .get<LocalPlayVideoRequestWatchLinkAd>("playVideoRequestWatchLinkAD")
            .post(
                LocalPlayVideoRequestWatchLinkAd(
                    seriesId, episodeItem.episId, episIndex, href, taskSeconds, localADEventModel,
                    episodeItem.unlock
                )
            )
    }

    @SuppressLint("SetTextI18n")
    private fun updateEpisodeHeader(context: Context, episDetailEntity: EpisDetailEntity) {
        // The cover is added only once, at index 0 behind every other view; the caller has already
        // stored this entity in episDetail, so both give the same URL.
        if (!episDetailEntity.coverUrl.isNullOrBlank() && coverImage == null) {
            val bgImageView = ImageView(context)
            bgImageView.loadImage(episDetail?.coverUrl)
            coverImage = bgImageView
            rootLayout.addView(
                bgImageView, 0, LayoutHelper.createFrameGravityParams(-1, -1, Gravity.CENTER)
            )
        }

        // Text is the formatted watched_ep string for this episode number, then " · " and the
        // series name.
        episListButton.text =
            AppBizUtil.getFormattedString(
                CDApplication.baseContext,
                R.string.watched_ep,
                episDetailEntity.episNum
            ) + " · " + viewModel.seriesInfo.seriesName
        // Locked episodes get a wrap-content transparent button; playable ones get a full-width
        // button on a 40%-alpha black background.
        episListButton.layoutParams.apply {
            width = if (!episDetailEntity.canPlay()) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            episListButton.layoutParams = this
        }
        if (!episDetailEntity.canPlay()) {
            episListButton.layoutParams.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                episListButton.layoutParams = this
            }
            episListButton.setBackgroundColor(Color.TRANSPARENT)
        } else {
            episListButton.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                episListButton.layoutParams = this
            }
            episListButton.setBackgroundColor(Color.parseColor("#66000000"))
        }
        menuList.setEpisDetailEntity(episDetailEntity)

        // A locked episode drops any video, shows the menu and toolbar, and builds the unlock
        // view.
        if (!episDetailEntity.canPlay()) {
            removeVideoLayout()
            menuGroup.makeVisible()
            toolbar.makeVisible()
            addUnlockView(context, episDetailEntity)
            val unlock = episDetailEntity.unlock
            if (unlock != null && !unlock.isEnough) {
                // 仅首次自动请求解锁
                if (rewardAdPending) {
                    rewardAdPending = false
                    viewModel.showUnlock(
                        seriesId,
                        episDetailEntity.episId,
                        episDetailEntity.price,
                        episDetailEntity.episNum,
                        episItem.isPlayAhead
                    )
                }
                // Runs on every locked, too-little-balance update, unlike the one-time prompt
                // above.
                showPlayAheadUnlock()
            }
        } else {
            // A playable episode replaces any unlock view or dialog with a new video layout and
            // may open a pending comment dialog.
            addVideoLayout(context, episDetailEntity)
            handleUnlockedEpisode(episDetailEntity)
        }

    }

    /**
     * Needs both pay data and a loaded, still-locked episode, and no ad in progress. The first
     * call builds the dialog; later calls only update its pay data.
     */
    private fun showRechargeDialog() {
        if (payEntity == null || rewardLinkPending) {
            return
        }
        val entity = episDetail
        if (entity == null || entity.canPlay()) {
            return
        }
        // The unlock view is hidden while the dialog covers it; onClose shows it again.
        unlockView?.setGone()
        val dialog = rechargeDialog
        if (dialog == null) {
            // payEntity was checked for null at the top of this method.
            rechargeDialog = RechargeDialog(
                rootLayout.context,
                seriesId,
                entity,
                payEntity!!,
                viewModel.buildPayParams(),
            )
            viewModel.setResumedState(false)
            rechargeDialog?.setListener(this)
            rechargeDialog?.setWelfareGuideView(welfareGuide)
            // Added last, so the dialog sits above every other child of the root.
            rootLayout.addView(rechargeDialog)
            viewModel.indexLiveData.postValue(-1)
            return
        }
        dialog.setPayApi(payEntity!!)
    }

    /**
     * Everything from the previous state is removed first, so at most one video layout exists.
     * Menu and toolbar start hidden; onControlsVisibilityChanged shows them later.
     */
    private fun addVideoLayout(
        context: Context,
        episDetailEntity: EpisDetailEntity,
    ) {
        removeUnlockView()
        removeRechargeDialog()
        removeVideoLayout()
        menuGroup.setGone()
        toolbar.setGone()

        // 有待恢复的播放进度时从该位置开始播放
        val watchStamp =
            viewModel.pendingWatchRecord?.let { record ->
                if (record.episId == episItem.episId) {
                    /**
                     * The saved position is used once: for example, a record for this episode with
                     * a stamp of 30000 starts the video there and clears the record, so a later
                     * reload starts from 0.
                     */
                    record.watchStamp.also { viewModel.pendingWatchRecord = null }
                } else {
                    0
                }
            } ?: 0

        // A paused page starts invisible; a resumed page follows vipStateLiveData, treating an
        // unset value as true.
        val isVisible = if (resumed) {
            viewModel.vipStateLiveData.value ?: true
        } else {
            false
        }
        videoLayout = VideoFrameLayout(
            context, episDetailEntity, isVisible, watchStamp, this
        )

        // Only the page at the current play index, and only while PlayManager allows it, starts
        // playing at once; the flag is then cleared so no other page does the same.
        if (viewModel.playIndexLiveData.value == episIndex && PlayManager.isPlaybackEnabled()) {
            videoLayout?.resumePlayback()
            PlayManager.setPlaybackEnabled(false)
        }
        // Inserted at index 0, which pushes the cover added in updateEpisodeHeader above the video
        // until onFirstFrame removes it.
        rootLayout.addView(videoLayout, 0)
    }

    /**
     * Any old unlock view and video are removed and float views are told to hide before the new
     * unlock view is built.
     */
    private fun addUnlockView(context: Context, episDetailEntity: EpisDetailEntity) {
        removeUnlockView()
        videoLayout?.let {
            rootLayout.removeView(it)
            videoLayout = null
        }
        LiveEventBus.get<Int>("playerPageFloatViewDismiss")
            .post(episIndex)

        unlockView = PlayUnlockView(context).apply {
            setData(episDetailEntity)
            setListener(object : PlayUnlockView.Listener {
                // Loads play data for the current detail, passing true and the unlock's
                // isPlayAhead (false if there is no unlock info).
                override fun onUnlockConfirmed() {
                    episDetail?.let { detail ->
                        viewModel.loadPlayData(
                            seriesId,
                            detail.episId,
                            detail.episNum,
                            episIndex,
                            true,
                            detail.unlock?.isPlayAhead ?: false
                        )
                    }
                }

                // Reloading the episode fetches its new lock state once the play-ahead period
                // ends.
                override fun onPlayAheadEnded() {
                    viewModel.loadEpisode(episItem.episId)
                }

                override fun onWelfareGuideClick() {
                    activity?.let {
                        BonusCenterActivity.start(it)
                    }
                }

                override fun onAdConfigRequested(platformADConfig: ArrayList<ADItemEntity>?) {
                    requestRewardAd(
                        platformADConfig,
                        localADEventModel = LocalADEventModel(
                            pageId = SAEvent.playPage.id,
                            pageName = SAEvent.playPage.name,
                            positionId = episDetail?.unlock?.positionId ?: -1,
                            mainStrategyId = episDetail?.unlock?.adsStrategyId
                        )
                    )
                }

                override fun onUnlockClick() {
                    episDetail?.let {
                        viewModel.showUnlock(
                            seriesId,
                            it.episId,
                            it.price,
                            it.episNum,
                            episItem.isPlayAhead
                        )
                    }
                }

                override fun onAdUnlockClick(
                    href: String,
                    taskSeconds: Int,
                ) {
                    requestLinkAd(
                        href,
                        taskSeconds,
                        localADEventModel = LocalADEventModel(
                            pageId = SAEvent.playPage.id,
                            pageName = SAEvent.playPage.name,
                            positionId = episDetail?.unlock?.positionId ?: -1,
                            mainStrategyId = episDetail?.unlock?.adsStrategyId
                        )
                    )
                }
            })
        }
        // While the unlock view is shown, the welfare guide moves from the menu to the unlock
        // view.
        menuList.setWelfareGuideView(null)
        welfareGuide?.let {
            unlockView?.setWelfareGuide(it)
        }
        // Inserted at menuGroup's current index, so the unlock view sits just below the menu and
        // the menu stays clickable.
        rootLayout.addView(
            unlockView,
            rootLayout.indexOfChild(menuGroup),
            LayoutHelper.createFrameGravityParams(-1, -1, Gravity.CENTER)
        )

        // If a recharge dialog is already showing, the new unlock view starts hidden under it.
        if (rechargeDialog?.visibility == View.VISIBLE) {
            unlockView?.setGone()
        }
    }

    /**
     * episDetail must be loaded before this is called. Any open comment dialog is dismissed first,
     * so only one is shown under the shared tag.
     */
    private fun showCommentDialog(commentFromMyCommentList: CommentDataEntity?) {
        menuList.hideCommentGuide()
        val fragmentActivity = activity ?: return
        dismissCommentDialog()
        SeriesCommentDialog.newInstance(
            seriesId,
            episDetail!!.episId,
            commentFromMyCommentList,
        ).apply {
            setListener(object : SeriesCommentDialog.OnDialogListener {
                override fun onCommentCountChanged(diff: Long) {

                    episDetail?.let {
                        // The count is changed by diff and kept at zero or above: a count of 1
                        // with diff -2 becomes 0.
                        it.commentCount = it.commentCount + diff
                        if (it.commentCount < 0) {
                            it.commentCount = 0
                        }
                        menuList.setEpisDetailEntity(it)
                    }
                }

                // Playback pauses while the dialog is shown or full screen, and resumes when it
                // closes or leaves full screen.
                override fun onVisibilityChanged(isShow: Boolean) {
                    if (isShow) {
                        videoLayout?.pausePlayback()
                    } else {
                        videoLayout?.onHostResume()
                    }
                }

                override fun onFullScreenChanged(isFullScreen: Boolean) {
                    if (isFullScreen) {
                        videoLayout?.pausePlayback()
                    } else {
                        videoLayout?.onHostResume()
                    }
                }
            })
        }.show(fragmentActivity.supportFragmentManager, "SeriesCommentDialog")
    }

    /**
     * The player is released before the view is detached, and its callback is cleared so later
     * player events no longer reach this fragment.
     */
    private fun removeVideoLayout() {
        videoLayout?.let {
            it.release()
            rootLayout.removeView(videoLayout)
            it.setPlayCallback(null)
            videoLayout = null
        }
    }

    /**
     * @description 移除解锁浮层
     */
    private fun removeUnlockView() {
        unlockView?.let {
            rootLayout.removeView(it)
            it.release()
            unlockView = null
        }
    }

    /**
     * Detaches the dialog and dismisses it; the field is cleared so showRechargeDialog builds a
     * fresh dialog next time.
     */
    private fun removeRechargeDialog() {
        rechargeDialog?.let {
            rootLayout.removeView(it)
            it.dismiss()
            rechargeDialog = null
        }
    }

    /**
     * Called from the recharge dialog; builds the same ad event model as the unlock view's link
     * button.
     */
    override fun onLinkUnlock(
        href: String,
        taskSeconds: Int,
    ) {
        requestLinkAd(
            href, taskSeconds, LocalADEventModel(
                pageId = SAEvent.playPage.id,
                pageName = SAEvent.playPage.name,
                mainStrategyId = episDetail?.unlock?.adsStrategyId,
                positionId = episDetail?.unlock?.positionId ?: -1
            )
        )
    }

    override fun onRechargeCardsExposed(list: Set<RechargeCardItemEntity>) {
        viewModel.markRechargeCardsExposed(list)
    }

    override fun onShareClick() {
        NdActionBizUtil.share(
            requireActivity(),
            viewModel.seriesInfo.shareUrl
        )
    }

    /**
     * Reports nothing when there is no detail or no video layout.
     */
    private fun reportPlayProgress() {
        val episodeItem = episDetail ?: return
        videoLayout?.let {
            var player = it.player
            viewModel.reportPlay(
                seriesId,
                episodeItem,
                player.currentPlaybackTime.toInt() * 1000,
                player.duration.toInt() * 1000,
            )
            // 播放超过 80% 时上报播放结束
            if (it.playTime > player.duration * 0.8) {
                viewModel.reportPlayEnd(
                    seriesId,
                    episodeItem.episId,
                    player.duration.toInt(),
                    it.playTime.toInt()
                )
                // Resetting the play time makes the end report fire once; for a duration of 60 the
                // threshold is 48, so a playTime of 50 reports and then starts again from zero.
                videoLayout?.resetPlayTime()
            }
        }
    }

    /**
     * Passes the current episode number with this page's index to setEpisIndexSafe; does nothing
     * before a detail is loaded.
     */
    private fun showPlayAheadUnlock() {
        val nextEpisId = episDetail?.episNum ?: return
        viewModel.setEpisIndexSafe(seriesId, nextEpisId, episIndex)
    }

    override fun onPayRequest(item: VideoPagePayRequestItem) {
        // Saves the unlock view's auto-unlock choice before the payment is forwarded, so
        // showRewardAdAfterUnlock on a later page can read it.
        unlockView?.let {
            AppPrefs.autoUnlockNextEpis = it.autoUnlockNextEpis
        }
        viewModel.payRequestLiveData.value = item
    }

    override fun onPlayEnd() {
        viewModel.playEventLiveData.postValue(PlayEvent.COMPLETE)
    }

    /**
     * Progress ticks are not used by this page.
     */
    override fun onProgress(progressMs: Int, durationMs: Int) {
    }

    /**
     * Finds the comment dialog by the tag that showCommentDialog uses.
     */
    private fun dismissCommentDialog() {
        val fragmentActivity = activity ?: return
        (fragmentActivity.supportFragmentManager.findFragmentByTag("SeriesCommentDialog")
                as? SeriesCommentDialog)?.dismiss()
    }

    override fun onFollow(isFollow: Boolean) {
        viewModel.followSeries(seriesId, isFollow)
    }

    override fun onLike(episId: Long, isLike: Boolean) {
        viewModel.like(seriesId, episId, isLike)
    }

    /**
     * Fires only when armed by onResume and the episode is still locked. The flag is cleared
     * before the unlock null check, so a detail without unlock info still uses up this resume's
     * report.
     */
    private fun reportUnlockShow() {
        val episode = episDetail
        if (!unlockTrackPending || episode == null || episode.canPlay()) {
            return
        }
        unlockTrackPending = false
        val unlock = episode.unlock ?: return
        // For resourceType 2, exposure with adType 3 is sent only when free unlock is shown and at
        // least one ad config exists; every other resourceType sends adType 6.
        if (unlock.resourceType == 2) {
            if (unlock.showFreeUnlock && unlock.platformAdConfig.getOrNull(0) != null) {
                SensorsDataHelper.reportADPositionExposure(
                    pageId = SAEvent.playPage.id,
                    pageName = SAEvent.playPage.name,
                    positionId = unlock.positionId,
                    adType = 3,
                    mainStrategyId = unlock.adsStrategyId,
                )
            }
        } else {
            SensorsDataHelper.reportADPositionExposure(
                pageId = SAEvent.playPage.id,
                pageName = SAEvent.playPage.name,
                positionId = unlock.positionId,
                adType = 6,
                mainStrategyId = unlock.adsStrategyId,
            )
        }

    }

    /**
     * Menu and toolbar follow the player controls, and the float views do the opposite: hidden
     * while the controls show, shown while they are hidden.
     */
    override fun onControlsVisibilityChanged(visible: Boolean) {
        menuGroup.visibility = if (visible) View.VISIBLE else View.GONE
        toolbar.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            LiveEventBus.get<Int>("playerPageFloatViewDismiss")
                .post(episIndex)
        } else {
            LiveEventBus.get<Int>("playerPageFloatViewShow")
                .post(episIndex)
        }
    }

    /**
     * Posts the VIP hint only for a locked item in a VIP episode list.
     */
    override fun onPlayResumed() {
        if (episItem.isLock && viewModel.getEpisListEntity().isVIP) {
            LiveEventBus.get<Unit>("checkAndShowVIPPlayHint").post(Unit)
        }
    }

    /**
     * The first frame removes the cover, announces PLAY_BEGIN, shows the float views when the menu
     * is hidden, and reports progress and the first frame.
     */
    override fun onFirstFrame() {
        coverImage?.let {
            rootLayout.removeView(it)
            coverImage = null
        }
        viewModel.playEventLiveData.postValue(PlayEvent.PLAY_BEGIN)
        if (menuGroup.visibility != View.VISIBLE) {
            LiveEventBus.get<Int>("playerPageFloatViewShow")
                .post(episIndex)
        }
        reportPlayProgress()
        episDetail?.let {
            viewModel.reportFirstFrame(seriesId, it)
        }
    }

    override fun onCommentClick() {
        showCommentDialog(null)
    }

    override fun onWelfareGuideClick() {
        BonusCenterActivity.start(context)
    }

    override fun onRechargeMoreClick() {
        episDetail?.let {
            viewModel.showUnlock(
                seriesId,
                it.episId,
                it.price,
                it.episNum,
                episItem.isPlayAhead
            )
        }
    }

    override fun onAdUnlockRequest(
        platformADConfig: ArrayList<ADItemEntity>?,
        localADEventModel: LocalADEventModel,
    ) {
        requestRewardAd(
            platformADConfig,
            localADEventModel = localADEventModel,
        )
    }

    /**
     * Drops the dialog, shows the unlock view again and tells the view model the dialog closed.
     */
    override fun onClose() {
        removeRechargeDialog()
        unlockView?.makeVisible()
        viewModel.closeLiveData.postValue(Unit)
    }

    /**
     * @description 余额足够且开启自动解锁时，直接解锁当前集
     */
    private fun showRewardAdAfterUnlock() {
        // Runs only for the first loaded detail: the flag is cleared before the other checks, so
        // an episode that does not qualify then is never auto-unlocked later by this page.
        val entity = episDetail ?: return
        if (!autoUnlockPending) return
        autoUnlockPending = false
        if (entity.canPlay()) return
        val unlock = entity.unlock ?: return
        if (!unlock.isEnough) return
        // Play-ahead unlocks are skipped; only a locked episode with enough balance and the saved
        // auto-unlock preference set loads play data here.
        if (unlock.isPlayAhead) return
        if (AppPrefs.autoUnlockNextEpis) {
            viewModel.loadPlayData(
                seriesId,
                entity.episId,
                entity.episNum,
                episIndex,
                isPlayAhead = unlock.isPlayAhead,
            )
        }
    }

    /**
     * @description 可播放时按需打开评论弹窗
     * @param episDetailEntity
     */
    private fun handleUnlockedEpisode(episDetailEntity: EpisDetailEntity) {
        // When the global flag is set and this page is the current play index, an empty comment
        // dialog opens, any pending comment is dropped, and the flag is cleared so only one page
        // reacts.
        if (viewModel.playIndexLiveData.value == episIndex && AppBizDataManager.getFlag() == true) {
            if (episDetailEntity.canPlay()) {
                AppBizDataManager.pendingComment = null
                showCommentDialog(null)
                if (AppBizDataManager.isPendingFlag()) {
                    menuList.showCommentGuide()
                }
                AppBizDataManager.setFlag(false)
            }
        }

        // A pending comment for this episode opens the dialog on that comment, then is cleared so
        // it opens only once.
        val pendingComment = AppBizDataManager.pendingComment
        if (pendingComment != null && pendingComment.episId == episDetailEntity.episId) {
            if (episDetailEntity.canPlay()) {
                showCommentDialog(pendingComment)
                AppBizDataManager.pendingComment = null
            }
        }

        return
    }

    companion object {
        /**
         * Arguments are written straight into the new instance's fields; episIndex is the page
         * position in the episode list.
         */
        fun newInstance(
            position: Int,
            seriesId: Long,
            episItem: EpisItemEntity,
        ): PlayFragment {
            return PlayFragment().apply {
                episIndex = position
                this.seriesId = seriesId
                this.episItem = episItem
            }
        }
    }
}
