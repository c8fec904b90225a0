package com.tormelin.moboshort.ui.bonuscenter

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.ad.RewardADListener
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.ui.toastcompat.ToastCompat
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.ExtraTaskEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.util.NdActionBizUtil
import java.lang.ref.WeakReference

/**
 * Shows the result of a bonus task and offers the next extra task. That task is either a rewarded
 * video or a link that must stay open for a minimum time.
 */
class BonusCenterExtraTaskDialogFragment : BaseDialogFragment(), View.OnClickListener, RewardADListener<Unit> {
    private lateinit var closeButton: View
    private var pendingTask: Pair<Long, ExtraTaskEntity>? = null
    private lateinit var watchButtonHintTextView: TextView
    private lateinit var watchButtonTextView: TextView
    private lateinit var watchButtonView: ViewGroup
    private lateinit var extraContentView: TextView
    private lateinit var titleView: TextView

    private var taskId: String = ""
    private var content: String = ""
    private var taskEntity: ExtraTaskEntity? = null
    /**
     * Lazy, so a null result from a missing context is cached for the fragment's lifetime.
     */
    private val progressDialogDelegate =
        lazy { progressDialog(this) }

    private val viewModelDelegate =
        lazy { createViewModel(this) }


    companion object {
        /**
         * content is the text shown above the task. taskId is sent with every reward report.
         */
        fun newInstance(extraTaskEntity: ExtraTaskEntity, content: String, taskId: String): BonusCenterExtraTaskDialogFragment {
            val fragment = BonusCenterExtraTaskDialogFragment()
            fragment.taskEntity = extraTaskEntity
            fragment.content = content
            fragment.taskId = taskId
            return fragment
        }

        private fun createViewModel(fragment: BonusCenterExtraTaskDialogFragment): BonusCenterExtraTaskViewModel {
            return fragment.getViewModel(BonusCenterExtraTaskViewModel::class.java)
        }

        private fun progressDialog(fragment: BonusCenterExtraTaskDialogFragment) = run {
            fragment.context?.let {
                SimpleProgressDialog(it)
            }
        }

        private fun handleWatchResult(
            fragment: BonusCenterExtraTaskDialogFragment,
            result: ViewResult<*>
        ) {

            if (!fragment.hasPendingTask()) {
                fragment.dismiss()
                return
            }

            when (result) {
                is ViewResult.Success<*> -> {
                    // A follow-up task in the response keeps the dialog open and shows that task.
                    // Without one, the bonus is toasted and the dialog closes.
                    val bonusCenterTaskList = (result.data as SignInResultApiEntity?)?.bonusCenterExtraTaskEntity
                    if (bonusCenterTaskList != null) {
                        fragment.showWatchSuccess(
                            bonusCenterTaskList,
                            (result.data as SignInResultApiEntity).bonusStr
                        )
                    } else {
                        (result.data as SignInResultApiEntity?)?.let {
                            fragment.showBonusToast(it)
                        }
                        fragment.dismiss()
                    }
                }

                else -> {
                    // On failure the dialog stays open so the user can retry. A blank or null
                    // message shows no toast.
                    if (result.message?.isNotBlank() == true) {
                        ToastUtil.showToast(result.message)
                    }
                }
            }
        }
    }

    private fun observeViewModel() {
        viewModel.watchRewardLiveData.observe(viewLifecycleOwner) { result ->
            handleWatchResult(this, result)
        }
    }

    private fun showBonusToast(signInResultApiEntity: SignInResultApiEntity) {
        try {
            // Built on the application context, so the toast can still show after this dialog is
            // dismissed right afterwards.
            val toast = Toast(CDApplication.getBaseContext())
            toast.setGravity(Gravity.CENTER, 0, 0)
            val toastView = LayoutInflater.from(CDApplication.getBaseContext())
                .inflate(R.layout.sign_in_success_bonus, null)

            val contentTextView = toastView.findViewById<TextView>(R.id.valueView)
            contentTextView.text = SpannableStrUtil.buildSpannable(
                signInResultApiEntity.bonusStr,
                Color.WHITE,
                false,
                true,
                Gravity.CENTER
            )
            toast.view = toastView

            ToastCompat.makeToast(CDApplication.getBaseContext(), toast).show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    private val progressDialog
        get() = progressDialogDelegate.value

    // A browser task only earns its reward once the user stayed away for the required time.
    private fun checkPendingTask() {
        if (!hasPendingTask()) return
        val taskEntity = pendingTask?.second ?: return
        val startTime = pendingTask?.first ?: return
        val currentTime = System.currentTimeMillis()
        // Whole seconds, truncated. For example, a start at 10000 ms and a return at 24999 ms
        // gives 14 s, which is still short of a taskSecond of 15.
        val dif = (currentTime - startTime) / 1000
        if (dif >= taskEntity.taskSecond) {
            viewModel.reportWatchRewardAD(taskEntity.detailId, taskId)
            SensorsDataHelper.reportADShow(
                SAEvent.positionInfo.id,
                SAEvent.positionInfo.name,
                SAEvent.pageInfo.id,
                SAEvent.pageInfo.name,
                "",
                taskEntity.positionId,
                "",
                "",
                "",
                6,
                mAdsStrategyId = taskEntity.adsStrategyId
            )
        } else {
            titleView.text = CDApplication.getBaseContext()
                .getString(R.string.sign_in_checkin_available)
        }
        // Cleared on every check, so returning again never reports twice. Coming back too early
        // means the user has to click the button again.
        pendingTask = null
    }

    val viewModel
        get() = viewModelDelegate.value

    /**
     * This is true whenever a task entity is set. It does not depend on pendingTask, which tracks
     * only a running browser visit.
     */
    fun hasPendingTask() = taskEntity != null

    fun onWatchClicked() {
        if (!hasPendingTask() || taskEntity == null) {
            return
        }
        taskEntity?.let { entity ->
            // Task type 19 opens a link instead of playing a rewarded video.
            if (entity.watchTaskType == 19) {
                NdAction.fromHref(entity.href)?.let {

                    var extraParams: LocalNdActionExtraParams? = null
                    if (it.actionName == "tobrowser") {
                        extraParams = LocalNdActionExtraParams(
                            0,
                            0,
                            "",
                            false,
                            false,
                            null,
                            null
                        )
                        // The start time is recorded only for "tobrowser" actions. Other link
                        // actions never reach the reward report in checkPendingTask.
                        pendingTask = Pair(System.currentTimeMillis(), entity)
                    }
                    NdActionBizUtil.handleNdAction(
                        requireActivity(),
                        it,
                        extraParams
                    )

                    SensorsDataHelper.reportADPositionClick(
                        position_name = SAEvent.positionInfo.name,
                        position_id = SAEvent.positionInfo.id,
                        page_to_type_name = SAEvent.pageInfo.name,
                        page_to_type_id = SAEvent.pageInfo.id,
                        position_to_type = 1,
                        ad_position_id = entity.positionId,
                        type = 6,
                        mAdsStrategyId = entity.adsStrategyId
                    )
                }
            } else {
                if (entity.platformADConfig.isNullOrEmpty()) return
                // Made non-cancelable so the user can't dismiss it mid-load. Only onAdShowFailed,
                // onAdUnavailable or onRewardClosed close it.
                progressDialog?.show()
                progressDialog?.setCancelable(false)
                ADManager.showRewardAd(
                    requireActivity(),
                    entity.platformADConfig,
                    WeakReference(this),
                    LocalADEventModel(
                        SAEvent.positionInfo.id,
                        SAEvent.positionInfo.name,
                        mAdsStrategyId = entity.adsStrategyId,
                        adPositionId = entity.positionId,
                    ),
                    Unit
                )
            }
        }
    }

    fun showWatchSuccess(model: ExtraTaskEntity, content: String) {
        titleView.text = CDApplication.getBaseContext()
            .getString(R.string.sign_in_watch_video_success)

        extraContentView.text = SpannableStrUtil.buildSpannable(content, null, false, false, 34)

        // The next task replaces the current one, so the next click acts on it.
        taskEntity = model
        if (model.watchTaskType == 19 && !model.subDescription.isNullOrBlank()) {
            watchButtonTextView.text = model.subDescription
            watchButtonTextView.makeVisible()
        } else {
            watchButtonTextView.setGone()
        }

        val taskTypeIconResId = if (model.watchTaskType == 19) {
            R.drawable.ic_extra_dialog_link_unlock
        } else {
            R.drawable.ic_extra_dialog_video_unlock
        }

        // The first of the two leading spaces is replaced by the icon through the span on 0..1.
        // The second space keeps a gap before the description.
        val watchTaskHintSpanStr = SpannableString("  ${model.description}")
        val drawable = CDApplication.getBaseContext().getDrawable(taskTypeIconResId)
        // A 14 dp square icon.
        drawable?.setBounds(0, 0, 14.dpToPxInt(), 14.dpToPxInt())
        val imgSpan = drawable?.let { ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER) }
        watchTaskHintSpanStr.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchButtonHintTextView.text = watchTaskHintSpanStr

    }

    override fun onAdShowFailed(
        adSource: String?,
        adapterClassName: String?,
        errorCode: String,
        extData: Unit
    ) {
        progressDialog?.dismiss()
    }

    override fun onRewardClosed(
        adSource: String?,
        adapterClassName: String?,
        isReward: Boolean,
        extData: Unit
    ) {
        progressDialog?.dismiss()
        // The reward is reported only when the ad signals it was earned. Closing early grants
        // nothing.
        if (isReward && hasPendingTask()) {
            taskEntity?.let {
                viewModel.reportWatchRewardAD(it.detailId, taskId)
            }
        }
    }

    override fun onAdUnavailable() {
        progressDialog?.dismiss()
        ToastUtil.showToast(R.string.sign_in_watch_video_fail)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_bouns_center_extra_task
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> {
                dismiss()
            }

            R.id.watchBtnView -> {
                onWatchClicked()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches are ignored, so the close button is the only way out.
        isCancelable = false
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogWithImmersive)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the dialog comes back into view, for example after the user returns from
        // the browser opened by onWatchClicked.
        checkPendingTask()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only from onStart, so the full-screen size is applied here
        // rather than in onCreate.
        dialog?.window?.apply {
            val params = attributes
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = params
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // newInstance sets plain fields, not arguments, so a recreated fragment has no task. It
        // closes before the lateinit views are bound.
        if (!hasPendingTask()) {
            dismiss()
            return
        }

        titleView = view.findViewById(R.id.titleView)
        titleView.text = CDApplication.getBaseContext()
            .getString(R.string.sign_in_watch_video_success)

        extraContentView = view.findViewById(R.id.extraContentView)

        watchButtonView = view.findViewById(R.id.watchBtnView)
        watchButtonView.setOnClickListener(this)

        watchButtonHintTextView = view.findViewById(R.id.watchBtnTextView)
        watchButtonTextView = view.findViewById(R.id.watchBtnHintTextView)

        closeButton = view.findViewById(R.id.closeBtn)
        closeButton.setOnClickListener(this)

        observeViewModel()
        taskEntity?.let { showWatchSuccess(it, content) }
    }
}
