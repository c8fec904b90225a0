/*
 * A compound LinearLayout that shows a percentage, which can animate from an older value, together
 * with either a countdown or a subtitle. The background is chosen by the payment type's code.
 * bindPercent sets each child's visibility and content, startCountdown runs the countdown with a
 * listener, and reset passes on to countdownView.reset. Durations arrive in milliseconds and are
 * turned into whole seconds before they reach SimpleCountdownView.
 */
package com.tormelin.moboshort.ui.play.pay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.ui.widget.RollingTextView
import com.tormelin.moboshort.ui.widget.SimpleCountdownView

class ExtPercentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val rootLayout: ViewGroup
    val countdownView: SimpleCountdownView
    val percentView: RollingTextView
    val subTitleView: TextView
    val percentUpView: ImageView

    init {
        // Inflates with this as the root, so the children exist before the findViewById calls
        // below assign the fields.
        LayoutInflater.from(context).inflate(R.layout.ext_percent_view, this)
        rootLayout = findViewById(R.id.rootView)
        countdownView = findViewById(R.id.countdownView)
        percentView = findViewById(R.id.percentView)
        subTitleView = findViewById(R.id.subTitleView)
        percentUpView = findViewById(R.id.percentUpView)
    }

    fun startCountdown(duration: Long, onCountdownListener: SimpleCountdownView.OnCountdownListener) {
        countdownView.setOnCountdownListener(onCountdownListener)
        // Converts milliseconds to seconds with integer division: 90500 becomes 90, and anything
        // under 1000 becomes 0.
        countdownView.startCountdown(duration / 1000)
    }

    fun bindPercent(percent: String, oriPercent: String?, content: String, duration: Long, paymentTypeInfo: PaymentTypeInfo) {
        // The whole view is hidden only when all three are empty: a blank percent, blank content
        // and a duration of zero or less.
        if (percent.isBlank() && content.isBlank() && duration <= 0) {
            this.setGone()
        } else {
            this.makeVisible()
        }
        if (!percent.isNullOrBlank()) {
            percentView.makeVisible()
            // The text rolls from oriPercent to percent only when both are present and differ.
            // "10%" to "20%" animates; equal values are set directly.
            if (!oriPercent.isNullOrBlank() && percent != oriPercent) {
                percentView.setRollingText(oriPercent, percent)
                percentView.setAnimated(true)
            } else {
                percentView.text = percent
            }
        } else {
            percentView.setGone()
        }
        // A positive duration hides the subtitle even when content is present. This only sets
        // static countdown text; counting starts only through startCountdown.
        if (duration > 0) {
            countdownView.makeVisible()
            subTitleView.setGone()
            countdownView.setCountdownText(duration / 1000)
        } else if (!content.isNullOrBlank()) {
            subTitleView.makeVisible()
            subTitleView.text = content
            countdownView.setGone()
        } else {
            subTitleView.setGone()
            countdownView.setGone()
        }
        // Every code except 12 uses the bg_third_* drawables. Code 12 uses the normal ones and
        // always hides the arrow.
        if (paymentTypeInfo.code != 12) {
            rootLayout.setBackgroundResource(R.drawable.bg_third_ext_percent)
            countdownView.setContentBg(R.drawable.bg_third_ex_percent_countdown)
            // The arrow copies whatever visibility percentView has at this point, which is gone
            // when percent is blank.
            percentUpView.visibility = percentView.visibility
        } else {
            rootLayout.setBackgroundResource(R.drawable.bg_normal_ext_percent)
            countdownView.setContentBg(R.drawable.bg_ex_percent_countdown)
            percentUpView.setGone()
        }
    }

    fun reset() {
        countdownView.reset()
    }

}
