package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import com.tormelin.moboshort.util.DateTimeUtil

/**
 * Counts down whole seconds and shows what is left as "hh:mm:ss". The listener hears when the
 * count reaches zero; cancelling or resetting it stops the count without telling the listener.
 */
class SimpleCountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun interface OnCountdownListener {
        fun onCountdownFinished()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnCountdownListener? = null
    private var endTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            val left = (endTime - SystemClock.elapsedRealtime() + 999) / 1000
            if (left <= 0) {
                setCountdownText(0)
                listener?.onCountdownFinished()
            } else {
                setCountdownText(left)
                handler.postDelayed(this, (endTime - SystemClock.elapsedRealtime() - 1) % 1000 + 1)
            }
        }
    }

    fun setOnCountdownListener(listener: OnCountdownListener?) {
        this.listener = listener
    }

    /** Starts counting down from [seconds]; a count already running is replaced. */
    fun startCountdown(seconds: Long) {
        handler.removeCallbacks(tick)
        endTime = SystemClock.elapsedRealtime() + seconds * 1000
        tick.run()
    }

    fun cancelCountdown() {
        handler.removeCallbacks(tick)
    }

    /** Stops the count and clears the text. */
    fun reset() {
        cancelCountdown()
        text = ""
    }

    /** Shows [seconds] as the time left without counting. */
    fun setCountdownText(seconds: Long) {
        text = DateTimeUtil.formatDurationHms(seconds.coerceAtLeast(0), ":")
    }

    fun setContentBg(@DrawableRes resId: Int) {
        setBackgroundResource(resId)
    }

    override fun onDetachedFromWindow() {
        cancelCountdown()
        super.onDetachedFromWindow()
    }
}
