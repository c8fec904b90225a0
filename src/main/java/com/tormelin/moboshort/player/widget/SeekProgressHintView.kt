/*
 * Displays a seek hint: a row reading elapsed time / total time in mm:ss, above a full-width
 * slider that shows the same position. All child views are built in init, which assigns the
 * lateinit fields through also, so setProgress can be called any time after construction.
 * setProgress rewrites both labels and moves the slider to progress divided by duration.
 */
package com.tormelin.moboshort.player.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.dpToPxInt
import com.litao.slider.NiftySlider
import java.util.Locale

class SeekProgressHintView(context: Context) : LinearLayout(context, null) {
    private lateinit var progressText: TextView
    private lateinit var durationText: TextView
    private lateinit var progressSlider: NiftySlider

    init {
        gravity = Gravity.CENTER
        orientation = VERTICAL

        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER

            addView(TextView(context).apply {
                textSize = 21f
                setTextColor(Color.WHITE)
            }.also { progressText = it }, LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            addView(TextView(context).apply {
                text = " / "
                textSize = 14f
                setTextColor(Color.parseColor("#b3ffffff"))
            }, LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            addView(TextView(context).apply {
                textSize = 21f
                setTextColor(Color.parseColor("#b3ffffff"))
            }.also { durationText = it }, LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        addView(NiftySlider(context).apply {
            setPadding(0, 0, 0, 0)
            thumbElevation = 0f
            trackInactiveTintList = ColorStateList.valueOf(Color.parseColor("#4dffffff"))
            trackTintList = ColorStateList.valueOf(Color.WHITE)
            trackInnerHPadding = 4.dpToPxInt()
            trackInnerVPadding = 10.dpToPxInt()
            trackHeight = 9.dpToPxInt()
            // The slider sits at 0 until the first setProgress call.
            setValue(0f)
            setThumbCustomDrawable(R.drawable.thumb_seek_progress_hint_view)
        }.also { progressSlider = it }, LayoutHelper.createLinearSizeParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = 14.dpToPxInt()
            marginEnd = 14.dpToPxInt()
        })
    }

    /**
     * animated is passed straight to the slider, so callers can move it without animation.
     */
    fun setProgress(progressMs: Int, durationMs: Int, animated: Boolean = true) {
        // Minutes are not wrapped into hours: 125000 ms is 125 s and shows as 02:05, while 3725000
        // ms shows as 62:05. Locale.US keeps the digits ASCII.
        progressText.text =
            String.format(Locale.US, "%02d:%02d", progressMs / 1000 / 60, progressMs / 1000 % 60)
        durationText.text =
            String.format(Locale.US, "%02d:%02d", durationMs / 1000 / 60, durationMs / 1000 % 60)
        // For 30000 of 120000 ms this gives 0.25. Double division never throws: a zero duration
        // yields NaN when progress is also zero and Infinity otherwise.
        val progressPercent = progressMs.toDouble() / durationMs.toDouble()
        // Any exception setValue throws for such a value is caught and dropped; the two labels
        // above have already been updated.
        runCatching { progressSlider.setValue(progressPercent.toFloat(), animated) }
    }
}
