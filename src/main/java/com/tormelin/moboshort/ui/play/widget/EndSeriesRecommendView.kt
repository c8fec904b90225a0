/*
 * An inline overlay that shows a recommended series' cover and name and, after five seconds, asks
 * its listener to dismiss it. The close button cancels the countdown and notifies the same
 * listener at once, so the host handles hiding in one place. Each call to setDataAndBeginCountDown
 * rebinds the data and starts the timer again.
 */
package com.tormelin.moboshort.ui.play.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.moboshort.R
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.util.CountDownTimerGTX
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

@SuppressLint("ViewConstructor")
class EndSeriesRecommendView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    private var countDownTimer: CountDownTimerGTX<View>? = null
    private var listener: Listener? = null

    private val coverView: ImageView
    private val seriesNameView: TextView
    private val closeBtn: View

    private var seriesEntity: SeriesEntity? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.end_series_recommend_view, this)
        coverView = findViewById(R.id.coverView)
        seriesNameView = findViewById(R.id.seriesNameView)
        closeBtn = findViewById(R.id.closeBtn)
        closeBtn.setOnClickListener { onCloseClicked(it) }
    }

    fun setDataAndBeginCountDown(seriesEntity: SeriesEntity) {
        // Cancels any earlier timer, so that repeated calls do not leave two countdowns both
        // heading for onDismiss.
        countDownTimer?.cancel()
        this.seriesEntity = seriesEntity
        coverView.loadImage(seriesEntity.coverUrl)
        seriesNameView.text = seriesEntity.seriesName
        // Five seconds with one-second ticks; the ticks do nothing, and the close button serves
        // only as the timer's target view.
        countDownTimer = object : CountDownTimerGTX<View>(closeBtn, 5000, 1000) {
            override fun onTargetTick(targetView: View, millisUntilFinished: Long) {}

            override fun onTargetFinish(targetView: View) {
                try {
                    // Anything the listener throws when the timer ends is swallowed here, while on
                    // the close-button path it propagates.
                    listener?.onDismiss()
                } catch (e: Throwable) { }
            }
        }
        countDownTimer?.start()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @SensorsDataInstrumented
    private fun onCloseClicked(view: View) {
        countDownTimer?.cancel()
        listener?.onDismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    interface Listener {
        fun onDismiss()
    }
}
