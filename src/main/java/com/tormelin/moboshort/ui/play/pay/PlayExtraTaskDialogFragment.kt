/*
 * A full-screen, non-cancelable dialog offers an extra reward for the current series and episode.
 * The reward is earned either by opening a link or by watching a rewarded video ad. The model
 * passed to create fills the dialog and picks the path. The link path records when the link opened
 * and checks on resume that the user stayed away long enough. The video path reports through the
 * ad listener callbacks. Both paths call reportWatchRewardAD, and the result observer either
 * rebinds the dialog with a new model or shows success and closes.
 */
package com.tormelin.moboshort.ui.play.pay

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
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
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.model.ExtraHalfRewardModel
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchLinkAd
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.tormelin.moboshort.util.NdActionBizUtil
import java.lang.ref.WeakReference

class PlayExtraTaskDialogFragment : BaseDialogFragment(), View.OnClickListener, RewardADListener<Unit> {

    companion object {
        /**
         * Returns null when localSeriesId, localEpisId or localPosition is null, so callers must
         * handle a missing dialog.
         */
        fun create(halfRewardModel: ExtraHalfRewardModel): PlayExtraTaskDialogFragment? {
            if (halfRewardModel.localSeriesId != null && halfRewardModel.localEpisId != null && halfRewardModel.localPosition != null) {
                val fragment = PlayExtraTaskDialogFragment()
                fragment.seriesId = halfRewardModel.localSeriesId
                fragment.episodeId = halfRewardModel.localEpisId
                fragment.positionId = halfRewardModel.positionId
                fragment.rewardModel = halfRewardModel
                return fragment
            }
            return null
        }
    }

    /**
     * The lazy block runs once, so if it is first read while context is null, it stays null for
     * the fragment's life and every show or dismiss call becomes a no-op.
     */
    private val progressDialog by lazy {
        context?.let {
            SimpleProgressDialog(it)
        }
    }
    private val extraTaskViewModel by lazy { getViewModel(PlayExtraTaskViewModel::class.java) }
    private val playVideoViewModel by lazy { getActivityViewModel(PlayVideoViewModel::class.java) }

    // Time the link was opened, paired with the request to report once the user is back.
    private var pendingWatchLink: Pair<Long, LocalPlayVideoRequestWatchLinkAd>? = null

    /**
     * These fields are set only by create and are not written to arguments or saved state, so a
     * fragment the system recreates finds them null and onViewCreated dismisses it.
     */
    private var seriesId: Long? = null
    private var episodeId: Long? = null
    private var positionId: Int? = null
    private var rewardModel: ExtraHalfRewardModel? = null
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var closeBtn: View
    private lateinit var extraContentView: TextView
    private lateinit var watchBtnView: ViewGroup
    private lateinit var watchBtnTextView: TextView
    private lateinit var watchBtnHintTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancel disabled, back presses and outside taps do nothing; the close button, a
        // finished reward or a failed guard are the ways out.
        this.isCancelable = false
        setStyle(
            DialogFragment.STYLE_NO_TITLE,
            R.style.FullScreenDialogWithImmersive
        )
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_play_extra_task
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views are bound only after this guard, so the lateinit views stay unset when the args
        // are missing.
        if (!hasRequiredArgs()) {
            dismiss()
            return
        }
        titleView = view.findViewById<TextView>(R.id.titleView)
        subTitleView = view.findViewById<TextView>(R.id.subTitleView)
        extraContentView = view.findViewById<TextView>(R.id.extraContentView)
        watchBtnView = view.findViewById<ViewGroup>(R.id.watchBtnView).also {
            it.setOnClickListener(this)
        }
        watchBtnTextView = view.findViewById<TextView>(R.id.watchBtnTextView)
        watchBtnHintTextView = view.findViewById<TextView>(R.id.watchBtnHintTextView)
        closeBtn = view.findViewById<View>(R.id.closeBtn).also {
            it.setOnClickListener(this)
        }
        observeViewModel()
        // The non-null assertion is safe here because hasRequiredArgs already checked rewardModel.
        bindRewardModel(rewardModel!!)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = layoutParams
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal route, so the player is told the dialog closed whether the user
        // closed it or the reward completed.
        playVideoViewModel.extraTaskDismissLiveData().value = true
    }

    override fun onResume() {
        super.onResume()
        // Returning from the browser resumes the fragment, which is when the link timer is
        // checked.
        checkPendingWatchLink()
    }

    private fun observeViewModel() {
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // lateinit views are not touched afterwards.
        extraTaskViewModel.signInResultLiveData.observe(viewLifecycleOwner) { viewResult ->
            if (!hasRequiredArgs()) {
                dismiss()
                return@observe
            }
            when (viewResult) {
                is ViewResult.Success -> {
                    viewResult.data?.also { entity ->
                        entity.extraHalfRewardModel?.also { halfRewardModel ->
                            if (halfRewardModel.respStatus != 2) {
                                bindRewardModel(halfRewardModel)
                            } else {
                                if (!halfRewardModel.successMsg.isNullOrBlank()) {
                                    ToastUtil.showToast(halfRewardModel.successMsg)
                                }
                                // The series is refreshed only for addtionRewardType 2, through
                                // the activity-scoped player view model.
                                if (halfRewardModel.addtionRewardType == 2 && seriesId != null) {
                                    playVideoViewModel.refreshSeries(seriesId!!)
                                }
                                dismiss()
                            }
                        }
                    }
                }

                else -> {
                    // On failure the dialog stays open with its current model, and the message is
                    // toasted only when it is non-blank.
                    if (!viewResult.message.isNullOrBlank()) {
                        ToastUtil.showToast(viewResult.message)
                    }
                }
            }
        }
    }

    private fun hasRequiredArgs(): Boolean {
        return seriesId != null
                && episodeId != null
                && positionId != null
                && rewardModel != null
    }

    /**
     * Replaces rewardModel as well as the views, so later clicks and reports use the newest href,
     * platformAdConfig and detailId.
     */
    fun bindRewardModel(model: ExtraHalfRewardModel) {
        rewardModel = model
        titleView.text = model.titleStr
        if (model.contentStr.isNullOrBlank()) {
            subTitleView.setGone()
        } else {
            subTitleView.makeVisible()
            subTitleView.text = model.contentStr
        }
        if (model.sendStr.isNullOrBlank()) {
            extraContentView.setGone()
        } else {
            extraContentView.makeVisible()
            extraContentView.text = model.sendStr
        }
        // adType 2 is the link path in handleWatchClick, so the hint and the link icon go with it,
        // and every other value gets the video icon.
        if (model.adType == 2 && !model.btnDescStr.isNullOrBlank()) {
            watchBtnHintTextView.text = model.btnDescStr
            watchBtnHintTextView.makeVisible()
        } else {
            watchBtnHintTextView.setGone()
        }
        val res = if (model.adType == 2) {
            R.drawable.ic_extra_dialog_link_unlock
        } else {
            R.drawable.ic_extra_dialog_video_unlock
        }
        // The two leading spaces matter: the image span covers the first character, and the second
        // is the gap before the label. For example, "Watch" becomes "  Watch" with the icon over
        // index 0.
        watchBtnTextView.text = SpannableString("  ${model.popBtnStr}").also { content ->
            val drawable = CDApplication.baseContext.getDrawable(res)?.also {
                // ImageSpan draws at the drawable's bounds, so without this 14dp square the icon
                // would have zero size.
                it.setBounds(0, 0, 14.dpToPxInt(), 14.dpToPxInt())
            }
            content.setSpan(
                drawable?.let { ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER) },
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.watchBtnView -> handleWatchClick()
            R.id.closeBtn -> dismiss()
        }
    }

    /**
     * Clicks are ignored while the args are missing, and a repeated click on the link path
     * overwrites any earlier pending link.
     */
    private fun handleWatchClick() {
        if (!hasRequiredArgs()) {
            return
        }
        val watchBtnModel = rewardModel ?: return
        if (watchBtnModel.adType == 2) {
            // If the href does not parse, nothing opens and no click is reported.
            NdAction.parse(watchBtnModel.href)?.also { ndAction ->
                val params = if (ndAction.actionName == "tobrowser") {
                    pendingWatchLink = Pair(
                        System.currentTimeMillis(),
                        LocalPlayVideoRequestWatchLinkAd(
                            seriesId!!,
                            episodeId!!,
                            positionId!!,
                            watchBtnModel.href,
                            watchBtnModel.taskSecond,
                            LocalADEventModel(
                                pageId = SAEvent.extraTaskAdPage().id,
                                pageName = SAEvent.extraTaskAdPage().name,
                                mainStrategyId = watchBtnModel.extraStrategyId,
                                positionId = watchBtnModel.positionId
                            )
                        )
                    )
                    LocalNdActionExtraParams(needBrowserResult = false)
                } else {
                    null
                }
                NdActionBizUtil.handleNdAction(
                    requireActivity(),
                    ndAction,
                    params
                )
                // The click is reported with adType 6 only after the action has been handed off,
                // and only on the link path.
                SensorsDataHelper.reportADPositionClick(
                    pageId = SAEvent.extraTaskPage().id,
                    pageName = SAEvent.extraTaskPage().name,
                    elementId = SAEvent.extraTaskWatchAction().id,
                    elementName = SAEvent.extraTaskWatchAction().name,
                    elementType = 1,
                    positionId = watchBtnModel.positionId,
                    adType = 6,
                    mainStrategyId = watchBtnModel.extraStrategyId
                )
            }
            return
        }
        val platformAdConfig = watchBtnModel.platformAdConfig
        // With no ad config the click does nothing, so no progress dialog is left on screen.
        if (platformAdConfig.isNullOrEmpty()) {
            return
        }
        // The progress dialog stays up until one of the three listener callbacks dismisses it.
        progressDialog?.show()
        ADManager.showRewardAd(
            activity = requireActivity(),
            platformAdConfigModel = watchBtnModel.platformAdConfig,
            listener = WeakReference(this),
            localADEventModel = LocalADEventModel(
                pageId = SAEvent.extraTaskAdPage().id,
                pageName = SAEvent.extraTaskAdPage().name,
                mainStrategyId = watchBtnModel.extraStrategyId,
                positionId = watchBtnModel.positionId
            ),
            data = Unit
        )
    }

    // Reports the link task as done if the user stayed on the opened link long enough.
    private fun checkPendingWatchLink() {
        if (!hasRequiredArgs()) {
            return
        }
        // The request and the start time are read from the same pair, and nothing happens unless a
        // "tobrowser" click stored one.
        val watchLink = pendingWatchLink?.second ?: return
        val startTime = pendingWatchLink?.first ?: return
        // Integer division truncates. Opened at 10 000 ms and resumed at 22 500 ms gives 12 s,
        // which fails a 15-second task but passes a 12-second one.
        val durationSeconds = (System.currentTimeMillis() - startTime) / 1000
        // On success the reward goes through the same view model call as the video path, and the
        // ad show is reported with adType 6 and empty ad identifiers.
        if (durationSeconds >= watchLink.taskSeconds) {
            extraTaskViewModel.reportWatchRewardAD(
                detailId = rewardModel!!.detailId,
                seriesId = watchLink.seriesId,
                episId = watchLink.episId
            )
            SensorsDataHelper.reportADShow(
                pageId = watchLink.localADEventModel.pageId,
                pageName = watchLink.localADEventModel.pageName,
                elementId = watchLink.localADEventModel.elementId,
                elementName = watchLink.localADEventModel.elementName,
                positionId = watchLink.localADEventModel.positionId,
                adId = "",
                adPlatform = "",
                adSource = "",
                adType = 6,
                mainStrategyId = watchLink.localADEventModel.mainStrategyId,
                eventStrategyId = watchLink.localADEventModel.eventStrategyId
            )
        }
        // The pair is cleared whether or not the time was long enough, so one link open gives at
        // most one report, and a short visit needs a fresh click.
        pendingWatchLink = null
    }

    /**
     * No ad was available, so the user gets a failure toast, while a show failure only removes the
     * spinner.
     */
    override fun onAdUnavailable() {
        progressDialog?.dismiss()
        ToastUtil.showToast(R.string.sign_in_watch_video_fail)
    }

    override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: String, extData: Unit) {
        progressDialog?.dismiss()
    }

    override fun onRewardClosed(
        adSource: String?,
        adapterClassName: String?,
        isReward: Boolean,
        extData: Unit
    ) {
        progressDialog?.dismiss()
        // The reward is reported only when the ad signals isReward; a closed ad without a reward
        // just clears the spinner and leaves the dialog open.
        if (isReward && hasRequiredArgs()) {
            extraTaskViewModel.reportWatchRewardAD(
                detailId = rewardModel!!.detailId,
                seriesId = seriesId!!,
                episId = episodeId!!
            )
        }
    }
}
