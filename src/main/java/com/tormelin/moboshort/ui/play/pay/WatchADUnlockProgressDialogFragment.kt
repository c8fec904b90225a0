/*
 * Shows a full-screen dialog offering to unlock one episode by watching an ad. Tapping the watch
 * button posts a request on LiveEventBus for a link ad or a reward ad, chosen by the unlock data's
 * resourceType. newInstance fills the series, episode, position and unlock fields. onViewCreated
 * dismisses the dialog if any of them is null; otherwise it binds the views and calls
 * updateUnlockView, which can also be called again later to refresh the texts. The
 * RewardADListener overrides only forward to the base behaviour.
 */
package com.tormelin.moboshort.ui.play.pay

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.RewardADListener
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchLinkAd
import com.tormelin.moboshort.model.LocalPlayVideoRequestWatchRewardAd
import com.tormelin.moboshort.model.UnlockEntity
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 观看广告进度弹窗
 *
 */
class WatchADUnlockProgressDialogFragment : BaseDialogFragment(), View.OnClickListener, RewardADListener<Unit> {

    companion object {
        fun newInstance(
            seriesId: Long,
            episodeId: Long,
            position: Int,
            unlockEntity: UnlockEntity
        ): WatchADUnlockProgressDialogFragment {
            // The values are set on fields instead of a Bundle of arguments, so a fragment
            // recreated by the system starts with nulls and is dismissed in onViewCreated.
            return WatchADUnlockProgressDialogFragment().also {
                it.seriesId = seriesId
                it.episodeId = episodeId
                it.position = position
                it.unlockEntity = unlockEntity
            }
        }
    }

    private lateinit var subTitleView: TextView
    private lateinit var titleView: TextView
    private lateinit var watchBtnView: ViewGroup
    private lateinit var watchBtnTextView: TextView
    private lateinit var closeBtn: View

    /**
     * updateUnlockView replaces this value, so the next tap on the watch button sends whichever
     * entity was bound most recently.
     */
    private var unlockEntity: UnlockEntity? = null

    private var seriesId: Long? = null
    private var episodeId: Long? = null
    private var position: Int? = null

    /**
     * 请求观看广告
     */
    private fun requestWatchAd() {
        // The guard makes sure the non-null assertions below cannot throw when the fragment was
        // created without newInstance.
        if (!isArgsValid()) {
            return
        }

        val unlockBean = unlockEntity ?: return

        // A resourceType of 3 sends the link variant, which carries href and taskSecond. Any other
        // value sends the reward variant, which carries platformAdConfig. Both variants include
        // the current page info and the strategy and position ids.
        if (unlockBean.resourceType == 3) {
            val event = LocalPlayVideoRequestWatchLinkAd(
                seriesId!!,
                episodeId!!,
                position!!,
                unlockEntity!!.href,
                unlockEntity!!.taskSecond,
                LocalADEventModel(
                    SAEvent.pageInfo.id,
                    SAEvent.pageInfo.name,
                    mainStrategyId = unlockBean.adsStrategyId,
                    positionId = unlockBean.positionId
                )
            )
            // Subscribers must listen on this exact key and event type. The reward request below
            // uses a different key.
            LiveEventBus.get<LocalPlayVideoRequestWatchLinkAd>("playVideoRequestWatchLinkAD")
                .post(event)
        } else {
            val event = LocalPlayVideoRequestWatchRewardAd(
                seriesId!!,
                episodeId!!,
                position!!,
                unlockEntity!!.platformAdConfig,
                LocalADEventModel(
                    SAEvent.pageInfo.id,
                    SAEvent.pageInfo.name,
                    mainStrategyId = unlockBean.adsStrategyId,
                    positionId = unlockBean.positionId
                )
            )
            LiveEventBus.get<LocalPlayVideoRequestWatchRewardAd>("playVideoRequestWatchRewardAD")
                .post(event)
        }

    }

    /**
     * 解锁参数是否有效
     */
    private fun isArgsValid(): Boolean {
        return seriesId != null
                && episodeId != null
                && position != null
                && unlockEntity != null
    }

    /**
     * 更新广告解锁UI
     */
    fun updateUnlockView(model: UnlockEntity) {
        unlockEntity = model
        titleView.text = model.adsAppUnlockTitleText
        val subTitleContent = model.adsAppUnlockContentText
        if (!subTitleContent.isNullOrBlank()) {
            subTitleView.makeVisible()
            subTitleView.text = model.adsAppUnlockContentText
        } else {
            // A null or blank content text hides the subtitle view rather than showing an empty
            // line.
            subTitleView.setGone()
        }

        val res = if (model.resourceType == 3) {
            R.drawable.ic_extra_dialog_link_unlock
        } else {
            R.drawable.ic_extra_dialog_video_unlock
        }
        // The two leading spaces are deliberate. The first character, at index 0, is covered by
        // the icon span set below, and the second leaves a gap before the label. For example, a
        // label of "Watch" becomes "  Watch", with the icon drawn in place of index 0.
        val spannableString = SpannableString("  ${model.adsAppUnlockButtonText}")
        val drawable = CDApplication.baseContext.getDrawable(res)?.apply {
            // An ImageSpan draws a drawable at its bounds, so the icon is sized here to a 14dp
            // square.
            setBounds(
                0,
                0,
                14.dpToPxInt(),
                14.dpToPxInt()
            )
        }
        val imageSpan = if (drawable == null) null else ImageSpan(drawable, ImageSpan.ALIGN_CENTER)
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        watchBtnTextView.text = spannableString
    }

    /**
     * This override and the following ad callbacks add no behaviour and only delegate to
     * RewardADListener's implementations.
     */
    override fun onAdRevenuePaid(
        placement: String?,
        adUnit: String?,
        revenue: Double,
        currency: String,
        precision: String,
        data: Unit
    ) {
        super.onAdRevenuePaid(placement, adUnit, revenue, currency, precision, data)
    }

    override fun onAdShowFailed(
        placement: String?,
        adUnit: String?,
        errorMsg: String,
        data: Unit
    ) {
        super.onAdShowFailed(placement, adUnit, errorMsg, data)
    }

    override fun onRewardClosed(
        placement: String?,
        adUnit: String?,
        isRewarded: Boolean,
        data: Unit
    ) {
        super.onRewardClosed(placement, adUnit, isRewarded, data)
    }

    override fun onAdShown(placement: String?, adUnit: String?, data: Unit) {
        super.onAdShown(placement, adUnit, data)
    }

    override fun onAdUnavailable() {
        super.onAdUnavailable()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_watch_ad_unlock_progress
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Because the dialog is not cancelable, this button is the only user path that closes
            // it.
            R.id.closeBtn -> {
                dismiss()
            }
            R.id.watchBtnView -> {
                requestWatchAd()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With isCancelable false, neither the back key nor a touch outside the dialog dismisses
        // it.
        isCancelable = false
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogWithImmersive)
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only after super.onStart, so the full-screen size is applied
        // here rather than in onCreate.
        val window: Window? = dialog?.window
        window?.let {
            val params = window.attributes
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This check runs before any view is bound, so returning here leaves the lateinit views
        // unassigned while the dialog closes.
        if (!isArgsValid()) {
            dismiss()
            return
        }

        titleView = view.findViewById(R.id.titleView)
        subTitleView = view.findViewById(R.id.subTitleView)
        watchBtnView = view.findViewById(R.id.watchBtnView)
        watchBtnView.setOnClickListener(this)
        watchBtnTextView = view.findViewById(R.id.watchBtnTextView)
        closeBtn = view.findViewById(R.id.closeBtn)
        closeBtn.setOnClickListener(this)

        // isArgsValid has just confirmed that unlockEntity is non-null, so the assertion cannot
        // fail here.
        updateUnlockView(unlockEntity!!)
    }
}
