/*
 * Plays one series' episodes full-screen in a vertical ViewPager2, with one page per episode
 * supplied by PlayViewPagerAdapter. PlayVideoViewModel loads the episode list, tracks the selected
 * page, and publishes playback, unlock, payment and offer events as LiveData. The activity reacts
 * to those events, and to app-wide LiveEventBus messages, by moving between pages, running reward
 * or link ads, dispatching payments, rechecking purchases, and opening dialogs for series details,
 * recharge offers and end-of-series recommendations. Back navigation first tries a bulk-buy offer,
 * then a recharge offer, then a return recommendation, and finishes only when none of them is
 * shown. Work that must wait for the user to come back, such as a link ad opened in a browser or
 * an external payment, is kept in fields and settled in onResume.
 */
package com.tormelin.moboshort.ui.play

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getContentSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.Event
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.ad.RewardADListener
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.ui.LoadingView
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchLinkAd
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchRewardAd
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.LocalWatchADUnlockProgressItem
import com.tormelin.moboshort.model.OpenScreenApiEntity
import com.tormelin.moboshort.model.PlayRewardADExt
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.player.PlayEvent
import com.tormelin.moboshort.player.PlayManager
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.common.CommonErrorView
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.pay.PayResultCheckDialog
import com.tormelin.moboshort.ui.play.detail.SeriesDetailDialog
import com.tormelin.moboshort.ui.play.pay.PlayExtraTaskDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeCoinDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeLimitedCardDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeSignInCardDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeVIPDialogFragment
import com.tormelin.moboshort.ui.play.pay.WatchADUnlockProgressDialogFragment
import com.tormelin.moboshort.ui.play.pay.bulkbuy.ReturnRechargeBulkBuyDialogFragment
import com.tormelin.moboshort.ui.play.widget.EndSeriesRecommendDialog
import com.tormelin.moboshort.ui.play.widget.EndSeriesRecommendView
import com.tormelin.moboshort.ui.play.widget.returnseriesrecommend.ReturnSeriesRecommendDialog
import com.tormelin.moboshort.util.NdActionBizUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import java.lang.ref.WeakReference

/**
 * Implements EndSeriesRecommendView.Listener so the countdown view can ask to be hidden.
 * Implements RewardADListener so reward-ad results come back here, carrying the series, episode
 * and position in PlayRewardADExt.
 */
class PlayVideoActivity : BaseBizActivity(),
    EndSeriesRecommendView.Listener, RewardADListener<PlayRewardADExt> {

    /**
     * Fetched lazily through getViewModel. Every view-model LiveData observed in observeLiveData
     * comes from this one instance.
     */
    private val viewModel: PlayVideoViewModel by lazy {
        getViewModel(PlayVideoViewModel::class.java)
    }

    /**
     * A single blocking dialog shared by recharge checks, reward ads and unlocks. Callers show it
     * and make it non-cancelable; it is dismissed by whichever result event arrives: recharge
     * failed or cancelled, unlock or check finished, ad closed or failed, or the episode list
     * result.
     */
    private val progressDialog by lazy {
        SimpleProgressDialog(this)
    }

    private lateinit var error: CommonErrorView

    private lateinit var loading: LoadingView

    private lateinit var floatView: ImageView

    private lateinit var floatViewGroup: ViewGroup

    private lateinit var floatCloseBtn: View //关闭大图的关闭按钮

    /**
     * Shown for 3 seconds each time checkAndShowVIPPlayHint fires, as long as
     * vipHintRemainingCount allows it.
     */
    private lateinit var vipPlayHintView: TextView

    private lateinit var backBtn: ImageView

    private lateinit var rootLayout: FrameLayout

    private lateinit var endSeriesRecommendView: EndSeriesRecommendView
    
    /**
     * Non-null while the series detail dialog is open. showSeriesDetailDialog uses it to keep only
     * one instance, and onSeriesDialogDismiss clears it.
     */
    private var seriesDetailDialog: SeriesDetailDialog? = null
    
    /**
     * Runs for the limited card's remaining time on the current series and posts
     * limitedCardExpires when it ends. It is cancelled when another series is loaded and in
     * onDestroy.
     */
    private var vipCountDownTimer: CountDownTimer? = null
    /**
     * Series being played, where 0 means no series was given. onNewIntent replaces it when a
     * different series is requested.
     */
    private var seriesId = 0L

    /**
     * Updated on every scroll gesture. It is true only while the finger drags upward (positive
     * distanceY) and the list cannot scroll any further down.
     */
    private var atEndOfList = false

    private lateinit var viewPager: ViewPager2

    /**
     * Becomes true once the user closes the floating activity image and stays true for the life of
     * the activity. While true, float activity reloads, incoming float data and showFloatView are
     * all blocked.
     */
    private var floatViewDismissed = false

    /**
     * Declared as var because onNewIntent installs a fresh adapter when a different series
     * arrives.
     */
    private var pagerAdapter = PlayViewPagerAdapter(this)

    /**
     * Start time in milliseconds plus the request of a link ad that was opened in the browser.
     * handleWatchLinkAdReward reads it in onResume to decide whether the user stayed away long
     * enough to unlock.
     */
    private var pendingWatchLinkAd: Pair<Long, LocalPlayVideoRequestWatchLinkAd>? = null

    /**
     * A purchase whose result must be checked when the activity resumes. It is set before a
     * payment is dispatched (except when payCodeServer is 12) or through
     * saveLocalPayResultToVideoActivity, and handlePendingRecharge consumes it.
     */
    private var pendingRechargeResult: LocalRechargeResult? = null

    /**
     * The overlay added to rootLayout after the last episode when there is no recommendation. It
     * is kept so that a repeated call removes the old overlay before adding a new one.
     */
    private var endPlaybackOverlay: ViewGroup? = null

    /**
     * Latest floating activity data accepted for this series. It drives the floating image, what a
     * click on it does, and exposure reporting.
     */
    private var openScreenEntity: OpenScreenApiEntity? = null

    private var needRebuildMainActivity = false

    /**
     * How many more times the VIP hint may appear in this activity. It is set from server config
     * only while that config's coldCount is positive, so a value of 0 disables the hint.
     */
    private var vipHintRemainingCount = 0

    /**
     * Holds the hide task only while it is posted, so removeVipHint can tell whether there is
     * anything to cancel.
     */
    private var delayedHideVipHintRunnable: Runnable? = null

    private var hideVipHintRunnable = Runnable { hideVipHint() }

    /**
     * Cancels a pending delayed hide, if one is posted. It does not change the view's visibility.
     */
    private fun removeVipHint() {
        delayedHideVipHintRunnable?.let { task ->
            AppGlobal.getMainHandler().removeCallbacks(task)
            delayedHideVipHintRunnable = null
        }
    }

    /**
     * Runs on the main handler after the delay. Clearing the field in finally records that no hide
     * is pending any more, even if hiding the view throws.
     */
    private fun hideVipHint() {
        try {
            vipPlayHintView.setGone()
        } catch (e: Exception) {
        } finally {
            delayedHideVipHintRunnable = null
        }
    }

    /**
     * Order matters here: the views must exist before observeLiveData runs, because the observers
     * use viewPager and other lateinit views. Both must be in place before loadPlayData starts
     * producing results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        seriesId = intent.getLongExtra(KEY_SERIES_ID, 0L)
        if (seriesId == 0L) finish() //参数非法直接关闭

        systemBar.startImmersiveMode()

        initViews()
        observeLiveData()

        // Collapses the live floating window while this player is open; onDestroy restores it.
        PlayManager.collapseLiveFloatWindow()
        loadPlayData(true, intent.getBooleanExtra(KEY_PLAY_FROM_FOR_YOU, false))

        // When the caller sets this flag, a rebuildMainActivity event is posted now. The same flag
        // later makes onDestroy post checkNotificationPermission.
        needRebuildMainActivity = intent.getBooleanExtra(KEY_NEED_REBUILD_MAIN_ACTIVITY, false)
        if (needRebuildMainActivity) {
            LiveEventBus.get<Unit>("rebuildMainActivity").post(Unit)
        }

        // Each player launch uses up one unit of coldCount in the shared server config. Example:
        // with coldCount 2 and playCount 3, the next two launches may each show the hint up to 3
        // times, and later launches get 0.
        val vipTipTimeConfig = ServerConfigManager.serverConfig.vipTipTimeConfig
        if (vipTipTimeConfig.coldCount > 0) {
            vipTipTimeConfig.coldCount--
            vipHintRemainingCount = vipTipTimeConfig.playCount
        }
    }

    /**
     * Passing newSeries as true reports a content view for seriesId; retries pass false, so they
     * add no report. The start index and episode id default to -1 when the extras are absent, and
     * the source page and widget become null when missing or of another type.
     */
    private fun loadPlayData(newSeries: Boolean, fromForYou: Boolean = false) {
        if (newSeries) {
            ReportManager.reportAFContentView(seriesId)
        }
        val watchSourcePage = intent.getSerializableExtra(EXTRA_WATCH_SOURCE_PAGE) as? Event
        val watchSourceWidget = intent.getSerializableExtra(EXTRA_WATCH_SOURCE_WIDGET) as? Event
        viewModel.loadEpisList(
            seriesId,
            intent.getIntExtra(KEY_START_PLAY_INDEX, -1),
            intent.getLongExtra(KEY_START_PLAY_EPIS_ID, -1L),
            AppBizDataManager.pendingReplaceEpisList,
            fromForYou,
            watchSourcePage,
            watchSourceWidget,
        )
        // pendingReplaceEpisList is handed over once. After this load passes it on it is cleared,
        // so a later load or another series does not reuse it.
        AppBizDataManager.pendingReplaceEpisList = null
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.rootView)

        // Pages scroll vertically with one episode per page. offscreenPageLimit 1 keeps one
        // neighbouring page built on each side of the current one.
        viewPager = findViewById<ViewPager2>(R.id.viewPager2).apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            adapter = pagerAdapter
            offscreenPageLimit = 1
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // The view model is told about every selection first. The float activity is
                    // then requested again for the new page, but only while the user has not
                    // closed it.
                    viewModel.onPageSelected(position)
                    // 悬浮活动未被手动关闭时才重新请求
                    if (!floatViewDismissed) {
                        viewModel.loadFloatActivity(seriesId)
                    }
                    super.onPageSelected(position)
                }
            })
        }

        (viewPager.getChildAt(0) as? RecyclerView)?.let { recycler ->
            val gestureDetector = GestureDetector(recycler.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    atEndOfList = distanceY > 0.toFloat() && !recycler.canScrollVertically(1)
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }
            })
            // The listener only feeds the gesture detector and returns false, so the RecyclerView
            // still handles the touch and scrolls normally.
            recycler.setOnTouchListener { v, event ->
                gestureDetector.onTouchEvent(event)
                false
            }

            recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Shows the out-of-range hint when a drag past the end has settled and the
                    // adapter's page count differs from getEpisodeCount. Example: 10 pages against
                    // a count of 60 shows the hint; when both counts are 60, nothing is shown.
                    if (!recyclerView.canScrollVertically(1) &&
                        newState == RecyclerView.SCROLL_STATE_IDLE &&
                        atEndOfList &&
                        pagerAdapter.itemCount != viewModel.getEpisodeCount()
                    ) {
                        ToastUtil.showToast(R.string.scroll_epis_out_of_range_hint)
                    }
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
        }
        // Retrying returns to the loading state and reloads without reporting a new content view.
        error = findViewById<CommonErrorView>(R.id.errorView).also { view -> view.setRetryListener { onRetry() } }

        loading = findViewById(R.id.loadingView)

        backBtn = findViewById<ImageView>(R.id.backBtn).apply { setOnClickListener { onBackClick(it) } }

        endSeriesRecommendView = findViewById<EndSeriesRecommendView>(R.id.endSeriesRecommendView).apply { setListener(this@PlayVideoActivity) }

        floatViewGroup = findViewById<ViewGroup>(R.id.floatViewGroup).apply {
            setOnClickListener { v-> onFloatViewClick(v) }
        }
        floatView = findViewById(R.id.floatView)
        floatCloseBtn = findViewById<View>(R.id.floatCloseBtn).apply { setOnClickListener { onFloatCloseClick(it) } }
        vipPlayHintView = findViewById(R.id.vipPlayHintView)

        // The loading indicator is shown before any data is requested, and the error view and back
        // button are hidden.
        showLoadingState()

        // 使用了透明系统栏，自己处理沉浸式状态栏
        rootLayout.doOnApplyWindowInsets { insets, _, _ ->
            val systemBarsInsets = insets.getContentSafeInsets()
            // Each time insets are applied, the padding and margins are recomputed from fixed dp
            // bases, so values never pile up. Example: a 24 px top inset gives the back button a
            // top padding of 14dp in pixels plus 24.
            backBtn.let { view->
                view.updatePadding(top = 14.dpToPxInt() + systemBarsInsets.top)
            }
            endSeriesRecommendView.apply {
                updateLayoutParams<FrameLayout.LayoutParams> {
                    bottomMargin = 103.dpToPxInt() + systemBarsInsets.bottom
                    marginStart = 11.dpToPxInt()
                }
            }
            floatViewGroup.apply {
                updateLayoutParams<FrameLayout.LayoutParams> {
                    topMargin = 143.dpToPxInt() + systemBarsInsets.top
                    marginEnd = 7.dpToPxInt() + systemBarsInsets.right
                }
            }
        }
    }

    private fun observeLiveData() {
        // A successful recharge blocks the UI and checks the current page again with isH5PayCheck
        // set to false. The check's finish event dismisses the dialog.
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).observe(this, Observer {
            progressDialog.show()
            progressDialog.setCancelable(false)
            handleRechargeResult(it, false)
        })
        LiveEventBus.get("rechargeFailed", LocalRechargeResult::class.java).observe(this, Observer {
            progressDialog.dismiss()
        })
        LiveEventBus.get("rechargeCancel", LocalRechargeResult::class.java).observe(this, Observer {
            progressDialog.dismiss()
        })
        // With a platform config present, the reward ad is shown with a weak reference to this
        // activity as its listener. The series, episode and position travel in PlayRewardADExt so
        // that onRewardClosed unlocks the right episode. A null or empty config goes straight to
        // onAdUnavailable.
        LiveEventBus.get<LocalPlayVideoRequestWatchRewardAd>("playVideoRequestWatchRewardAD").observe(this, Observer {
            val platformData = it.platformADConfig
            if (!platformData.isNullOrEmpty()) {
                progressDialog.show()
                progressDialog.setCancelable(false)
                ADManager.showRewardAd(
                    this@PlayVideoActivity,
                    it.platformADConfig,
                    WeakReference(this@PlayVideoActivity),
                    it.localADEventModel,
                    PlayRewardADExt(it.seriesId, it.episId, it.position)
                )
            } else onAdUnavailable()
        })
        // Only a tobrowser action stores the start time in pendingWatchLinkAd, because the time
        // spent away is measured later in onResume. Other actions run without that record. A blank
        // or unparseable href does nothing at all, including no click report.
        LiveEventBus.get<LocalPlayVideoRequestWatchLinkAd>("playVideoRequestWatchLinkAD").observe(this, Observer {
            if (!it.href.isNullOrBlank()) {
                NdAction.parse(it.href)?.let { navAction ->
                    val extra: LocalNdActionExtraParams? = if (navAction.actionName == "tobrowser") {
                        pendingWatchLinkAd = Pair(System.currentTimeMillis(), it)
                        LocalNdActionExtraParams(needBrowserResult = false)
                    } else null
                    NdActionBizUtil.handleNdAction(this@PlayVideoActivity, navAction, extra)
                    SensorsDataHelper.reportADPositionClick(
                        it.localADEventModel.pageId,
                        it.localADEventModel.pageName,
                        it.localADEventModel.elementId,
                        it.localADEventModel.elementName,
                        it.localADEventModel.elementType,
                        it.localADEventModel.positionId,
                        6,
                        it.localADEventModel.mainStrategyId,
                        it.localADEventModel.eventStrategyId,
                    )
                }
            }
        })
        // Float events carry a page index. Only the page currently shown may hide or show the
        // floating image, so events from offscreen pages are ignored.
        LiveEventBus.get<Int?>("playerPageFloatViewDismiss").observe(this, Observer {
            if (it == viewPager.currentItem) {
                hideFloatView()
            }
        })
        LiveEventBus.get<Int?>("playerPageFloatViewShow").observe(this, Observer {
            if (it == viewPager.currentItem) {
                showFloatView()
            }
        })
        // Each event uses up one allowed showing. A new event while the hint is visible cancels
        // the earlier hide, so the hint stays up for 3 seconds from the latest event.
        LiveEventBus.get<Unit>("checkAndShowVIPPlayHint").observe(this, Observer {
            if (vipHintRemainingCount <= 0) return@Observer
            vipHintRemainingCount--
            vipPlayHintView.makeVisible()
            removeVipHint()
            delayedHideVipHintRunnable = hideVipHintRunnable
            AppGlobal.getMainHandler().postDelayed(hideVipHintRunnable, 3000L)
        })
        // Lets another screen hand over a payment result that is then checked in the next
        // onResume.
        LiveEventBus.get<LocalRechargeResult>("saveLocalPayResultToVideoActivity").observe(this, Observer {
            pendingRechargeResult = it
        })

        // Only error results act here: loading stops and the error view shows the message.
        viewModel.getLoadErrorLiveData().observe(this, Observer { result ->
            if (result is ViewResult.Error) {
                hideLoading()
                showErrorMessage(result.message)
            }
        })

        // On success the pages are built and the pager jumps without animation to the view model's
        // start index, or to 0 if none is set. Any other result shows the error view with its
        // message.
        viewModel.getEpisListResult().observe(this, Observer { result ->
            progressDialog.dismiss()
            hideLoading()
            if (result is ViewResult.Success) { //页面数据初始化加载完成
                hideErrorView()
                pagerAdapter.setData(seriesId, viewModel.getPlayItems())
                viewPager.setCurrentItem(viewModel.getStartIndexLiveData().value ?: 0, false)
            } else {
                showErrorMessage(result.message)
            }
        })

        viewModel.getUnlockFinishedEvent().observe(this, Observer {
            progressDialog.dismiss()
        })

        viewModel.getCheckFinishedEvent().observe(this, Observer {
            progressDialog.dismiss()
        })

        // Only the current series is handled. The timer runs effectiveTime + 1 seconds; for
        // example, 59 gives a 60000 ms countdown. A value of 0 or less just stops any running
        // timer.
        viewModel.limitedCardLiveData.observe(this, Observer {
            progressDialog.dismiss()
            if (it.seriesId != seriesId) return@Observer
            if (it.effectiveTime > 0) {
                vipCountDownTimer?.cancel()
                val timer = object : CountDownTimer((it.effectiveTime + 1) * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        vipCountDownTimer?.cancel()
                        vipCountDownTimer = null
                        LiveEventBus.get<Unit>("limitedCardExpires").post(Unit)
                    }
                }
                vipCountDownTimer = timer
                timer.start()
            } else {
                vipCountDownTimer?.cancel()
                vipCountDownTimer = null
            }

        })

        // On completion the pager moves to the next page unless this is the last episode by count.
        // At the end, the first recommended series is shown if one exists, otherwise the end
        // overlay. Example: with 20 episodes, finishing index 18 scrolls to 19, and finishing 19
        // shows the recommendation or the overlay.
        viewModel.playEventLiveData.observe(this, Observer {
            when (it) {
                PlayEvent.COMPLETE -> {
                    if (viewPager.currentItem != viewModel.getEpisodeCount() - 1) {
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true) //滑动到下一项
                    } else if (viewModel.getEndRecommendList().isNotEmpty()) {
                        showEndSeriesRecommend(viewModel.getEndRecommendList().first().seriesEntity)
                    } else {
                        showEndPlaybackOverlay()
                    }
                }

                PlayEvent.PLAY_BEGIN -> {
                    viewModel.onPlayBegin(
                        seriesId, viewPager.currentItem,
                    )
                }
            }
        })

        // The emitted index opens the detail dialog at that index, and -1 closes it.
        viewModel.indexLiveData.observe(this, Observer {
            showSeriesDetailDialog(it)
        })

        viewModel.getPageSetEvent().observe(this, Observer {
            viewPager.setCurrentItem(it, false)
        })

        // Any older pending result is dropped first. For every pay code except 12, a pending
        // result is stored with the target and extra parameter, so onResume checks the purchase
        // after the payment flow returns.
        viewModel.payRequestLiveData.observe(this, Observer { payReq ->
            pendingRechargeResult = null
            if (payReq.payCodeServer != 12) {
                pendingRechargeResult =
                    LocalRechargeResult(rechargeTarget = payReq.rechargeTarget, rechargeExtParam = payReq.rechargeExtParam)
            }
            PayBizManager.dispatchPay(
                this@PlayVideoActivity,
                398765,
                payReq.payCodeServer,
                payReq.payRequestItem,
                payReq.paymentTypeInfo,
                payReq.rechargeTarget,
                payReq.rechargeExtParam,
                payReq.localRechargeEventModel,
                seriesId,
                payReq.channelExtInfo,
            )
        })

        // The bulk-buy offer takes precedence, and the recharge offer is tried only if no bulk-buy
        // dialog was shown. Both pass false, so closing the dialog does not finish the activity.
        viewModel.closeLiveData.observe(this, Observer {
            if (showBulkBuyDialog(false)) return@Observer
            showReturnRechargeDialog(false)
        })

        // Data for another series, or arriving after the user closed the float, is ignored. An
        // exposure is recorded here only when the image is already visible, has an action, and its
        // activity id differs from the previous one, so reloading the same activity does not count
        // again.
        viewModel.getFloatActivityLiveData().observe(this, Observer { entity ->
            if (entity.seriesId != seriesId || floatViewDismissed) return@Observer
            val activityItem = entity.activityResource?.activityItem
            if (floatViewGroup.visibility == View.VISIBLE && activityItem != null && !activityItem.ndAction.isNullOrBlank()) {
                if (entity.activityId != openScreenEntity?.activityId) {
                    AppBizDataManager.recordOperationExposure(activityItem.getOperationItem())
                }
            }
            openScreenEntity = entity
            refreshActivityImage()
        })

        // The extra-task dialog opens only when the series, episode and position are all present.
        // create may still return null, in which case nothing is shown.
        viewModel.getExtraHalfRewardEvent().observe(this, Observer { model ->
            if (model.localSeriesId != null && model.localEpisId != null && model.localPosition != null) {
                PlayExtraTaskDialogFragment.create(model)
                    ?.show(supportFragmentManager, "playExtraTaskDialogFragment")
            }
        })

        // Unlock data for this series sets vipStateLiveData to false and either creates the single
        // progress dialog or updates the one already found by its tag. Null data or data for
        // another series sets it to true and dismisses any open progress dialog.
        viewModel.getUnlockProgressLiveData().observe(this, Observer { item ->
            val fragment = supportFragmentManager.findFragmentByTag("watchADUnlockProgressDialogFragment")
                    as? WatchADUnlockProgressDialogFragment
            if (item?.unlockEntity != null && item.seriesId == seriesId) {
                viewModel.vipStateLiveData.value = false
                if (fragment == null) {
                    WatchADUnlockProgressDialogFragment.newInstance(
                        item.seriesId,
                        item.episId,
                        item.position,
                        item.unlockEntity!!
                    ).show(supportFragmentManager, "watchADUnlockProgressDialogFragment")
                } else {
                    fragment.updateUnlockView(item.unlockEntity!!)
                }
            } else {
                viewModel.vipStateLiveData.value = true
                fragment?.dismiss()
            }
        })

        // Confirming in PayResultCheckDialog blocks the UI again and repeats the recharge check
        // for the given target.
        viewModel.getPayResultCheckEvent().observe(this, Observer { rechargeTarget ->
            progressDialog.dismiss()
            PayResultCheckDialog(this) {
                progressDialog.show()
                progressDialog.setCancelable(false)
                handleRechargeResult(LocalRechargeResult(rechargeTarget), false)
            }.show()
        })

        viewModel.getDismissReturnRechargeEvent().observe(this, Observer {
            dismissReturnRechargeDialog()
        })
    }

    //刷新活动图片的显示与隐藏
    private fun refreshActivityImage() {
        // A blank image source hides the group and clears the drawable. Otherwise the image is
        // loaded, but visibility is left to showFloatView.
        val activityItem = openScreenEntity?.activityResource?.activityItem
        if (activityItem?.imgSrc.isNullOrBlank()) {
            hideFloatView()
            floatView.setImageDrawable(null)
        } else {
            floatView.loadImage(activityItem!!.imgSrc)
        }
    }

    private fun hideFloatView(){
        floatViewGroup.setGone()
    }

    /**
     * Shows the floating activity only if it was not closed, has an action, and is not already
     * visible. That last guard keeps exposure records to one each time it appears. A series
     * exposure is tracked only for a non-zero float seriesId.
     */
    private fun showFloatView() {
        if (floatViewDismissed) return
        val ndAction = openScreenEntity?.activityResource?.activityItem?.ndAction
        if (ndAction.isNullOrBlank()) return
        if (floatViewGroup.visibility == View.VISIBLE) return
        floatViewGroup.makeVisible()
        openScreenEntity?.activityResource?.activityItem?.getOperationItem()?.let {
            AppBizDataManager.recordOperationExposure(it)
        }
        val floatSeriesId = openScreenEntity?.seriesId
        if (floatSeriesId != null && floatSeriesId != 0L) {
            SensorsDataHelper.trackItemExposure(
                SeriesEntity(seriesId = floatSeriesId),
                SAEvent.playVideoPage,
                SAEvent.floatActivityWidget
            )
        }
    }

    /**
     * Stops the loading animation before removing the view.
     */
    private fun hideLoading() {
        loading.stopLoading()
        loading.setGone()
    }

    /**
     * Runs on the first resume and on every return from a browser, payment page or other screen.
     * It reloads the float data, settles a pending link ad, lets the view model refresh, and then
     * checks a pending purchase.
     */
    override fun onResume() {
        super.onResume()
        if (!floatViewDismissed)
            viewModel.loadFloatActivity(seriesId)
        handleWatchLinkAdReward()
        viewModel.refreshOnResume()
        handlePendingRecharge()
    }

    private fun handleWatchLinkAdReward() {
        pendingWatchLinkAd?.let { (timestamp, ad) ->
            if (ad == null) return@let
            // Whole seconds since the link was opened decide the outcome. Example: with
            // taskSeconds 15, returning after 16.4 s gives 16, which unlocks the episode and
            // reports an ad show. Returning after 9 s instead republishes the unlock progress so
            // the dialog appears again, but only when unlock data is present.
            val duration = (System.currentTimeMillis() - timestamp) / 1000
            if (duration >= ad.taskSeconds) {
                viewModel.unlockByAd(ad.seriesId, ad.episId, ad.position)
                SensorsDataHelper.reportADShow(
                    ad.localADEventModel.pageId,
                    ad.localADEventModel.pageName,
                    null,
                    null,
                    null,
                    ad.localADEventModel.positionId,
                    "",
                    "",
                    "",
                    6,
                    ad.localADEventModel.mainStrategyId,
                    ad.localADEventModel.eventStrategyId,
                )
            } else {
                if (ad.unlockEntity != null)
                    viewModel.getUnlockProgressLiveData().value = LocalWatchADUnlockProgressItem(ad.seriesId, ad.episId, ad.position, ad.unlockEntity)
            }
            // The pending ad is cleared in both cases, so each link visit is judged only once.
            pendingWatchLinkAd = null
        }
    }

    /**
     * Unlike the rechargeSuccess path, isH5PayCheck is true here. The field is cleared after one
     * check.
     */
    private fun handlePendingRecharge() {
        if (pendingRechargeResult != null) {
            progressDialog.show()
            progressDialog.setCancelable(false)
            handleRechargeResult(pendingRechargeResult!!, true)
            pendingRechargeResult = null
        }
    }

    /**
     * Always reports the back action as consumed, leaving handleBackPress to choose between a
     * retention dialog and finish().
     */
    override fun onHandleBackPressed(): Boolean {
        handleBackPress()
        return true
    }

    /**
     * Lets other code run the same back flow as the system back action.
     */
    fun performBack() {
        handleBackPress()
    }

    /**
     * playWillPop is posted before any choice is made. The checks stop at the first one that shows
     * something, so at most one dialog opens per back press. The bulk-buy and recharge offers mark
     * their entities dirty, so each of them is offered only once.
     */
    private fun handleBackPress() {
        LiveEventBus.get<Unit>("playWillPop").post(Unit)
        if (!showBulkBuyDialog(true) &&
            !showReturnRechargeDialog(true) &&
            //返回推荐页面
            !showReturnSeriesRecommend()
        ) {
            //没有弹窗则正常关闭（返回）
            finish()
        }
    }

    /**
     * Skipped when the current episode is locked and the user has neither VIP nor a limited card;
     * otherwise recommendations are shown if any exist. Returns true only when a dialog was
     * actually shown.
     */
    private fun showReturnSeriesRecommend(): Boolean {
        val currentItem = viewModel.getEpisListEntity().itemList.getOrNull(viewPager.currentItem)
        if (currentItem == null) return false
        if (currentItem.isLock && !viewModel.getEpisListEntity().isVIP && !viewModel.getEpisListEntity().isLimitedCard) {
            //锁集且非VIP、非限免卡时不弹推荐页面
            return false
        }
        if (viewModel.getReturnRecommendSeries().isNotEmpty()) {
            ReturnSeriesRecommendDialog.newInstance(
                viewModel.getReturnRecommendSeries()
            ).show(supportFragmentManager, "returnSeriesRecommendDialog")
            return true
        }
        return false
    }

    /**
     * Applies only to a locked current episode when the user has neither VIP nor a limited card.
     * The entity is marked dirty before the type checks, so it is not offered again even when no
     * branch matches. itemType 1 chooses between the limited-card and coin offers, any other type
     * between VIP and card type 2. All of them share one fragment tag.
     */
    private fun showReturnRechargeDialog(needFinishActivity: Boolean): Boolean {
        val currentItem = viewModel.getEpisListEntity().itemList.getOrNull(viewPager.currentItem)
        if (currentItem == null) return false
        if (!currentItem.isLock || viewModel.getEpisListEntity().isVIP  || viewModel.getEpisListEntity().isLimitedCard) {
            return false
        }
        val returnRecommend = viewModel.getReturnRechargeEntity()
        if (returnRecommend == null) return false
        if (returnRecommend.isDirty) return false
        returnRecommend.isDirty = true
        if (returnRecommend.itemType == 1) {
            if (returnRecommend.isLimitedCard() && returnRecommend.coinShopItem != null) {
                ReturnRechargeLimitedCardDialogFragment.newInstance(
                    returnRecommend.coinShopItem,
                    returnRecommend.title,
                    returnRecommend.paySource,
                    seriesId,
                    returnRecommend.getOperationItem(),
                    needFinishActivity
                ).show(
                    supportFragmentManager, "returnRechargeDialogFragment"
                )
                return true
            } else if (returnRecommend.coinShopItem != null && returnRecommend.coinShopItem.isValid()) {
                ReturnRechargeCoinDialogFragment.newInstance(
                    returnRecommend.coinShopItem,
                    returnRecommend.paymentList,
                    returnRecommend.title,
                    returnRecommend.paySource,
                    seriesId,
                    returnRecommend.getOperationItem(),
                    needFinishActivity,
                    true,
                ).show(
                    supportFragmentManager, "returnRechargeDialogFragment"
                )
                return true
            }
        } else {
            if (returnRecommend.rechargeCardItem != null && returnRecommend.rechargeCardItem.isVIP && returnRecommend.rechargeCardItem.isValid) {
                ReturnRechargeVIPDialogFragment.newInstance(
                    returnRecommend.rechargeCardItem,
                    returnRecommend.title,
                    returnRecommend.paySource,
                    seriesId,
                    returnRecommend.getOperationItem(),
                    needFinishActivity,
                    returnRecommend.paymentList,
                    true,
                ).show(
                    supportFragmentManager, "returnRechargeDialogFragment"
                )
                return true
            } else if (returnRecommend.rechargeCardItem != null && returnRecommend.rechargeCardItem.type == 2 && returnRecommend.rechargeCardItem.isValid) {
                ReturnRechargeSignInCardDialogFragment.newInstance(
                    returnRecommend.rechargeCardItem,
                    returnRecommend.title,
                    returnRecommend.paySource,
                    seriesId,
                    returnRecommend.getOperationItem(),
                    needFinishActivity,
                    returnRecommend.paymentList,
                    true,
                ).show(
                    supportFragmentManager, "returnRechargeDialogFragment"
                )
                return true
            }
        }
        return false
    }

    /**
     * Unlike the recharge offer, only VIP blocks this one; a limited card does not. The offer must
     * have items and match this series and the current page. It is marked dirty only after every
     * check passes, so a failed check leaves it available.
     */
    private fun showBulkBuyDialog(needFinishActivity: Boolean): Boolean {
        val currentItem = viewModel.getEpisListEntity().itemList.getOrNull(viewPager.currentItem)
        if (currentItem == null) return false
        if (!currentItem.isLock || viewModel.getEpisListEntity().isVIP) {
            return false
        }
        val bulkBuyEntity = viewModel.getBulkBuyEntity() ?: return false
        val returnRecommend = bulkBuyEntity.returnRecommend ?: return false
        if (returnRecommend.itemList.isNullOrEmpty()) return false
        if (bulkBuyEntity.isDirty) return false
        if (bulkBuyEntity.seriesId != seriesId || bulkBuyEntity.position != viewPager.currentItem) return false
        bulkBuyEntity.isDirty = true
        ReturnRechargeBulkBuyDialogFragment.newInstance(
            returnRecommend,
            seriesId,
            needFinishActivity,
        ).show(
            supportFragmentManager, "returnRechargeDialogFragment"
        )
        return true
    }

    /**
     * Clearing the reference allows showSeriesDetailDialog to open a new dialog later.
     */
    private fun onSeriesDialogDismiss(di: DialogInterface) {
        seriesDetailDialog = null
    }

    /**
     * Goes through the dispatcher, so the button follows the same back callbacks as the system
     * back action.
     */
    private fun onBackClick(view: View?) { //处理返回键并判断是否需要弹出挽留弹窗
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Called from the end overlay's button and opens MainActivity with fragmentIndex 0.
     */
    private fun openMainActivity(view: View?) {
        MainActivity.launch(this, fragmentIndex = 0)
    }

    /**
     * Closing the float is permanent for this activity, because the flag blocks later loads and
     * shows.
     */
    private fun onFloatCloseClick(view: View?) {
        floatViewGroup.setGone()
        floatViewDismissed = true
    }

    /**
     * A click does nothing unless the current activity item has a non-blank action; otherwise it
     * runs the action and records the click.
     */
    private fun onFloatViewClick(view: View?) {
        openScreenEntity?.activityResource?.activityItem?.let { item ->
            if (item.ndAction.isNullOrBlank().not()) {
                NdActionBizUtil.handleNdAction(this@PlayVideoActivity, item.ndAction)
                AppBizDataManager.recordOperationClick(item.getOperationItem())
            }
        }
    }

    private fun showSeriesDetailDialog(index: Int) {
        // Index -1 closes the dialog. Any other index opens one only when none is open, so
        // repeated events do not stack dialogs.
        if (index == -1) {
            seriesDetailDialog?.dismiss()
            seriesDetailDialog = null
            return
        }
        if (seriesDetailDialog != null) return
        seriesDetailDialog = SeriesDetailDialog(this, viewModel.seriesInfo, viewModel.getEpisListEntity(), index)
            .also {
                it.setOnDismissListener { di -> onSeriesDialogDismiss(di) }
                it.show()
            }
    }

    /**
     * 广告不可用
     */
    override fun onAdUnavailable() {
        // Also reached when a reward request has no platform config; it removes the blocking
        // dialog and shows a failure toast.
        progressDialog.dismiss()
        ToastUtil.showToast(R.string.sign_in_watch_video_fail)
    }

    override fun onAdShowFailed(
        adSource: String?,
        adapterClassName: String?,
        errorCode: String,
        extData: PlayRewardADExt
    ) {
        progressDialog.dismiss()
    }

    override fun onRewardClosed(
        adSource: String?,
        adapterClassName: String?,
        isReward: Boolean,
        extData: PlayRewardADExt
    ) {
        // The episode is unlocked only when the ad reports a reward. Closing early just removes
        // the blocking dialog.
        progressDialog.dismiss()
        if (isReward) {
            viewModel.unlockByAd(extData.seriesId, extData.episId, extData.position)
        }
    }

    private fun onRetry() { //重新加载
        // Passing false means a retry does not report another content view.
        showLoadingState()
        loadPlayData(false)
    }

    //显示短剧推荐播放
    private fun showEndSeriesRecommend(recommendSeries: SeriesEntity) {

        // An ongoing series gets a dialog, one at a time by tag. A finished series shows the
        // countdown view and at once starts the recommended series' player.
        val seriesEntity = viewModel.getEpisListEntity()

        SensorsDataHelper.trackItemExposure(recommendSeries, SAEvent.playVideoPage, SAEvent.endRecommendWidget)

        if (seriesEntity.ongoing) {
            if (supportFragmentManager.findFragmentByTag("endSeriesRecommendDialog") != null) return
            EndSeriesRecommendDialog.newInstance(seriesEntity, recommendSeries)
                .show(supportFragmentManager, "endSeriesRecommendDialog")
        } else {
            endSeriesRecommendView.makeVisible()
            endSeriesRecommendView.setDataAndBeginCountDown(recommendSeries)
            // With REORDER_TO_FRONT and this activity already running, the request arrives in
            // onNewIntent, which switches to the recommended series.
            startPlayVideo(this, recommendSeries.seriesId, watchSourcePage = SAEvent.playVideoPage)
        }
    }

    /**
     * 使得推荐倒计时View隐藏
     */
    override fun onDismiss() {
        hideEndRecommend()
    }

    /**
     * 隐藏短剧推荐View
     */
    private fun hideEndRecommend() {
        endSeriesRecommendView.setGone()
    }

    /**
     * 退出dialog
     */
    private fun dismissReturnRechargeDialog() {
        // Dismisses only when the fragment under the shared tag is a ReturnRechargeDialogFragment.
        supportFragmentManager.findFragmentByTag("returnRechargeDialogFragment")?.let {
            if (it is ReturnRechargeDialogFragment) {
                it.dismiss()
            }
        }
    }

    private fun handleRechargeResult(localRechargeResult: LocalRechargeResult, isH5PayCheck: Boolean) {
        // Picks the check for the current page from rechargeTarget: -1, 0 and unknown values use
        // checkEpisodeRecharge, 1 uses checkSeasonRecharge, 2 uses checkEpisodeGroupRecharge, and
        // 3 uses checkAllEpisodesRecharge.
        when(localRechargeResult.rechargeTarget) {
            -1, 0 -> {
                viewModel.checkEpisodeRecharge(seriesId, viewPager.currentItem, isH5PayCheck)
            }
            1 -> {
                viewModel.checkSeasonRecharge(seriesId, viewPager.currentItem, isH5PayCheck)
            }
            2 -> {
                viewModel.checkEpisodeGroupRecharge(seriesId, viewPager.currentItem, isH5PayCheck)
            }
            3 -> {
                viewModel.checkAllEpisodesRecharge(seriesId, viewPager.currentItem, isH5PayCheck)
            }
            else -> {
                viewModel.checkEpisodeRecharge(seriesId, viewPager.currentItem, isH5PayCheck)
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val seriesId = intent.getLongExtra(KEY_SERIES_ID, 0L)
        val index = intent.getIntExtra(KEY_START_PLAY_INDEX, -1)
        // Intents with seriesId 0 are ignored completely. A new series resets the pages and the
        // limited-card timer and reloads. The same series only jumps to a valid index: for
        // example, with 10 pages, index 5 moves there and index 12 is ignored.
        if (seriesId != 0L) {
            // Storing the intent matters because loadPlayData reads the start index, episode id
            // and source extras from intent.
            setIntent(intent)
            if (seriesId != this.seriesId) {
                this.seriesId = seriesId
                // A new adapter instance drops all pages of the previous series at once.
                pagerAdapter = PlayViewPagerAdapter(this)
                viewPager.adapter = pagerAdapter
                vipCountDownTimer?.cancel()
                vipCountDownTimer = null
                showLoadingState()
                loadPlayData(true)
            } else if (index >= 0 && index < pagerAdapter.itemCount) {
                viewPager.setCurrentItem(index, false)
            }
        }

    }

    /**
     * Shows the loading view and hides the error view together with its back button.
     */
    private fun showLoadingState() {
        hideErrorView()
        loading.startLoading()
        loading.makeVisible()
    }

    private fun showEndPlaybackOverlay(){
        // Any earlier overlay is removed first, so repeated completions never stack overlays.
        endPlaybackOverlay?.let { rootLayout.removeView(it) }
        endPlaybackOverlay = null

        val container = LinearLayout(this).apply {
            // 拦截点击，不向下层传递
            setOnClickListener { }
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#80000000"))
            // weightSum 3, with spacers of weight 1 above and 2 below, places the hint and button
            // about one third of the way down the free space.
            weightSum = 3f
        }
        container.addView(View(this),LayoutHelper.createLinearWeightParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0,1f))

        val end = TextView(this).apply {
            text = getString(R.string.playback_end_hint)
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPaddingRelative(14.dpToPxInt(),0,14.dpToPxInt(),0)
        }
        container.addView(end,LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Fixed 19dp gap between the hint text and the button.
        container.addView(View(this), 0.dpToPxInt(), 19.dpToPxInt())

        val red = ImageUtil.roundedShape(Color.parseColor("#ef3555"), 7.dpToPx())

        val moreBtn = TextView(this).apply {
            background = red
            setPaddingRelative(10.dpToPxInt(), 13.dpToPxInt(),10.dpToPxInt(),13.dpToPxInt())
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            text = getString(R.string.playback_end_see_more)
            setOnClickListener { v-> openMainActivity(v) }
        }

        val lp = LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = 32.dpToPxInt()
            marginEnd = 32.dpToPxInt()
        }

        container.addView(moreBtn,lp)
        container.addView(View(this),LayoutHelper.createLinearWeightParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0,2f))

        endPlaybackOverlay = container
        // Added last so it is drawn above the pager, and its empty click listener keeps touches
        // from reaching the views below.
        rootLayout.addView(container, LayoutHelper.createFrameGravityParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER))
    }

    override fun onDestroy() {
        // Reverses what onCreate set up: inset listeners, the live float window, the pending VIP
        // hint and the limited-card timer.
        backBtn.removeOnApplyWindowInsetsListener()

        PlayManager.restoreLiveFloatWindow()
        removeVipHint()
        // Posted every time the player closes, so listeners can refresh watch history.
        LiveEventBus.get<Unit>("updateWatchHistory").post(Unit)

        vipCountDownTimer?.cancel()
        vipCountDownTimer = null

        if (needRebuildMainActivity) {
            LiveEventBus.get<Unit>("checkNotificationPermission").post(Unit)
        }

        rootLayout.removeOnApplyWindowInsetsListener()

        // Detaches the pager's adapter before the activity is destroyed.
        viewPager.adapter = null

        super.onDestroy()
    }

    private fun showErrorMessage(message: String?) { //加载失败重试
        // A blank message keeps the error view's current text. The back button is shown so the
        // user can leave the error page.
        if (!message.isNullOrBlank()) error.setContent(message)
        error.makeVisible()
        backBtn.makeVisible()
    }

    /**
     * The back button is visible only together with the error view, so it is hidden here as well.
     */
    private fun hideErrorView(){
        error.setGone()
        backBtn.setGone()
    }

    companion object {
        /**
         * KEY_SERIES_ID is public so other classes can read the series id from this activity's
         * intent.
         */
        const val KEY_SERIES_ID = "keySeriesId"
        private const val KEY_START_PLAY_INDEX = "startPlayIndex"
        private const val KEY_START_PLAY_EPIS_ID = "startPlayEpisId"
        private const val KEY_NEED_REBUILD_MAIN_ACTIVITY = "keyNeedRebuildMainActivity"
        private const val KEY_PLAY_FROM_FOR_YOU = "playFromForYou"
        private const val EXTRA_WATCH_SOURCE_PAGE = "watchSourcePage"
        private const val EXTRA_WATCH_SOURCE_WIDGET = "watchSourceWidget"

        //startPlayIndex指定起始集号
        fun startPlayVideo(
            context: Context?,
            seriesId: Long,
            startPlayIndex: Int = -1,
            startPlayEpisId: Long = -1L,
            needRebuildMainActivity: Boolean = false,
            playFromForYou: Boolean = false,
            watchSourcePage: Event? = null,
            watchSourceWidget: Event? = null,
        ) {
            // A null context or a seriesId of 0 launches nothing.
            if (context == null || seriesId == 0L) {
                return
            }
            val intent = Intent(context, PlayVideoActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing player instance forward, and that instance
                // then receives these extras in onNewIntent instead of onCreate.
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra(KEY_SERIES_ID, seriesId)
                putExtra(KEY_START_PLAY_INDEX, startPlayIndex)
                putExtra(KEY_START_PLAY_EPIS_ID, startPlayEpisId)
                putExtra(KEY_NEED_REBUILD_MAIN_ACTIVITY, needRebuildMainActivity)
                putExtra(KEY_PLAY_FROM_FOR_YOU, playFromForYou)
                // Source events are added only when non-null. loadPlayData reads them with a safe
                // cast, so a missing extra becomes null.
                if (watchSourcePage != null) putExtra(EXTRA_WATCH_SOURCE_PAGE, watchSourcePage)
                if (watchSourceWidget != null) putExtra(EXTRA_WATCH_SOURCE_WIDGET, watchSourceWidget)
            }
            context.startActivity(intent)
        }
    }
}
