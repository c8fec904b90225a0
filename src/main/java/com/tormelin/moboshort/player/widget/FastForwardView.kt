/*
 * Shows a rounded dark pill holding a fast-forward icon beside a styled hint text, and animates
 * the icon by swapping between two drawables. The constructor builds the views and immediately
 * starts a java.util.Timer. The timer's background thread flips fastForwardStateOne every 400 ms
 * and posts the matching drawable to the UI thread. The timer keeps running, even while the view
 * is detached, until stopBlinking cancels it.
 */
package com.tormelin.moboshort.player.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.JvmOverloads

class FastForwardView @JvmOverloads constructor(
    context: Context
) : LinearLayout(context, null) {

    private val iconView: ImageView
    /**
     * Starts false, so the first icon shown is state 2; it is written on the timer thread and read
     * inside the posted block on the UI thread.
     */
    private var fastForwardStateOne = false
    private var blinkTimer: Timer? = null

    init {
        orientation = HORIZONTAL

        iconView = ImageView(context).apply {
            setImageResource(
                if (fastForwardStateOne) R.drawable.ic_fast_forward_state_1 else R.drawable.ic_fast_forward_state_2
            )
        }

        background = ImageUtil.roundedShape(Color.parseColor("#e6555555"), 22.dpToPx())
        setPadding(17.dpToPxInt(), 5.dpToPxInt(), 17.dpToPxInt(), 5.dpToPxInt())

        addView(iconView)
        addView(TextView(context).apply {
            text = SpannableStrUtil.buildSpannable(
                context.getString(R.string.fast_play_toast),
                Color.parseColor("#ef3555"),
                sizeDp = 12
            )
            textSize = 12f
            setTextColor(Color.WHITE)
            setPaddingRelative(5.dpToPxInt(), 0, 0, 0)
        }, LayoutHelper.createLinearGravityParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL
        ))

        // Alternate the icon every 400 ms to animate the hint
        blinkTimer = Timer().apply {
            // This is a fixed-delay schedule: the first flip comes 400 ms after construction, then
            // roughly every 400 ms after that.
            schedule(object : TimerTask() {
                override fun run() {
                    fastForwardStateOne = !fastForwardStateOne

                    // The flip runs on the timer thread, so the drawable change is posted to the
                    // view's UI thread.
                    iconView.post {
                        fun updateIcon(instance: FastForwardView) {
                            // Any exception from setImageResource is swallowed here, so a failed
                            // swap cannot propagate on the main thread.
                            runCatching {
                                instance.iconView.setImageResource(
                                    if (instance.fastForwardStateOne) R.drawable.ic_fast_forward_state_1 else R.drawable.ic_fast_forward_state_2
                                )
                            }
                        }

                        updateIcon(this@FastForwardView)
                    }
                }
            }, 400, 400)
        }
    }

    fun stopBlinking() {
        // Cancelling stops further runs, but an icon swap that is already posted still executes.
        // Calling this again does nothing, since the field is then null.
        blinkTimer?.cancel()
        blinkTimer = null
    }


}
