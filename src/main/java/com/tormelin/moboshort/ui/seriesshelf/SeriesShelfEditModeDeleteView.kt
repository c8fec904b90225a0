/*
 * Inflates a bottom bar layout and adds it straight to an activity's window as an overlay, outside
 * the fragment's own view tree. show adds it only when the activity is alive and the view is not
 * yet attached, and dismiss removes it under the same checks. Repeated calls therefore do nothing
 * extra, and exceptions from the window manager are swallowed.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxStrictInt
import com.tormelin.moboshort.core.util.isActivityAlive

@SuppressLint("ViewConstructor")
class SeriesShelfEditModeDeleteView(context: Context) : FrameLayout(context) {

    /**
     * A full-width strip 59 dp tall, anchored to the bottom of the window; the dp value is
     * converted to pixels once, when the view is constructed.
     */
    val windowLayoutParams = WindowManager.LayoutParams().apply {
        format = PixelFormat.RGBA_8888
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = 59.dpToPxStrictInt()
        // Not focusable and not touch-modal, so key focus stays with the activity and touches
        // outside the strip still reach the views beneath it.
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        gravity = Gravity.BOTTOM
    }

    fun show(activity: Activity?) {
        if (activity != null && activity.isActivityAlive()) {
            try {
                // The attached check keeps a second show from adding the same view to the window
                // twice.
                if (!this@SeriesShelfEditModeDeleteView.isAttachedToWindow) {
                    activity.windowManager.addView(
                        this@SeriesShelfEditModeDeleteView,
                        windowLayoutParams
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    fun dismiss(activity: Activity?) {
        if (activity != null && activity.isActivityAlive()) {
            try {
                if (this@SeriesShelfEditModeDeleteView.isAttachedToWindow) {
                    // Removes the view at once instead of on a later frame, so the
                    // isAttachedToWindow check in show sees the change straight away.
                    activity.windowManager.removeViewImmediate(this@SeriesShelfEditModeDeleteView)
                }
            } catch (e: Exception) {
            }
        }
    }

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.series_shelf_edit_mode_delete_view, this)
    }

}
