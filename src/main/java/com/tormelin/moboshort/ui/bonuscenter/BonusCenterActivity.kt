package com.tormelin.moboshort.ui.bonuscenter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.ad.RewardADListener
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.ui.toastcompat.ToastCompat
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.isActivityAlive
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.BonusTaskEntity
import com.tormelin.moboshort.model.ExtraTaskEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.model.SignTaskGetBonusResultEntity
import com.tormelin.moboshort.ui.common.CommonStateView
import com.tormelin.moboshort.ui.login.LoginActivity
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.widget.ObservableScrollView
import com.tormelin.moboshort.ui.widget.RoundLinearLayout
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.util.NdActionBizUtil
import com.tormelin.moboshort.util.RecycleViewHelper
import java.lang.ref.WeakReference
import kotlin.Lazy
import kotlin.collections.firstOrNull
import kotlin.collections.getOrNull
import kotlin.lazy

/**
 * Bonus center screen. It shows the seven-slot sign-in strip, the sign-in / extra-task button and
 * the bonus task list. It signs in automatically when allowed, runs rewarded ads and timed link
 * tasks, and reports exposure and click events.
 */
class BonusCenterActivity : BaseBizActivity(), View.OnClickListener,
    SignInSuccessDialog.Listener, RewardADListener<LocalBonusCenterWatchRewardExtData> {

    private lateinit var stateView: CommonStateView
    private lateinit var headerBgImg: ImageView
    private lateinit var rootView: ObservableScrollView
    private lateinit var contentRootView: View
    private lateinit var backBtn: ImageView
    private lateinit var questionView: ImageView
    private lateinit var signInRootView: View
    private lateinit var signInTipView: TextView
    private lateinit var signInRecyclerView: RecyclerView
    private lateinit var signInBtn: RoundLinearLayout
    private lateinit var signInTextView: TextView
    private lateinit var signInHintTextView: TextView
    private lateinit var signInHotView: TextView
    private lateinit var holderView: ImageView
    private lateinit var bonusTaskTitleView: TextView
    private lateinit var taskRecyclerView: RecyclerView
    private lateinit var progressDialog: SimpleProgressDialog
    private val taskAdapter = BonusCenterTaskAdapter()
    private val signInAdapterLazy = lazy { SignInAdapter() }
    private val viewModelLazy: Lazy<BonusCenterViewModel> = lazy {
        getViewModel(
            BonusCenterViewModel::class.java
        )
    }
    private var signInSuccessDialog: SignInSuccessDialog? = null
    /**
     * Holds a default entity until the first successful page load replaces it, so the click
     * handlers never see null.
     */
    private var bonusApiEntity: BonusApiEntity = BonusApiEntity()

    /**
     * Tasks reported as exposed at the last check. Only tasks not in this set are reported next
     * time. It is cleared in onResume, so tasks still on screen are reported again.
     */
    private var exposedTasks: MutableSet<BonusTaskEntity> = mutableSetOf()
    /**
     * Start time in epoch millis paired with the link extra task that was opened. onResume reads
     * it to decide whether enough seconds passed to claim.
     */
    private var pendingExtraTask: Pair<Long, ExtraTaskEntity>? = null
    /**
     * Same as pendingExtraTask, but for type 9 bonus tasks that open in a browser.
     */
    private var pendingBonusTask: Pair<Long, BonusTaskEntity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_center)
        getSystemBar().startImmersiveMode()
        getSystemBar().setStatusBarTextColorDark(true)
        getSystemBar().setNavigationBarTextColorDark(true)
        stateView = findViewById(R.id.stateView)
        headerBgImg = findViewById(R.id.headerBgImg)
        rootView = findViewById(R.id.rootView)
        rootView.setOnScrollListener(object : ObservableScrollView.OnScrollListener {
            override fun onScrolled(
                view: ObservableScrollView,
                isTouchScroll: Boolean,
                l: Int,
                t: Int,
                oldl: Int,
                oldt: Int
            ) {
                // do nothing
            }

            override fun onScrollStateChanged(view: ObservableScrollView, scrollState: Int) {
                // Exposure is only measured once scrolling settles, so passing rows are not
                // reported mid-fling.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackTaskExposure()
                    trackExtraTaskExposure()
                }
            }
        })
        contentRootView = findViewById(R.id.contentRootView)
        backBtn = findViewById(R.id.backBtn)
        questionView = findViewById(R.id.questionView)
        signInRootView = findViewById(R.id.signInRootView)
        signInTipView = findViewById(R.id.signInTipView)
        signInRecyclerView = findViewById(R.id.signInRecyclerView)
        signInBtn = findViewById(R.id.signInBtn)
        signInTextView = findViewById(R.id.signInTextView)
        signInHintTextView = findViewById(R.id.signInHintTextView)
        signInHotView = findViewById(R.id.signInHotView)
        holderView = findViewById(R.id.holderView)
        bonusTaskTitleView = findViewById(R.id.bonusTaskTitle)
        taskRecyclerView = findViewById(R.id.recyclerView)
        rootView.doOnApplyWindowInsets { compat: WindowInsetsCompat, _: InitialPadding, _: InitialMargin ->
            val topInsets = compat.getTopSafeInsets()
            val bottomInsets = compat.getBottomSafeInsets()
            // Only top and bottom padding take the safe insets. Left and right keep whatever the
            // view already had.
            rootView.setPadding(rootView.paddingLeft, topInsets.top, rootView.paddingRight, bottomInsets.bottom)
        }
        stateView.configureRetry(
            false,
            true,
            object : CommonStateView.OnRetryListener {
                override fun onRetry() {
                    getBonusViewModel().refreshBonus()
                }
            })
        // Header and content stay hidden until the first Success state makes them visible. Loading
        // and Error never reveal them.
        headerBgImg.setInvisible()
        contentRootView.setInvisible()
        backBtn.setOnClickListener(this)
        questionView.setOnClickListener(this)
        signInBtn.setThrottleClickListener({
            // One button, two roles. Before today's sign-in it signs in. Afterwards it starts the
            // extra task, but only while its limitCount is above 0. With a null or zero limit a
            // tap does nothing.
            if (bonusApiEntity.canRequestSignIn()) {
                // The next slot to claim is hasSignInDays + 1, e.g. 3 days done means index 4. If
                // no item has that index the tap is dropped before the progress dialog appears.
                val signInItem = bonusApiEntity.signInList.firstOrNull { item ->
                    item.index == (bonusApiEntity.hasSignInDays + 1)
                } ?: return@setThrottleClickListener
                // Sign-in keeps the dialog cancelable, unlike the ad flows, which lock it.
                progressDialog.show()
                progressDialog.setCancelable(true)
                getBonusViewModel().signIn(
                    index = signInItem.index,
                    version = signInItem.version,
                    taskId = bonusApiEntity.taskId
                )
            } else {
                val extraTask = bonusApiEntity.extraTask
                if ((extraTask?.limitCount ?: 0) > 0) {
                    // watch task type 19 opens a link instead of a video
                    if (extraTask!!.watchTaskType == 19) {
                        val event = SAEvent.currentEvent()
                        onLinkWatchClick(
                            bonusApiEntity.extraTask!!,
                            LocalADEventModel(
                                pageId = event.id,
                                pageName = event.name,
                                adsStrategyId = bonusApiEntity.extraTask!!.adsStrategyId,
                                positionId = bonusApiEntity.extraTask!!.positionId
                            )
                        )
                    } else {
                        val event = SAEvent.currentEvent()
                        onVideoWatchClick(
                            bonusApiEntity.extraTask!!,
                            LocalADEventModel(
                                pageId = event.id,
                                pageName = event.name,
                                adsStrategyId = bonusApiEntity.extraTask!!.adsStrategyId,
                                positionId = bonusApiEntity.extraTask!!.positionId
                            )
                        )
                    }
                }
            }
        })
        signInRecyclerView.let {
            it.layoutManager = object : LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false) {
                // Horizontal layout with scrolling turned off, so all seven slots must fit the
                // screen width at once.
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
            val spaceCount = 6
            it.addSpaceItemDecoration(
                (DisplayUtil.screenWidth(it.context) - 23.dpToPxInt() * 2 - 40.dpToPxInt() * spaceCount - 49.dpToPxInt()) / spaceCount,
                orientation = RecyclerView.HORIZONTAL
            )
            it.setHasFixedSize(true)
            it.adapter = getSignInAdapter()
        }
        taskRecyclerView.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
            it.adapter = taskAdapter
        }
        taskAdapter.setListener(object : BonusCenterTaskAdapter.Listener {
            override fun onGoComment(position: Int, task: BonusTaskEntity) {
                MainActivity.launch(
                    this@BonusCenterActivity,
                    null,
                    null,
                    false,
                    2
                )
            }

            override fun onWatchAd(position: Int, task: BonusTaskEntity) {
                val event = SAEvent.currentEvent()
                loadRewardAd(
                    task.platformADConfig, task.watchTaskType,
                    task.taskId, LocalADEventModel(
                        pageId = event.id,
                        pageName = event.name,
                        adsStrategyId = bonusApiEntity.adsStrategyId,
                        positionId = task.positionId,
                    )
                )
                // Tracked right after the ad request, whether or not the ad later shows.
                trackTaskClick(task)
            }

            override fun onGoLogin(position: Int, task: BonusTaskEntity) {
                LoginActivity.start(this@BonusCenterActivity)
            }

            override fun onGoWatch(position: Int, task: BonusTaskEntity) {
                getBonusViewModel().completeTask(task.watchTaskType, task.taskId)
            }

            override fun onClaimReward(position: Int, task: BonusTaskEntity) {
                getBonusViewModel().claimReward()
                trackTaskClick(task)
            }

            override fun onGoWatchSeries(
                position: Int,
                task: BonusTaskEntity
            ) {
                // If href does not parse, nothing opens and no position click is reported. The
                // task click below is still tracked.
                val action = NdAction.parse(task.href)
                if (action != null) {
                    // Only type 9 tasks that open a browser are timed. Their start time is stored
                    // so onResume can claim them once taskSecond has passed. Other actions
                    // navigate with no extra params.
                    val params: LocalNdActionExtraParams? = if (
                        task.watchTaskType == 9 &&
                        action.actionName == "tobrowser"
                    ) {
                        pendingBonusTask = Pair(System.currentTimeMillis(), task)
                        LocalNdActionExtraParams()
                    } else {
                        null
                    }
                    NdActionBizUtil.handleNdAction(this@BonusCenterActivity, action, params)
                    val event = SAEvent.currentEvent()
                    SensorsDataHelper.reportADPositionClick(
                        pageId = event.id,
                        pageName = event.name,
                        positionId = task.positionId,
                        clickType = 6,
                        clickAdsStrategyId = task.adsStrategyId
                    )
                }
                trackTaskClick(task)
            }
        })
        progressDialog = SimpleProgressDialog(this)
        holderView.setImageResource(R.drawable.bonus_center_holder)
        holderView.makeVisible()
        observeLiveData()
        ADManager.loadAd(ADScene.SIGN_IN_PAGE)
    }

    private fun observeLiveData() {
        getBonusViewModel().pageStateLiveData().observe(this) {
            // Every page state, including Loading, removes the placeholder image and the progress
            // dialog.
            holderView.setGone()
            holderView.setImageDrawable(null)
            progressDialog.dismiss()
            when (it) {
                is ViewResult.Loading -> {
                    stateView.showContent()
                }

                is ViewResult.Success -> {
                    stateView.showContent()
                    headerBgImg.makeVisible()
                    contentRootView.makeVisible()
                    (it.data as? BonusApiEntity)?.let { entity ->
                        bonusApiEntity = entity
                        renderBonusData()
                        // Each successful load tries to sign in automatically. A refresh after
                        // sign-in comes back here too, so this relies on canRequestSignIn being
                        // false by then.
                        requestSignIn()
                    }
                }

                is ViewResult.Error -> {
                    if (!it.message.isNullOrBlank()) {
                        stateView.showError(it.message)
                    } else {
                        stateView.showError()
                    }
                }
            }
        }
        getBonusViewModel().signInSuccessLiveData().observe(this) {
            progressDialog.dismiss()
            if (it is ViewResult.Success) {
                (it.data as? SignInResultApiEntity)?.let { signInResultApiEntity ->
                    if (isActivityAlive(this@BonusCenterActivity)) {
                        // Results that offer an extra task get the dialog, so the user can
                        // continue. Plain results only get the bonus toast. The page is refreshed
                        // either way.
                        if (signInResultApiEntity.bonusCenterExtraTaskEntity != null) {
                            signInSuccessDialog = SignInSuccessDialog(this@BonusCenterActivity).apply {
                                setOnDismissListener {
                                    // The reference is dropped when the dialog closes, so later
                                    // calls in onDestroy and checkPendingExtraTask skip a closed
                                    // dialog.
                                    signInSuccessDialog = null
                                }
                            }
                            signInSuccessDialog?.show()
                            signInSuccessDialog?.setListener(this@BonusCenterActivity)
                            signInSuccessDialog?.bindSignInResult(signInResultApiEntity)
                        } else {
                            showSignInToast(signInResultApiEntity)
                        }
                        getBonusViewModel().refreshBonus()
                    }
                }
            } else {
                it.message?.let { message ->
                    ToastUtil.showToast(message)
                }
            }
        }
        getBonusViewModel().signInExtraLiveData().observe(this) {
            progressDialog.dismiss()
            // An extra-task result always closes the sign-in success dialog, whether it succeeded
            // or failed.
            signInSuccessDialog?.dismiss()
            if (it is ViewResult.Success) {
                (it.data as? SignInResultApiEntity)?.let { signInExtraResultApiEntity ->
                    if (isActivityAlive(this@BonusCenterActivity)) {
                        getBonusViewModel().refreshBonus()
                        val bonusCenterExtraTaskEntity =
                            signInExtraResultApiEntity.bonusCenterExtraTaskEntity
                        val fragment =
                            supportFragmentManager.findFragmentByTag("bonusCenterExtraTaskDialogFragment") as? BonusCenterExtraTaskDialogFragment
                        if (bonusCenterExtraTaskEntity != null) {
                            if (fragment == null) {
                                BonusCenterExtraTaskDialogFragment.newInstance(
                                    bonusCenterExtraTaskEntity,
                                    signInExtraResultApiEntity.bonusStr,
                                    bonusApiEntity.taskId
                                ).apply {
                                    // Closing the extra-task dialog reloads the page so counts and
                                    // button state catch up.
                                    setOnDismissListener {
                                        getBonusViewModel().refreshBonus()
                                    }
                                }.show(
                                    supportFragmentManager,
                                    "bonusCenterExtraTaskDialogFragment"
                                )
                            } else {
                                fragment.showWatchSuccess(
                                    bonusCenterExtraTaskEntity,
                                    signInExtraResultApiEntity.bonusStr
                                )
                            }
                        } else {
                            // No further extra task is offered. Any open dialog is closed and the
                            // earned bonus is shown as a toast.
                            fragment?.dismiss()
                            showSignInToast(signInExtraResultApiEntity)
                        }
                    }
                }
            } else {
                it.message?.let { message ->
                    ToastUtil.showToast(message)
                }
            }
        }
        // Success reloads the page. The message is shown in red whenever it is non-blank, for
        // failures as well as successes.
        getBonusViewModel().progressLiveData().observe(this) {
            progressDialog.dismiss()
            if (it is ViewResult.Success) {
                getBonusViewModel().refreshBonus()
            }
            if (!it.message.isNullOrBlank()) {
                val msg = SpannableStrUtil.buildSpannable(
                    it.message,
                    Color.parseColor("#ef3555")
                )
                ToastUtil.showToast(msg)
            }
        }
        // This observer never dismisses the progress dialog itself. The refresh it triggers leads
        // to a page state that does.
        getBonusViewModel().extraTaskLiveData().observe(this) {
            if (it is ViewResult.Success) {
                getBonusViewModel().refreshBonus()
                val fragment =
                    supportFragmentManager.findFragmentByTag("bonusCenterExtraTaskDialogFragment") as? BonusCenterExtraTaskDialogFragment
                val signTaskGetBonusResultEntity = it.data as? SignTaskGetBonusResultEntity
                if (signTaskGetBonusResultEntity?.extraTask != null) {
                    if (fragment == null) {
                        BonusCenterExtraTaskDialogFragment.newInstance(
                            signTaskGetBonusResultEntity.extraTask,
                            signTaskGetBonusResultEntity.bonusNumDescription,
                            signTaskGetBonusResultEntity.localTaskId
                        ).apply {
                            setOnDismissListener {
                                getBonusViewModel().refreshBonus()
                            }
                        }.show(
                            supportFragmentManager,
                            "bonusCenterExtraTaskDialogFragment"
                        )
                    } else {
                        fragment.showWatchSuccess(
                            signTaskGetBonusResultEntity.extraTask,
                            signTaskGetBonusResultEntity.bonusNumDescription
                        )
                    }
                } else {
                    fragment?.dismiss()
                    if (!it.message.isNullOrBlank()) {
                        val msg = SpannableStrUtil.buildSpannable(
                            it.message,
                            Color.parseColor("#ef3555")
                        )
                        ToastUtil.showToast(msg)
                    }
                }
            } else {
                if (!it.message.isNullOrBlank()) {
                    val msg = SpannableStrUtil.buildSpannable(
                        it.message,
                        Color.parseColor("#ef3555")
                    )
                    ToastUtil.showToast(msg)
                }
            }
        }
        getBonusViewModel().routeLiveData().observe(this) {
            // A route of 0 opens the main screen on tab 0. Any other value is used as the video id
            // to play.
            if (it == 0L) {
                MainActivity.launch(
                    this@BonusCenterActivity,
                    null,
                    null,
                    false,
                    0
                )
            } else {
                PlayVideoActivity.startPlayVideo(
                    this@BonusCenterActivity,
                    seriesId = it,
                    watchSourcePage = SAEvent.currentEvent(),
                )
            }
        }
    }

    private fun renderBonusData() {
        if (bonusApiEntity.signInList.size > 0) {
            signInRootView.makeVisible()
            signInTipView.text = SpannableStrUtil.buildSpannable(
                bonusApiEntity.hasSignInDaysStr,
                Color.parseColor("#ef3555"), false, true, 29
            )
            getSignInAdapter().setSignInData(
                bonusApiEntity.hasSignInDays,
                bonusApiEntity.hasSignIn,
                bonusApiEntity.signInList
            )
            // The hot label shows the day-7 bonus (signInList[6]) until that day is reached. It
            // hides at 7 days, or at 6 days once today's sign-in is done. Example: 5 days and
            // signed today still shows it; 6 days and signed today hides it. Lists of any other
            // size never show it.
            if (bonusApiEntity.signInList.size == 7) {
                if (bonusApiEntity.hasSignInDays == 7 || (bonusApiEntity.hasSignInDays == 6 && bonusApiEntity.hasSignIn)) {
                    signInHotView.setInvisible()
                } else {
                    signInHotView.makeVisible()
                    signInHotView.text = bonusApiEntity.signInList[6].bonus.toString()
                }
            } else {
                signInHotView.setInvisible()
            }
            // Button states: not signed today shows "sign in now"; signed with extra-task uses
            // left shows the task, with a link or video icon; signed with none left is disabled
            // and dimmed.
            if (bonusApiEntity.hasSignIn) {
                if (bonusApiEntity.extraTask != null && bonusApiEntity.extraTask!!.limitCount > 0) {
                    signInBtn.isEnabled = true
                    val iconRes = if (bonusApiEntity.extraTask!!.watchTaskType == 19) {
                        R.drawable.ic_link
                    } else {
                        R.drawable.ic_video
                    }
                    signInTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                    signInTextView.text = bonusApiEntity.extraTask!!.description
                    signInTextView.setTextColor(Color.parseColor("#ffffff"))
                    if (bonusApiEntity.extraTask!!.watchTaskType == 19) {
                        signInHintTextView.makeVisible()
                        signInHintTextView.text = bonusApiEntity.extraTask!!.subDescription
                    } else {
                        signInHintTextView.setGone()
                    }
                } else {
                    signInBtn.isEnabled = false
                    signInTextView.text = resources.getString(R.string.signed_in)
                    signInTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    signInTextView.setTextColor(Color.parseColor("#99ffffff"))
                    signInHintTextView.setGone()
                }
            } else {
                signInBtn.isEnabled = true
                signInTextView.text = resources.getString(R.string.sign_in_now)
                signInTextView.setTextColor(Color.WHITE)
                signInHintTextView.setGone()
            }
        } else {
            signInRootView.setGone()
        }
        if (!bonusApiEntity.taskList.isNullOrEmpty()) {
            bonusTaskTitleView.makeVisible()
            taskRecyclerView.makeVisible()
            taskAdapter.setTasks(bonusApiEntity.taskList)
        } else {
            bonusTaskTitleView.setGone()
            taskRecyclerView.setGone()
        }

        // Posted so visible positions are measured after the list has laid out the new tasks.
        taskRecyclerView.post {
            trackExtraTaskExposure()
            trackTaskExposure()
        }
        if (!bonusApiEntity.rule.isNullOrBlank()) {
            questionView.makeVisible()
        } else {
            questionView.setGone()
        }
    }

    private fun requestSignIn() {
        if (bonusApiEntity.canRequestSignIn()) {
            // No progress dialog is shown and no request is made when no slot matches
            // hasSignInDays + 1.
            bonusApiEntity.signInList.firstOrNull { item ->
                item.index == (bonusApiEntity.hasSignInDays + 1)
            }?.let { signInItem ->
                progressDialog.show()
                progressDialog.setCancelable(true)
                getBonusViewModel().signIn(
                    index = signInItem.index,
                    version = signInItem.version,
                    taskId = bonusApiEntity.taskId
                )
            }
        }
    }

    private fun getBonusViewModel() = viewModelLazy.value

    private fun getSignInAdapter() = signInAdapterLazy.value

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backBtn -> finish()
            R.id.questionView -> showRulePopup(
                questionView,
                bonusApiEntity.rule
            )
        }
    }

    private fun showSignInToast(result: SignInResultApiEntity) {
        try {
            Toast(CDApplication.baseContext).run {
                setGravity(Gravity.CENTER, 0, 0)
                val view = LayoutInflater.from(CDApplication.baseContext)
                    .inflate(R.layout.sign_in_success_bonus, null)
                view.findViewById<TextView>(R.id.valueView).text =
                    SpannableStrUtil.buildSpannable(
                        result.bonusStr,
                        Color.WHITE,
                        false,
                        true,
                        17
                    )
                setView(view)
                ToastCompat.makeToast(CDApplication.baseContext, this).show()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun showRulePopup(anchor: View, ruleText: String?) {
        // The popup is skipped when there is no rule text. The question icon is hidden in that
        // case anyway.
        if (ruleText.isNullOrBlank()) return

        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val contentView = LayoutInflater.from(anchor.context)
            .inflate(R.layout.pop_window_bonus_center_rule, null, false)
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        contentView.findViewById<TextView>(R.id.ruleView).text = ruleText
        popupWindow.showAsDropDown(anchor, 0, 0, Gravity.END)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Listener cleared so a dialog closing late cannot call back into this destroyed activity.
        signInSuccessDialog?.dismiss()
        signInSuccessDialog?.setListener(null)
        signInSuccessDialog = null
        rootView.removeOnApplyWindowInsetsListener()
    }

    /**
     * Integer seconds since the browser task opened, e.g. 14,900 ms gives 14, which falls short of
     * a taskSecond of 15. The pending entry is cleared whether or not the claim is made, so
     * returning too early means starting the task again.
     */
    private fun checkPendingBonusTask(
    ) {
        pendingBonusTask?.let { wrapper ->
            val task = wrapper.second
            task?.let {
                val elapsedSeconds =
                    (System.currentTimeMillis() - (pendingBonusTask?.first ?: 0L)) / 1000
                if (elapsedSeconds >= it.taskSecond) {
                    getBonusViewModel().claimBonusTask(
                        it.watchTaskType,
                        it.taskId,
                        it.relationId
                    )
                    val event = SAEvent.currentEvent()
                    SensorsDataHelper.reportADPositionClick(
                        pageId = event.id,
                        pageName = event.name,
                        positionId = it.positionId,
                        clickType = 6
                    )
                }
                pendingBonusTask = null
            }
        }
    }

    /**
     * Same timing rule as checkPendingBonusTask. Returning early only retitles the sign-in success
     * dialog, if it is still open, and the pending entry is still dropped.
     */
    private fun checkPendingExtraTask() {
        pendingExtraTask?.let { wrapper ->
            val task = wrapper.second
            task?.let {
                val elapsedSeconds =
                    (System.currentTimeMillis() - (pendingExtraTask?.first ?: 0L)) / 1000
                if (elapsedSeconds >= it.taskSecond) {
                    getBonusViewModel().claimExtraTask(it, bonusApiEntity.taskId)
                } else {
                    signInSuccessDialog?.setTitle(
                        CDApplication.baseContext.getString(R.string.sign_in_checkin_available)
                    )
                }
                pendingExtraTask = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset first, so the two tracking calls below report everything visible on return.
        exposedTasks.clear()
        trackExtraTaskExposure()
        trackTaskExposure()
        // Refresh runs before the pending claims. A successful claim triggers its own refresh
        // through the result observers.
        getBonusViewModel().refreshBonus()
        checkPendingBonusTask()
        checkPendingExtraTask()
    }

    override fun onVideoWatchClick(
        extraTaskEntity: ExtraTaskEntity,
        localADEventModel: LocalADEventModel
    ) {
        if (!isActivityAlive(this@BonusCenterActivity)) {
            return
        }
        progressDialog.show()
        // Not cancelable while the ad loads. It closes in onAdUnavailable, in onRewardClosed
        // without a reward, or when a later result or page state arrives.
        progressDialog.setCancelable(false)
        ADManager.showRewardAd(
            this, extraTaskEntity.platformADConfig,
            WeakReference(this),
            localADEventModel,
            LocalBonusCenterWatchRewardExtData(watchExtraTask = true, extraTaskEntity = extraTaskEntity)
        )
    }

    override fun onLinkWatchClick(
        extraTaskEntity: ExtraTaskEntity,
        localADEventModel: LocalADEventModel
    ) {
        val ndAction = NdAction.parse(extraTaskEntity.href)
        if (ndAction != null) {
            // Timer starts only when href parses. Otherwise the tap does nothing.
            pendingExtraTask = Pair(System.currentTimeMillis(), extraTaskEntity)
            NdActionBizUtil.handleNdAction(this@BonusCenterActivity, ndAction, LocalNdActionExtraParams())
            SensorsDataHelper.reportADPositionClick(
                pageId = localADEventModel.pageId,
                pageName = localADEventModel.pageName,
                elementId = localADEventModel.elementId,
                elementName = localADEventModel.elementName,
                elementType = localADEventModel.elementType,
                positionId = localADEventModel.positionId,
                clickType = 6
            )
        }
    }

    private fun loadRewardAd(
        platformADConfig: ArrayList<ADItemEntity>,
        watchTaskType: Int,
        taskId: String,
        localADEventModel: LocalADEventModel
    ) {
        if (!isActivityAlive(this@BonusCenterActivity)) {
            return
        }
        progressDialog.show()
        progressDialog.setCancelable(false)
        ADManager.showRewardAd(
            this, platformADConfig,
            WeakReference(this),
            localADEventModel,
            LocalBonusCenterWatchRewardExtData(watchExtraTask = false, watchTaskType = watchTaskType, taskId = taskId)
        )
    }

    override fun onAdUnavailable() {
        progressDialog.dismiss()
        ToastUtil.showToast(R.string.sign_in_watch_video_fail)
    }

    private fun trackTaskExposure() {
        val visiblePositions = RecycleViewHelper.getVisibleItemPositions(taskRecyclerView)
        val tasks = mutableSetOf<BonusTaskEntity>()
        visiblePositions.forEach {
            taskAdapter.getTask(it.toInt())?.let {
                // Only styleType 1 tasks count as ad positions for exposure.
                if (it.styleType == 1) {
                    tasks.add(it)
                }
            }
        }
        // Set difference relies on BonusTaskEntity equality. The set is then replaced by what is
        // visible now, so a task that scrolls out and back in is reported again.
        val needTracksTasks = tasks - exposedTasks
        exposedTasks = tasks
        needTracksTasks.forEach {
            it.platformADConfig.firstOrNull()?.let { adItemEntity ->
                val event = SAEvent.currentEvent()
                SensorsDataHelper.reportADPositionExposure(
                    pageId = event.id,
                    pageName = event.name,
                    positionId = adItemEntity.position,
                    exposureType = 3,
                    exposureAdsStrategyId = bonusApiEntity.adsStrategyId
                )
            }
            // Link tasks (type 19) also report a link exposure, with positionId -1 and exposure
            // type 6.
            if (it.watchTaskType == 19) {
                val event = SAEvent.currentEvent()
                SensorsDataHelper.reportADPositionExposure(
                    pageId = event.id,
                    pageName = event.name,
                    positionId = -1,
                    exposureType = 6,
                    exposureAdsStrategyId = bonusApiEntity.adsStrategyId
                )
            }
        }
    }

    private fun trackExtraTaskExposure() {
        val extraTask = bonusApiEntity.extraTask
        // Reported only while the button offers the extra task: sign-in already done and uses
        // still left.
        if (bonusApiEntity.canRequestSignIn() || extraTask == null || extraTask.limitCount <= 0) return
        // Link extra tasks are reported without checking that the button is on screen.
        if (extraTask.watchTaskType == 19) {
            val event = SAEvent.currentEvent()
            SensorsDataHelper.reportADPositionExposure(
                pageId = event.id,
                pageName = event.name,
                positionId = -1,
                exposureType = 6,
                exposureAdsStrategyId = bonusApiEntity.adsStrategyId
            )
            return
        }
        val adItemEntity = extraTask.platformADConfig.getOrNull(0) ?: return
        // Video extra tasks count only while the button overlaps the scroll view vertically.
        if (!isViewInScrollArea(rootView, signInBtn)) {
            return
        }
        val event = SAEvent.currentEvent()
        SensorsDataHelper.reportADPositionExposure(
            pageId = event.id,
            pageName = event.name,
            positionId = adItemEntity.position,
            exposureType = 3,
            exposureAdsStrategyId = bonusApiEntity.adsStrategyId
        )
    }

    private fun isViewInScrollArea(
        scrollView: View,
        targetView: View
    ): Boolean {
        val targetViewLocation = IntArray(2)
        targetView.getLocationOnScreen(targetViewLocation)
        val targetViewTop = targetViewLocation[1]
        val targetViewBottom = targetViewTop + targetView.height

        val scrollViewLocation = IntArray(2)
        scrollView.getLocationOnScreen(scrollViewLocation)
        val scrollViewTop = scrollViewLocation[1]
        val scrollViewBottom = scrollViewTop + scrollView.height

        // Any partial overlap counts. Example: scroll view spanning 100..900 and button at
        // 880..980 is treated as visible.
        val l = targetViewBottom > scrollViewTop

        val r = targetViewTop < scrollViewBottom
        return l && r
    }

    override fun onRewardClosed(
        adSource: String?,
        adapterClassName: String?,
        isReward: Boolean,
        extData: LocalBonusCenterWatchRewardExtData
    ) {
        // A rewarded view claims the extra task when that flag and entity are set, otherwise the
        // bonus task when both type and id are set. The progress dialog stays up for the claim.
        // Unrewarded or unmatched completions just close it.
        if (isReward) {
            if (extData.watchExtraTask && extData.extraTaskEntity != null) {
                getBonusViewModel().claimExtraTask(extData.extraTaskEntity, bonusApiEntity.taskId)
                return
            }
            if (extData.watchTaskType != null
                && extData.taskId != null
            ) {
                getBonusViewModel().claimWatchReward(extData.watchTaskType, extData.taskId)
                return
            }
        }
        try {
            progressDialog.dismiss()
        } catch (_: Throwable) {
        }
    }

    private fun trackTaskClick(task: BonusTaskEntity) {
        // This click event always sends -1 for current and max progress.
        val completeProgress = -1
        val maxProgress = -1
        SensorsDataHelper.reportEvent(
            "completeTaskClick",
            hashMapOf(
                "task_id" to task.taskId,
                "mould_id" to bonusApiEntity.welfareId,
                "task_period" to task.taskPeriod(),
                "task_current_progress" to completeProgress,
                "task_max_progress" to maxProgress,
                "task_type" to task.watchTaskType,
            ),
        )
    }

    companion object {

        /**
         * A null context is ignored and nothing is started.
         */
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, BonusCenterActivity::class.java)
            context.startActivity(intent)
        }
    }
}
