/*
 * A full-screen dialog shown when a series ends: it shows the update title, an optional
 * update-cycle tip and a recommended series, and opens that series after a five-second countdown.
 * newInstance puts both entities in fields, and onViewCreated checks them before binding views and
 * starting the timer. The timer finishing and a tap on the cover both go through playSeries, which
 * dismisses the dialog and opens the player. Back dismisses the dialog and finishes the host
 * activity. The timer is cancelled in both dismiss and onDestroyView.
 */
package com.tormelin.moboshort.ui.play.widget

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.CountDownTimerGTX
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class EndSeriesRecommendDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Length of the countdown in seconds, multiplied by 1000 for the timer and also used as the
     * first value shown in the hint.
     */
    private val countdownSeconds = 5
    private var countDownTimer: CountDownTimerGTX<TextView>? = null

    private lateinit var backBtn: View
    private lateinit var ongoingTitleView: TextView
    private lateinit var ongoingContentView: TextView
    private lateinit var countDownTextView: TextView
    private lateinit var coverView: ImageView
    private lateinit var seriesNameView: TextView
    private lateinit var coverViewGroup: ViewGroup

    private var seriesEntity: SeriesEntity? = null
    private var episodeEntity: EpisListApiEntity? = null

    companion object {
        // 参数传递
        fun newInstance(
            episodeEntity: EpisListApiEntity,
            seriesEntity: SeriesEntity,
        ): EndSeriesRecommendDialog {
            val fragment = EndSeriesRecommendDialog()
            // The entities are set on fields directly, not passed through fragment arguments.
            fragment.episodeEntity = episodeEntity
            fragment.seriesEntity = seriesEntity
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Title-less, full-screen immersive style, set in onCreate so that it is in place before
        // the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogWithImmersive)
    }

    override fun onDestroyView() {
        // The timer is also stopped here, so that tearing down the view without calling dismiss()
        // does not leave the countdown running.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Makes the window fill the screen in both directions; this is done in onStart because
            // the dialog window exists by then.
            val layoutParams = attributes
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = layoutParams
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_end_series_recommend
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // If either entity is null, as on an instance not made through newInstance, the dialog
        // closes before any view is bound.
        if (episodeEntity == null || seriesEntity == null) {
            dismiss()
            return
        }
        backBtn = rootView.findViewById(R.id.backBtn)
        ongoingTitleView = rootView.findViewById(R.id.ongoingTitleView)
        ongoingContentView = rootView.findViewById(R.id.ongoingContentView)
        countDownTextView = rootView.findViewById(R.id.countDownTextView)
        coverView = rootView.findViewById(R.id.coverView)
        seriesNameView = rootView.findViewById(R.id.seriesNameView)
        coverViewGroup = rootView.findViewById(R.id.coverViewGroup)
        backBtn.setOnClickListener(this)
        coverViewGroup.setOnClickListener(this)

        // 倒计时
        countDownTextView.text = AppBizUtil.getFormattedString(rootView.context, R.string.playback_end_hint_time, countdownSeconds)
        countDownTimer = object : CountDownTimerGTX<TextView>(
            countDownTextView,
            countdownSeconds * 1000L, 1000L
        ) {
            override fun onTargetTick(targetView: TextView, millisUntilFinished: Long) {
                // Integer division truncates, so 4300 ms left is shown as 4.
                countDownTextView.text =
                    AppBizUtil.getFormattedString(rootView.context, R.string.playback_end_hint_time, millisUntilFinished / 1000)
            }

            override fun onTargetFinish(targetView: TextView) {
                // When the countdown ends, the recommended series plays without any tap.
                playSeries()
            }
        }
        countDownTimer?.start()
        ongoingTitleView.text = episodeEntity!!.updateTitle
        // Hides the tip row when the tip is null, empty or only whitespace.
        if (episodeEntity!!.updateCycleTip.isNullOrBlank()) {
            ongoingContentView.setGone()
        } else {
            ongoingContentView.text = episodeEntity!!.updateCycleTip
            ongoingContentView.makeVisible()
        }
        seriesNameView.text = seriesEntity!!.seriesName
        coverView.loadImage(seriesEntity!!.coverUrl)
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> {
                // Back closes both the dialog and the host activity.
                dismiss()
                val activity = activity
                activity?.finish()
            }
            R.id.coverViewGroup -> {
                playSeries()
            }
        }
        // The click is tracked after it is handled, for any id and also for a null view.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun dismiss() {
        // Every dismiss path cancels the timer, so a tap on the cover stops the countdown before
        // it can also reach playSeries.
        countDownTimer?.cancel()
        super.dismiss()
    }

    private fun playSeries() {
        val seriesId = seriesEntity?.seriesId
        // With no series id, the dialog stays open and nothing is started.
        if (seriesId != null) {
            dismiss()
            activity?.also {
                // The dialog is dismissed first, and the player gets the current analytics page
                // name and page source as its watch origin.
                PlayVideoActivity.startPlayVideo(
                    it, seriesId,
                    watchSourcePage = SAEvent.pageName(),
                    watchSourceWidget = SAEvent.pageSource()
                )
            }
        }
    }
}
