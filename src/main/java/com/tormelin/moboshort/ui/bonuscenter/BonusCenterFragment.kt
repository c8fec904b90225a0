/*
 * Drives the bonus center page, which has a daily sign-in strip, a sign-in button that becomes an
 * extra-video button, and a list of bonus tasks. Each resume calls refreshBonus on the view model,
 * and its page state comes back through handleBonusState. On success that stores bonusEntity,
 * redraws the views and may request today's sign-in by itself. Sign-ins, task claims and rewarded
 * ads launched through ADManager all report back through LiveData observers or RewardADListener
 * callbacks, and most successful results trigger another refresh. The shared progressDialog covers
 * each request until a result, or an unavailable ad, dismisses it.
 */
package com.tormelin.moboshort.ui.bonuscenter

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
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.ad.RewardADListener
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.ui.toastcompat.ToastCompat
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.BonusTaskEntity
import com.tormelin.moboshort.model.ExtraTaskEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.ui.common.CommonStateView
import com.tormelin.moboshort.ui.login.LoginActivity
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.main.MainPageBaseFragment
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.widget.RoundFrameLayout
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.util.NdActionBizUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import java.lang.ref.WeakReference

/**
 * Acts as the sign-in result dialog's listener and as the rewarded-ad listener. The typed ext data
 * lets onRewardClosed tell an extra sign-in video apart from a task-list video.
 */
class BonusCenterFragment : MainPageBaseFragment(), View.OnClickListener, SignInSuccessDialog.Listener,
    RewardADListener<LocalBonusCenterWatchRewardExtData> {

    companion object {
        /**
         * Takes no arguments and sets no argument bundle, so all state comes from the view model
         * after the view is created.
         */
        fun newInstance(): BonusCenterFragment {
            val fragment = BonusCenterFragment()
            return fragment
        }

        /**
         * Lives in the companion and receives the fragment explicitly, so the observer passes
         * this. The progress dialog is dismissed for every state, Loading included. A successful
         * sign-in with a remaining extra video task (limitCount above zero) opens
         * SignInSuccessDialog to offer that video. Otherwise only a bonus toast is shown. Either
         * way the page is refreshed afterwards.
         */
        private fun handleSignInResult(fragment: BonusCenterFragment, result: ViewResult<SignInResultApiEntity>) {
            fragment.progressDialog.dismiss()
            when (result) {
                is ViewResult.Loading -> {

                }

                is ViewResult.Success -> {
                    // A Success without data shows nothing and skips the refresh.
                    if (result.data != null) {
                        val extraTask = result.data!!.bonusCenterExtraTaskEntity
                        if (extraTask != null && extraTask.limitCount > 0) {
                            // With no attached activity, neither the dialog nor the toast appears,
                            // but the refresh below still runs.
                            fragment.activity?.let { activity ->
                                fragment.signInSuccessDialog = SignInSuccessDialog(activity)
                                fragment.signInSuccessDialog!!.show()
                                fragment.signInSuccessDialog!!.listener = fragment
                                fragment.signInSuccessDialog!!.bindSignInResult(result.data!!)
                            }
                        } else {
                            fragment.showSignInBonusToast(result.data!!)
                        }
                        fragment.mViewModel.refreshBonus()
                    }
                }

                is ViewResult.Error -> {
                    // An Error without a message is silent; the dialog has already been dismissed
                    // above.
                    val message = result.message
                    if (message != null) {
                        ToastUtil.showToast(message)
                    }
                }
            }
        }

        /**
         * Every state hides the placeholder image and drops its drawable, then dismisses the
         * progress dialog. Header and content, kept invisible since onViewCreated, are only
         * revealed on the first Success. An Error shows the state view's error with the server
         * message when it has one, else its default text.
         */
        private fun handleBonusState(
            fragment: BonusCenterFragment,
            result: ViewResult<BonusApiEntity>,
        ) {
            fragment.holderView.setGone()
            fragment.holderView.setImageDrawable(null)
            fragment.progressDialog.dismiss()
            when (result) {
                is ViewResult.Loading -> fragment.stateView.showContent()
                is ViewResult.Success -> {
                    fragment.stateView.showContent()
                    fragment.headerBgImg.makeVisible()
                    fragment.contentRootView.makeVisible()
                    result.data?.let {
                        fragment.bonusEntity = it
                        fragment.refreshBonusView()
                        // Runs after every successful load, and every resume reloads, so a pending
                        // sign-in is requested without a tap whenever canRequestSignIn allows it.
                        fragment.trySignIn()
                    }
                }

                is ViewResult.Error -> {
                    val message = result.message
                    if (!message.isNullOrBlank()) {
                        fragment.stateView.showError(result.message)
                    } else {
                        fragment.stateView.showError()
                    }
                }
            }
        }
    }

    /**
     * Starts as an empty entity so clicks and the rule popup before the first load read defaults.
     * Each Success carrying data replaces it.
     */
    var bonusEntity: BonusApiEntity = BonusApiEntity()

    private val taskAdapter = BonusCenterTaskAdapter()
    private val mSignInAdapter: SignInAdapter by lazy { SignInAdapter() }
    private val mViewModel: BonusCenterViewModel by lazy { getViewModel(BonusCenterViewModel::class.java) }

    /**
     * Bound in onViewCreated; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var stateView: CommonStateView
    lateinit var headerBgImg: ImageView
    lateinit var rootView: View
    lateinit var contentRootView: View

    lateinit var questionView: ImageView

    lateinit var signInRootView: View
    lateinit var signInTipView: TextView
    lateinit var signInRecyclerView: RecyclerView
    lateinit var signInBtn: RoundFrameLayout
    lateinit var signInTextView: TextView
    lateinit var signInHotView: TextView

    lateinit var holderView: ImageView

    lateinit var bonusTaskTitle: TextView
    lateinit var taskRecyclerView: RecyclerView

    /**
     * Shared by sign-in, ad and refresh flows; created near the end of onViewCreated.
     */
    lateinit var progressDialog: SimpleProgressDialog

    /**
     * Set when a sign-in offers an extra video, rebound or cleared by the extra-task observer, and
     * released in onDestroyView.
     */
    private var signInSuccessDialog: SignInSuccessDialog? = null

    override fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_bonus_center, container, false)
    }

    /**
     * Dismissing the dialog and clearing its listener stops it from calling back into a fragment
     * whose views are gone. The insets listener is also detached from the old root.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        signInSuccessDialog?.dismiss()
        signInSuccessDialog?.listener = null
        signInSuccessDialog = null
        progressDialog.dismiss()
        rootView.removeOnApplyWindowInsetsListener()
    }

    /**
     * Preloads the sign-in page ad and restyles the system bars for the light page. It then
     * reloads bonus data on every return to this tab.
     */
    override fun onResume() {
        super.onResume()
        ADManager.loadAd(ADScene.SIGN_IN_PAGE)
        systemBar.setStatusBarTextColorDark(true)
        systemBar.setNavigationBarColor(getNavigationBarColor())
        systemBar.setNavigationBarTextColorDark(true)
        mViewModel.refreshBonus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        stateView = view.findViewById(R.id.stateView)
        headerBgImg = view.findViewById(R.id.headerBgImg)
        rootView = view.findViewById(R.id.rootView)
        contentRootView = view.findViewById(R.id.contentRootView)

        questionView = view.findViewById(R.id.questionView)

        signInRootView = view.findViewById(R.id.signInRootView)
        signInTipView = view.findViewById(R.id.signInTipView)
        signInRecyclerView = view.findViewById(R.id.signInRecyclerView)
        signInBtn = view.findViewById(R.id.signInBtn)
        signInTextView = view.findViewById(R.id.signInTextView)
        signInHotView = view.findViewById(R.id.signInHotView)

        holderView = view.findViewById(R.id.holderView)
        bonusTaskTitle = view.findViewById(R.id.bonusTaskTitle)
        taskRecyclerView = view.findViewById(R.id.recyclerView)

        // Pads the root by the top system inset so the header starts below the status bar.
        rootView.doOnApplyWindowInsets { windowInsets, padding, margin ->
            rootView.updatePadding(
                top = windowInsets.systemWindowInsetTop
            )
        }
        // A retry from the error state simply reloads the page.
        stateView.configureRetry(false, true, object : CommonStateView.OnRetryListener {
            override fun onRetry() {
                mViewModel.refreshBonus()
            }
        })
        // Invisible rather than gone keeps their layout space while the placeholder image shows.
        headerBgImg.setInvisible()
        contentRootView.setInvisible()

        questionView.setOnClickListener(this)
        // Before today's sign-in, the button requests the entry whose index is hasSignInDays + 1
        // (with 3 days done it requests index 4), then stops at the first match. If no entry
        // matches, nothing happens. After signing in, it starts the extra video ad instead.
        signInBtn.setThrottleClickListener({
            if (bonusEntity.canRequestSignIn()) {
                bonusEntity.signInList.forEach {
                    // 获取可以签到的
                    if (it.index == bonusEntity.hasSignInDays + 1) {
                        progressDialog.show()
                        progressDialog.setCancelable(true)
                        mViewModel.signIn(it.index, it.version, bonusEntity.taskId)
                        return@setThrottleClickListener
                    }
                }
            } else {
                // 刷视频
                if (bonusEntity.extraTask != null) {
                    // With limitCount at zero a tap does nothing; refreshBonusView also disables
                    // the button in that state.
                    if (bonusEntity.extraTask!!.limitCount > 0) {
                        // Passing true with the extra task makes onRewardClosed call
                        // claimExtraTask.
                        showWatchTaskAd(bonusEntity.extraTask!!.platformADConfig, LocalBonusCenterWatchRewardExtData(true, bonusEntity.extraTask))
                    }
                }
            }
        })

        signInRecyclerView.run {
            // Horizontal scrolling is turned off, so the row must fit the screen, which the
            // spacing below arranges.
            layoutManager = object : LinearLayoutManager(view.context, HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean = false
            }
            // 屏幕的宽 - 左右offset*left - 文本宽度 - item宽度
            val spaceWidth = (DisplayUtil.screenWidth(context) - 23.dpToPxInt() * 2 - 40.dpToPxInt() * 6 - 49.dpToPxInt()) / 6
            addSpaceItemDecoration(spaceWidth, orientation = RecyclerView.HORIZONTAL)
            setHasFixedSize(true)
            adapter = mSignInAdapter
        }

        taskRecyclerView.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = taskAdapter
        }

        // Routes task-list actions. Watch-ad tasks carry their type and id into the ad ext data so
        // the reward can be claimed later. Go-watch goes through completeTask, series and comment
        // tasks open other screens, and login tasks open the login screen.
        taskAdapter.setListener(object : BonusCenterTaskAdapter.Listener {
            override fun onWatchAd(pos: Int, task: BonusTaskEntity) {
                showWatchTaskAd(task.platformADConfig, LocalBonusCenterWatchRewardExtData(false, null, task.watchTaskType, task.taskId))
            }

            override fun onGoWatch(pos: Int, task: BonusTaskEntity) {
                mViewModel.completeTask(task.watchTaskType, task.taskId)
            }

            override fun onGoWatchSeries(pos: Int, task: BonusTaskEntity) {
                NdActionBizUtil.handleNdAction(activity, task.href)
            }

            override fun onClaimReward(pos: Int, task: BonusTaskEntity) = mViewModel.claimWatchReward(task.watchTaskType, task.taskId)

            override fun onGoComment(pos: Int, task: BonusTaskEntity) = MainActivity.launch(activity, fragmentIndex = 2)

            override fun onGoLogin(pos: Int, task: BonusTaskEntity) = LoginActivity.start(activity)

        })

        // Created before observeViewModel because every state handler dismisses it.
        progressDialog = SimpleProgressDialog(requireContext())
        // Placeholder shown until the first page state arrives; handleBonusState hides it and
        // clears the drawable.
        holderView.setImageResource(R.drawable.bonus_center_holder)
        holderView.makeVisible()

        observeViewModel()
    }

    /**
     * Redraws the page from bonusEntity and posts hasSignIn on the signInTip event bus for other
     * listeners. The sign-in section is hidden when the list is empty. Tasks are hidden when
     * taskList is null or empty.
     */
    private fun refreshBonusView() {
        LiveEventBus.get<Boolean>("signInTip").post(bonusEntity.hasSignIn)

        if (bonusEntity.signInList.isNotEmpty()) {
            signInRootView.makeVisible()
            signInTipView.text = SpannableStrUtil.buildSpannable(
                bonusEntity.hasSignInDaysStr,
                Color.parseColor("#ef3555"),
                isBold = true,
                sizeDp = 29
            )
            // Gives the adapter the day count and today's flag along with the entries, so it can
            // mark which days are done.
            mSignInAdapter.setSignInData(bonusEntity.hasSignInDays,bonusEntity.hasSignIn,bonusEntity.signInList)

            // Only a 7-entry list gets the hot label, which shows the seventh day's bonus. It is
            // hidden once all 7 days are done, or once 6 are done and today is signed. For
            // example, with 3 days done and today unsigned, it shows signInList[6].bonus.
            if (bonusEntity.signInList.size == 7) {
                if (bonusEntity.hasSignInDays == 7 || (bonusEntity.hasSignInDays == 6 && bonusEntity.hasSignIn)) {
                    signInHotView.setInvisible()
                } else {
                    signInHotView.makeVisible()
                    signInHotView.text = "${bonusEntity.signInList[6].bonus}"
                }
            } else {
                signInHotView.setInvisible()
            }

            // The button has three states. Unsigned gives an enabled "sign in now". Signed with
            // extra videos left gives an enabled button with a video icon and the task
            // description. Signed with nothing left gives a disabled button with white text at
            // reduced alpha.
            if (bonusEntity.hasSignIn) {
                if (bonusEntity.extraTask != null && bonusEntity.extraTask!!.limitCount > 0) {
                    signInBtn.isEnabled = true
                    signInTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_video,
                        0,
                        0,
                        0
                    )
                    signInTextView.text = bonusEntity.extraTask!!.description
                    signInTextView.setTextColor(Color.parseColor("#ffffff"))
                } else {
                    signInBtn.isEnabled = false
                    signInTextView.text = resources.getString(R.string.signed_in)
                    signInTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    signInTextView.setTextColor(Color.parseColor("#99ffffff"))
                }
            } else {
                signInBtn.isEnabled = true
                signInTextView.text = resources.getString(R.string.sign_in_now)
                signInTextView.setTextColor(Color.WHITE)
            }
        } else {
            signInRootView.setGone()
        }

        if (bonusEntity.taskList.isNullOrEmpty()) {
            bonusTaskTitle.setGone()
            taskRecyclerView.setGone()
        } else {
            bonusTaskTitle.makeVisible()
            taskRecyclerView.makeVisible()
            taskAdapter.setTasks(bonusEntity.taskList)
        }
    }

    /**
     * Builds a centered custom-view toast from the application context and shows it through
     * ToastCompat. Any failure is only printed, so a sign-in never crashes over the toast.
     */
    private fun showSignInBonusToast(signInResultApiEntity: SignInResultApiEntity) {
        try {
            val toast = Toast(CDApplication.baseContext)
            toast.setGravity(Gravity.CENTER, 0, 0)
            val layoutView = LayoutInflater.from(CDApplication.baseContext)
                .inflate(R.layout.sign_in_success_bonus, null)
            layoutView.findViewById<TextView>(R.id.valueView).text = SpannableStrUtil.buildSpannable(
                signInResultApiEntity.bonusStr,
                Color.WHITE,
                isBold = true,
                sizeDp = 17
            )
            toast.view = layoutView
            ToastCompat.makeToast(CDApplication.baseContext, toast).show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when the rule is null or blank. Otherwise it shows the rule text in a focusable
     * wrap-content popup dropped below the anchor.
     */
    private fun showRulePopup(anchor: View, rule: String?) {
        if (rule.isNullOrBlank()) return
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val contentView =
            LayoutInflater.from(anchor.context)
                .inflate(R.layout.pop_window_bonus_center_rule, null, false)
        val popupWindow =
            PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        contentView.findViewById<TextView>(R.id.ruleView).text = rule
        popupWindow.showAsDropDown(anchor)
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they end with the view and are added again
     * when the view is recreated.
     */
    private fun observeViewModel() {
        mViewModel.pageStateLiveData().observe(viewLifecycleOwner) { result ->
            handleBonusState(this, result)
        }
        mViewModel.signInSuccessLiveData().observe(viewLifecycleOwner) { result ->
            handleSignInResult(this, result)
        }

        // 看视频任务回调
        mViewModel.extraTaskLiveData().observe(viewLifecycleOwner) { result ->
            if (!result.message.isNullOrBlank()) {
                // The message is toasted for any state, success messages included.
                ToastUtil.showToast(
                    SpannableStrUtil.buildSpannable(
                        result.message!!,
                        Color.parseColor("#ef3555"),
                    )
                )
            }
            // After a video claim succeeds, the page reloads. If the extra task still has views
            // left, the open dialog is rebound with the new description so another video can be
            // watched. Otherwise the dialog is closed and released.
            if (result is ViewResult.Success) {
                mViewModel.refreshBonus()

                if (result.data?.extraTask!= null && result.data!!.extraTask!!.limitCount > 0) {
                    signInSuccessDialog?.apply {
                        bindSignInResult(
                            SignInResultApiEntity(
                                taskBonusDesc = result.data!!.extraTask!!.description,
                                watchTaskType = result.data!!.extraTask!!.watchTaskType,
                                extraTaskWatch = result.data!!.extraTask
                            )
                        )
                    }
                } else {
                    signInSuccessDialog?.dismiss()
                    signInSuccessDialog = null
                }
            }
        }

        // 额外任务的回调
        mViewModel.signInExtraLiveData().observe(viewLifecycleOwner) { result ->
            if (!result.message.isNullOrBlank()) {
                ToastUtil.showToast(
                    SpannableStrUtil.buildSpannable(
                        result.message!!,
                        Color.parseColor("#ef3555"),
                    )
                )
            }
            // A successful extra claim only reloads; the dismiss happens in handleBonusState.
            if (result is ViewResult.Success) {
                mViewModel.refreshBonus()
            }
        }

        // A task's go-watch route: 0 opens the main screen's first tab, else that series plays.
        mViewModel.routeLiveData().observe(viewLifecycleOwner) {
            if (it == 0L) MainActivity.launch(activity, fragmentIndex = 0) else PlayVideoActivity.startPlayVideo(activity, it)
        }
    }

    /**
     * Uses the same next-index lookup as the sign-in button. The progress dialog stays cancelable,
     * so the user can dismiss it while the request runs.
     */
    private fun trySignIn() {
        if (bonusEntity.canRequestSignIn()) {
            bonusEntity.signInList.forEach {
                // 获取可以签到的
                if (it.index == bonusEntity.hasSignInDays + 1) {
                    progressDialog.show()
                    progressDialog.setCancelable(true)
                    mViewModel.signIn(it.index, it.version, bonusEntity.taskId)
                    return
                }
            }
        }
    }

    /**
     * Only questionView registers this listener; it opens the rule popup.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.questionView -> {
                showRulePopup(questionView, bonusEntity.rule)
            }
        }
    }

    /**
     * Claims only when the ad granted a reward. Ext data carrying an extra task claims it against
     * the page's taskId. Otherwise it claims a task-list reward with the type and id that
     * onWatchAd stored. The progress dialog stays up until the resulting refresh dismisses it.
     */
    override fun onRewardClosed(adSource: String?, adapterClassName: String?, isReward: Boolean, extData: LocalBonusCenterWatchRewardExtData) {
        if (isReward) {
            if (extData.extraTaskEntity != null) mViewModel.claimExtraTask(extData.extraTaskEntity, bonusEntity.taskId)
            else mViewModel.claimWatchReward(extData.watchTaskType!!, extData.taskId!!)
        }
    }

    /**
     * Called from SignInSuccessDialog. A video click replays the extra task ad with claimExtraTask
     * routing, and a link click hands the task href to NdActionBizUtil.
     */
    override fun onVideoWatchClick(extraTaskData: ExtraTaskEntity, localADEventModel: LocalADEventModel) {
        showWatchTaskAd(extraTaskData.platformADConfig, LocalBonusCenterWatchRewardExtData(true, extraTaskData))
    }

    override fun onLinkWatchClick(extraTaskData: ExtraTaskEntity, localADEventModel: LocalADEventModel) {
        NdActionBizUtil.handleNdAction(activity, extraTaskData.href)
    }

    /**
     * ADManager gets the fragment through a WeakReference, so a pending ad does not hold a
     * destroyed fragment. The position id comes from the first ad config, or -1 when the list is
     * empty. The page id and name come from the current SAEvent.
     */
    private fun showWatchTaskAd(adList: ArrayList<ADItemEntity>, extData: LocalBonusCenterWatchRewardExtData) {
        // The dialog cannot be cancelled while the ad runs. onAdUnavailable or the next bonus
        // result dismisses it.
        progressDialog.show()
        progressDialog.setCancelable(false)
        activity?.let {
            ADManager.showRewardAd(
                activity = it,
                platformAdConfigModel = adList,
                listener = WeakReference(this),
                localADEventModel = LocalADEventModel(
                    pageId = SAEvent.currentEvent().id,
                    pageName = SAEvent.currentEvent().name,
                    positionId = adList.firstOrNull()?.position ?: -1
                ),
                data = extData
            )
        }
    }

    /**
     * No ad could be shown, so the blocking dialog is released and a failure toast replaces it.
     */
    override fun onAdUnavailable() {
        progressDialog.dismiss()
        ToastUtil.showToast(R.string.sign_in_watch_video_fail)
    }
}
