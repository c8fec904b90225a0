/*
 * Hosts the app's four main tabs as fragments in one container and wires app-wide events, payment,
 * push, deep links and notification-permission prompts around them. The companion `launch` packs
 * optional extras into an Intent. `onCreate` reads those extras, re-attaches fragments the
 * FragmentManager restored, picks the starting tab and registers every observer before kicking off
 * loads. `selectTab` is the single path for switching tabs: it updates the tab highlight, calls
 * `showFragment` to show one fragment and hide the rest, and consumes a deferred watch-history
 * refresh. `restoreFragments` must run before the first `selectTab` so the lazy getters reuse
 * restored instances instead of adding duplicates under the same tag.
 */
package com.tormelin.moboshort.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.tormelin.component.memguard.CDMemGuard
import com.tormelin.component.permission.PermissionUtil
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.Event
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.IFragmentBackPressedListener
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.BadgeUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.isActivityAlive
import com.tormelin.moboshort.deeplink.DeepLinkManager
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.push.PushManager
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.customerservice.db.CDCustomService
import com.tormelin.moboshort.ui.foryou.ForYouFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeCoinDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeLimitedCardDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeSignInCardDialogFragment
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeVIPDialogFragment
import com.tormelin.moboshort.ui.seriesshelf.SeriesShelfFragment
import com.tormelin.moboshort.ui.seriesstore.SeriesStoreFragment
import com.tormelin.moboshort.ui.usercenter.UserCenterFragment
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.NdActionBizUtil
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * Main screen activity; it is its own click listener for the four tab views.
 */
class MainActivity : BaseBizActivity(), View.OnClickListener {

    companion object {
        /**
         * Extras are written only when they differ from their defaults, so the reader can tell
         * "not given" apart from a real value (-1 for the indices, blank for the action string).
         */
        fun launch(
            context: Context?,
            ndActionStr: String = "",
            splashActivityIntent: Intent? = null,
            needRecreate: Boolean = false,
            fragmentIndex: Int = -1,
            seriesStoreTabIndex: Int = -1,
        ) {
            // A null context makes the call a silent no-op.
            context ?: return
            val intent = Intent(context, MainActivity::class.java)
            if (ndActionStr.isNotBlank()) {
                intent.putExtra("ndActionStr", ndActionStr)
            }
            if (splashActivityIntent != null) {
                intent.putExtra("splashIntentData", splashActivityIntent)
            }
            // The recreate path wipes the whole task with CLEAR_TASK and marks the new instance
            // with isRecreate; the normal path uses CLEAR_TOP, which clears activities stacked
            // above an existing MainActivity.
            if (needRecreate) {
                clearRecreateFlag()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("isRecreate", true)
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            if (fragmentIndex != -1) {
                intent.putExtra("fragmentIndex", fragmentIndex)
            }
            if (seriesStoreTabIndex != -1) {
                intent.putExtra("seriesStoreTabIndex", seriesStoreTabIndex)
            }
            context.startActivity(intent)
        }

        /**
         * Always takes the recreate path, so the task is rebuilt around a fresh MainActivity.
         */
        fun launchFromActivity(activity: Activity) {
            launch(activity, needRecreate = true)
        }

        /**
         * Resets the persisted recreate flag; both the recreate launch path and the rebuild event
         * call this before recreating.
         */
        fun clearRecreateFlag() {
            CDConfigs.setNeedRecreate(false)
        }
    }

    /**
     * Created lazily on first access, so it is not touched before getViewModel can work.
     */
    private val mainViewModel: MainViewModel by lazy { getViewModel(MainViewModel::class.java) }

    private var mainRootView: FrameLayout? = null
    private var mainTabView: View? = null
    private var tabHomeView: View? = null
    private var tabForYouView: View? = null
    private var tabSeriesShelfView: View? = null
    private var tabUserCenterView: View? = null
    private var dividerView: View? = null

    /**
     * Filled from the launching intent in onCreate; the action string is blanked again once it has
     * been handled.
     */
    private var splashIntent: Intent? = null
    private var ndActionStr: String = ""

    /**
     * The index stays -1 until the first selectTab; it is saved in onSaveInstanceState and read
     * back on the next onCreate.
     */
    private var currentFragment: MainPageBaseFragment? = null
    private var currentTabIndex: Int = -1

    /**
     * Cached tab fragments, either found by tag after a restore or created lazily by the getters
     * below.
     */
    private var userCenterFragment: UserCenterFragment? = null
    private var seriesShelfFragment: SeriesShelfFragment? = null
    private var forYouFragment: ForYouFragment? = null
    private var seriesStoreFragment: SeriesStoreFragment? = null
    private var lastWatchSeriesId = 0L
    /**
     * Set when a watch-history refresh was put off while the home tab was showing; cleared by
     * selectTab once another tab is chosen.
     */
    private var pendingSeriesStoreRefresh = false
    /**
     * Lets onResume tell a return from a real pause apart from the first resume right after
     * onCreate.
     */
    private var wasPaused = false
    private var notificationPermissionDialog: NotificationPermissionReminderDialog? = null
    /**
     * Divider colours: the dark one is used only behind the ForYou tab.
     */
    private val lightBgColor = Color.parseColor("#f5f5f5")
    private val darkBgColor = Color.parseColor("#111111")

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isActivityAlive()) return@registerForActivityResult
        if (isGranted) {
            mainViewModel.syncNotificationPermission()
        }
    }

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and shows the exit
     * toast.
     */
    private var lastBackPressTime = 0L
    /**
     * Only a non-null saved state means the FragmentManager has re-added fragments; they are
     * looked up by the same tags showFragment assigns, and a failed lookup leaves the field null
     * for the getter to fill.
     */
    private fun restoreFragments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            runCatching {
                seriesStoreFragment =
                    supportFragmentManager.findFragmentByTag("SeriesStoreFragment") as? SeriesStoreFragment
            }
            runCatching {
                forYouFragment =
                    supportFragmentManager.findFragmentByTag("ForYouFragment") as? ForYouFragment
            }
            runCatching {
                seriesShelfFragment =
                    supportFragmentManager.findFragmentByTag("SeriesShelfFragment") as? SeriesShelfFragment
            }
            runCatching {
                userCenterFragment =
                    supportFragmentManager.findFragmentByTag("UserCenterFragment") as? UserCenterFragment
            }
        }
    }

    /**
     * 5 秒后申请通知权限；若已授权则跳过
     */
    private fun scheduleNotificationPermissionRequest() {
        // Runtime notification permission exists only from Android 13 (TIRAMISU), so older devices
        // and already-granted cases skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && PermissionUtil.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The activity may have died during the 5 s delay, so the posted callback checks it
            // again before launching.
            AppGlobal.getMainHandler().postDelayed({
                if (!isActivityAlive()) return@postDelayed
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }, 5_000L)
        }
    }

    private fun showFragment(targetFragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        if (targetFragment.isAdded) {
            transaction.show(targetFragment).setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED)
        } else {
            // These tags must stay the same as the ones restoreFragments searches for, or restored
            // fragments would be missed.
            val tag = when (targetFragment) {
                is SeriesStoreFragment -> "SeriesStoreFragment"
                is ForYouFragment -> "ForYouFragment"
                is SeriesShelfFragment -> "SeriesShelfFragment"
                is UserCenterFragment -> "UserCenterFragment"
                else -> "MainActivityFragmentTag"
            }
            transaction.add(R.id.mainFragmentContainer, targetFragment, tag)
                .setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED)
        }
        // Every other visible main-page fragment is hidden and capped at STARTED, so only the
        // shown tab reaches RESUMED; fragments that are not MainPageBaseFragment, such as dialogs,
        // are left alone.
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is MainPageBaseFragment && fragment != targetFragment && !fragment.isHidden) {
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED).hide(fragment)
            }
        }
        // commit schedules the transaction to run later on the main thread rather than running it
        // at once.
        transaction.commit()
    }

    /**
     * Makes sure the pay module is set up before status checks and SKU updates run.
     */
    private fun initPayManagers() {
        PayBizManager.ensurePayModuleInit()
        PayBizManager.checkPayStatus()
        PayBizManager.updateSkuList()
    }

    /**
     * Returns false for any index outside 0..3 (for example the -1 "missing" value), which
     * onNewIntent uses to skip its follow-up work.
     */
    private fun selectTab(targetIndex: Int): Boolean {
        if (targetIndex !in 0..3) {
            return false
        }
        // Index 0 is the series store (home), 1 ForYou, 2 the series shelf, and 3 the user center;
        // each branch highlights only its own tab view.
        val targetFragment = when (targetIndex) {
            0 -> {
                tabHomeView?.isSelected = true
                tabForYouView?.isSelected = false
                tabSeriesShelfView?.isSelected = false
                tabUserCenterView?.isSelected = false
                getSeriesStoreFragment()
            }

            1 -> {
                tabHomeView?.isSelected = false
                tabForYouView?.isSelected = true
                tabSeriesShelfView?.isSelected = false
                tabUserCenterView?.isSelected = false
                getForYouFragment()
            }

            2 -> {
                tabHomeView?.isSelected = false
                tabForYouView?.isSelected = false
                tabSeriesShelfView?.isSelected = true
                tabUserCenterView?.isSelected = false
                getSeriesShelfFragment()
            }

            else -> {
                tabHomeView?.isSelected = false
                tabForYouView?.isSelected = false
                tabSeriesShelfView?.isSelected = false
                tabUserCenterView?.isSelected = true
                getUserCenterFragment()
            }
        }
        // Choosing the tab that is already shown only records the index; no transaction or
        // recolouring is done.
        if (currentFragment == targetFragment) {
            currentTabIndex = targetIndex
            return true
        }
        showFragment(targetFragment)
        currentTabIndex = targetIndex
        currentFragment = targetFragment
        // The tab bar takes its background from the fragment it is showing.
        mainTabView?.setBackgroundColor(targetFragment.getNavigationBarColor())
        if (currentFragment is ForYouFragment) {
            dividerView?.setBackgroundColor(darkBgColor)
        } else {
            dividerView?.setBackgroundColor(lightBgColor)
        }
        // A deferred refresh is released on the first switch to any tab other than home. For
        // example, with the flag set, choosing tab 2 refreshes the history and clears the flag,
        // while choosing tab 0 keeps it pending.
        if (pendingSeriesStoreRefresh && currentTabIndex != 0) {
            pendingSeriesStoreRefresh = false
            AppBizDataManager.refreshWatchHistory()
        }
        return true
    }

    /**
     * Run through AppUtil.runWhenIdle from onCreate, so this work stays off the first-frame path.
     */
    private fun initGuardAndService() {
        CDMemGuard.init()
        CDCustomService.startListenNewMessage()
        ADManager.loadAds()
    }

    /**
     * Each getter creates its fragment only once and then returns the cached instance.
     */
    private fun getUserCenterFragment(): UserCenterFragment {
        if (userCenterFragment == null) {
            userCenterFragment = UserCenterFragment.newInstance()
        }
        return userCenterFragment!!
    }

    private fun getSeriesStoreFragment(): SeriesStoreFragment {
        if (seriesStoreFragment == null) {
            seriesStoreFragment = SeriesStoreFragment.newInstance()
        }
        return seriesStoreFragment!!
    }

    private fun getSeriesShelfFragment(): SeriesShelfFragment {
        if (seriesShelfFragment == null) {
            seriesShelfFragment = SeriesShelfFragment.newInstance()
        }
        return seriesShelfFragment!!
    }

    private fun getForYouFragment(): ForYouFragment {
        if (forYouFragment == null) {
            forYouFragment = ForYouFragment.newInstance()
        }
        return forYouFragment!!
    }

    /**
     * Maps the shown tab to its analytics page event; when no fragment is current (for example
     * after onDestroy) it falls back to the home page event.
     */
    fun getCurrentSaEvent(): Event {
        return when (currentFragment) {
            is ForYouFragment -> SAEvent.forYouPage()
            is UserCenterFragment -> SAEvent.userCenterPage()
            is SeriesStoreFragment -> SAEvent.seriesStorePage()
            is SeriesShelfFragment -> SAEvent.seriesShelfPage()
            else -> SAEvent.homePage()
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle, so none of them outlive it.
     */
    private fun observeLiveData() {
        // ===== LiveEventBus 监听 =====
        LiveEventBus.get<Unit>("userChanged").observe(this) {
            mainViewModel.refreshUserInfo()
            PushManager.tryRegisterToken()
        }
        // Clears the recreate flag and tells the view model before calling the base recreate().
        LiveEventBus.get<Unit>("rebuildMainActivity").observe(this) {
            clearRecreateFlag()
            mainViewModel.prepareRecreate(true)
            super.recreate()
        }
        LiveEventBus.get<Unit>("checkNotificationPermission").observe(this) {
            mainViewModel.checkNotificationPermission()
        }
        LiveEventBus.get<Unit>("updateWatchHistory").observe(this) {
            mainViewModel.refreshUserInfo()
        }
        // Repeats of the same series id are ignored; the stored id starts at 0.
        LiveEventBus.get<Long>("lastWatchSeriesChange").observe(this) {
            if (it != lastWatchSeriesId) {
                lastWatchSeriesId = it
                // 当前在首页时，视待处理数量决定立即刷新或延后到切换 Tab 时刷新
                if (currentFragment is SeriesStoreFragment) {
                    // On the home tab the refresh runs at once only when the pending count is
                    // known and not positive. A count of 0 refreshes now, while null or 3 sets the
                    // deferred flag.
                    val pendingCount = AppBizDataManager.fetchPendingCount()
                    if (pendingCount != null && pendingCount <= 0) {
                        AppBizDataManager.refreshWatchHistory()
                    } else {
                        pendingSeriesStoreRefresh = true
                    }
                } else {
                    AppBizDataManager.refreshWatchHistory()
                }
            }
        }

        // ===== ViewModel LiveData =====
        mainViewModel.notificationPermissionChecked().observe(this) {
            // Any earlier reminder dialog is dismissed first, so at most one is kept in the field.
            if (isFinishing || isDestroyed) return@observe
            notificationPermissionDialog?.dismiss()
            // True shows the reminder, and refreshOnResume runs when it is dismissed; false runs
            // refreshOnResume straight away.
            if (it) {
                notificationPermissionDialog =
                    NotificationPermissionReminderDialog(this).apply {
                        setOnDismissListener {
                            mainViewModel.refreshOnResume()
                        }
                    }
                notificationPermissionDialog?.show()
            } else {
                mainViewModel.refreshOnResume()
            }
        }
        // The checks go in order: coin shop item, then card item, then a plain activity item, so
        // at most one popup is shown per emission.
        mainViewModel.popActivityLiveData().observe(this) { res ->
            // 个人中心不展示充值弹窗
            if (currentFragment is UserCenterFragment) return@observe
            val activityData = res.activityResource ?: return@observe
            val activityItem = activityData.activityItem
            val coinShopItem = activityData.coinShopItemEntity
            val cardItem = activityData.cardItemEntity
            val paymentList = activityData.paymentList
            // 判断是哪种活动类型，然后分发给对应的弹窗展示
            if (coinShopItem != null) {
                // Coin items that are limited cards get the limited-card dialog; all other coin
                // items get the coin dialog.
                if (coinShopItem.isLimitedCard) {
                    // Every recharge dialog shares the tag returnRechargeDialogFragment, which the
                    // recharge-success observer and onActivityResult use to find and dismiss it.
                    ReturnRechargeLimitedCardDialogFragment.newInstance(
                        coinShopItem,
                        res.title,
                        res.paySource,
                        0L,
                        res.getOperationItem(),
                        false
                    ).show(supportFragmentManager, "returnRechargeDialogFragment")
                } else {
                    ReturnRechargeCoinDialogFragment.newInstance(
                        coinShopItem,
                        paymentList,
                        res.title,
                        res.paySource,
                        0L,
                        res.getOperationItem(),
                        false,
                        false
                    ).show(supportFragmentManager, "returnRechargeDialogFragment")
                }
            } else if (cardItem != null) {
                // A card that is both VIP and type 2 opens only the VIP dialog, so one dialog
                // holds the tag.
                if (cardItem.isVIP && cardItem.isValid) {
                    ReturnRechargeVIPDialogFragment.newInstance(
                        cardItem,
                        res.title,
                        res.paySource,
                        0L,
                        res.getOperationItem(),
                        false,
                        paymentList,
                        false
                    ).show(supportFragmentManager, "returnRechargeDialogFragment")
                } else if (cardItem.type == 2 && cardItem.isValid) {
                    // Valid type-2 cards that are not VIP get the sign-in card dialog; invalid
                    // cards and cards of other types show nothing.
                    ReturnRechargeSignInCardDialogFragment.newInstance(
                        cardItem,
                        res.title,
                        res.paySource,
                        0L,
                        res.getOperationItem(),
                        false,
                        paymentList,
                        false
                    ).show(supportFragmentManager, "returnRechargeDialogFragment")
                }
            } else if (activityItem != null) {
                // Uses its own tag, so the recharge-success and activity-result paths never
                // dismiss it.
                PopupActivityFragmentDialog
                    .newInstance(res.getOperationItem(), activityItem, getCurrentSaEvent())
                    .show(supportFragmentManager, "popupActivityDialogFragment")
            }
        }
        // Each emission posts another delayed permission request, provided the permission is still
        // missing.
        mainViewModel.requestNotificationPermissionLiveData().observe(this) {
            scheduleNotificationPermissionRequest()
        }

        // 充值成功
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).observe(this) {
            (supportFragmentManager.findFragmentByTag("returnRechargeDialogFragment") as? ReturnRechargeDialogFragment)?.dismiss()
        }
        // Ad initialization is started from this event, using this activity.
        LiveEventBus.get<Unit>("requestUMPInit").observe(this) {
            ADManager.init(this)
        }
    }

    /**
     * Only this one request code is handled here: the matching result dismisses the shared-tag
     * recharge dialog.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 20031321) {
            (supportFragmentManager.findFragmentByTag("returnRechargeDialogFragment") as? ReturnRechargeDialogFragment)?.dismiss()
        }
    }

    /**
     * Maps each tab view id to its index; clicks on other views are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tabForYouView -> selectTab(1)
            R.id.tabHomeView -> selectTab(0)
            R.id.tabSeriesShelfView -> selectTab(2)
            R.id.tabUserCenterView -> selectTab(3)
        }
    }

    /**
     * Tabs and fragments are set up before observers and loads start, so the first events already
     * see a current fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainRootView = findViewById(R.id.mainRootView)
        mainTabView = findViewById(R.id.mainTabView)
        tabHomeView = findViewById(R.id.tabHomeView)
        tabForYouView = findViewById(R.id.tabForYouView)
        tabSeriesShelfView = findViewById(R.id.tabSeriesShelfView)
        tabUserCenterView = findViewById(R.id.tabUserCenterView)
        dividerView = findViewById(R.id.dividerView)
        tabHomeView?.setOnClickListener(this)
        tabForYouView?.setOnClickListener(this)
        tabSeriesShelfView?.setOnClickListener(this)
        tabUserCenterView?.setOnClickListener(this)
        systemBar.startImmersiveMode()
        // The tab bar grows by the bottom safe inset and pads its content by the same amount. For
        // example, a 56 px base height with a 48 px inset gives a 104 px bar with 48 px of bottom
        // padding.
        mainRootView?.doOnApplyWindowInsets { insets, _, _ ->
            val bottomSafeInsets = insets.getBottomSafeInsets().bottom
            mainTabView?.apply {
                layoutParams.run {
                    height = resources.getDimensionPixelSize(R.dimen.main_tab_view_height) + bottomSafeInsets
                    layoutParams = this
                }
                setPadding(paddingLeft, paddingTop, paddingRight, bottomSafeInsets)
            }
        }

        // From Android 10 (Q) the system contrast scrim behind the navigation bar is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // The extras are removed after reading, so a later read of the same intent does not handle
        // them again.
        intent?.let {
            ndActionStr = it.getStringExtra("ndActionStr").orEmpty()
            splashIntent = it.getParcelableExtra("splashIntentData")
            it.removeExtra("ndActionStr")
            it.removeExtra("splashIntentData")
        }
        restoreFragments(savedInstanceState)
        // The start tab comes first from the intent extra, then from the saved state, then
        // defaults to 0. A saved -1 or an out-of-range value such as 5 falls back to tab 0.
        var fragmentIndex = intent?.getIntExtra("fragmentIndex", -1) ?: -1
        if (fragmentIndex == -1) {
            fragmentIndex = savedInstanceState?.getInt("fragmentIndex") ?: -1
        }
        if (fragmentIndex < 0 || fragmentIndex >= 4) {
            fragmentIndex = -1
        }
        selectTab(if (fragmentIndex == -1) 0 else fragmentIndex)
        observeLiveData()
        // Deep-link state is reset, then either the recreate path or the splash intent is handled.
        DeepLinkManager.reset()
        if (isRecreate) {
            DeepLinkManager.handleRecreate()
        } else {
            DeepLinkManager.handleIntent(splashIntent)
        }
        SensorsDataHelper.ensureProperties()
        initPayManagers()
        PushManager.tryRegisterToken()
        PushManager.handleCachedPushMessage(this)
        PushManager.resetPushUnreadCount()
        // 清除系统角标
        BadgeUtil.setCount(this, 0)
        // The guard, customer-service listener and ad loading are deferred through
        // AppUtil.runWhenIdle.
        AppUtil.runWhenIdle({
            initGuardAndService()
        }, 10_000)
        mainViewModel.loadHomeData()
        mainViewModel.refreshUserInfo()
        mainViewModel.loadSearchHints()
        mainViewModel.loadMarquee()
        mainViewModel.loadBonusCenter()
        // The launch action is handled once and then cleared.
        if (ndActionStr.isNotBlank()) {
            NdActionBizUtil.handleNdAction(
                this,
                ndActionStr,
                LocalNdActionExtraParams(saPageEvent = SAEvent.launchEvent())
            )
            ndActionStr = ""
        }
        // The notification check runs here only when config init is not done and no guide is being
        // shown.
        if (!CDConfigs.isInitDone() && !mainViewModel.showGuide()) {
            mainViewModel.checkNotificationPermission()
        }
        AppBizUtil.syncLocal()
    }

    /**
     * Releases listeners and shared managers, and drops the dialog reference, before the base
     * teardown.
     */
    override fun onDestroy() {
        DeepLinkManager.reset()
        mainRootView?.removeOnApplyWindowInsetsListener()
        currentFragment = null
        AppBizDataManager.release()
        notificationPermissionDialog?.dismiss()
        notificationPermissionDialog = null
        CDCustomService.stopListenNewMessage()
        super.onDestroy()
    }

    /**
     * The current fragment gets the back press first. Otherwise two presses within 2000 ms are
     * needed: a press at t shows the toast, a press at t+1500 returns false to the base handling,
     * and a press at t+2500 shows the toast again.
     */
    override fun onHandleBackPressed(): Boolean {
        if ((currentFragment as? IFragmentBackPressedListener)?.onBackPressed() == true) {
            return true
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtil.showToast(R.string.press_back_again_to_exit)
            lastBackPressTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    /**
     * Only a valid fragmentIndex switches the tab; seriesStoreTabIndex is applied only when the
     * home tab was the target.
     */
    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val fragmentIndex = intent.getIntExtra("fragmentIndex", -1)
        if (selectTab(fragmentIndex)) {
            if (fragmentIndex == 0) {
                val tabIndex = intent.getIntExtra("seriesStoreTabIndex", -1)
                if (tabIndex != -1) {
                    getSeriesStoreFragment().setCurrentTab(tabIndex)
                }
            }
        }
    }

    /**
     * Marks the pause so the next onResume runs the refreshes.
     */
    override fun onPause() {
        super.onPause()
        wasPaused = true
    }

    /**
     * The refreshes run only after a pause, while the permission sync and pending deep-link check
     * run on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (wasPaused) {
            mainViewModel.resumeRefresh()
            mainViewModel.refreshOnResume()
        }
        wasPaused = false
        mainViewModel.syncNotificationPermission()
        DeepLinkManager.checkPendingDeepLink()
    }

    /**
     * Saves the current tab so onCreate can reopen it when no intent index is given.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("fragmentIndex", currentTabIndex)
    }
}
