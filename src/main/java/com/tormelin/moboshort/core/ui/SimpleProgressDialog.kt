/*
 * Modal progress dialog with a Lottie animation and an optional status line. It can dismiss itself
 * after timeoutSeconds. show() starts the animation and, when a timeout is set, posts a
 * main-thread dismiss. dismiss() removes that callback and stops the animation, so a manual close
 * and the timeout never both run.
 */
package com.tormelin.moboshort.core.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.airbnb.lottie.LottieAnimationView
import com.tormelin.moboshort.R

class SimpleProgressDialog(context: Context) : AppCompatDialog(context, R.style.SimpleProgressDialog) {

    /**
     * Assigned in onCreate, which Dialog runs during the first show(). Touching this field earlier
     * throws, and the surrounding catch blocks swallow that.
     */
    private lateinit var animView: LottieAnimationView

    /**
     * Values of 0 or below turn off auto-dismiss. A value of 5 posts the dismiss 5000 ms after
     * show().
     */
    var timeoutSeconds: Long = -1 // timeout in seconds

    private lateinit var statusView: TextView

    private var handler: Handler? = null

    fun showMessage(text: String) {
        // show() comes first so onCreate has bound statusView before the text is set. Reversing
        // the order would lose the text silently.
        show()
        updateStatusText(text)
    }

    fun updateStatusText(text: String) {
        try {
            statusView.text = text
            if (text.isBlank()) {
                statusView.visibility = View.GONE
            } else {
                statusView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
        try {
            // Clears the pending timeout so it cannot fire after a manual or back-press dismiss;
            // cancel also routes through here.
            handler?.removeCallbacksAndMessages(null)
            handler = null
            animView.cancelAnimation()
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null)
        setContentView(contentView)
        animView = contentView.findViewById(R.id.animView)
        statusView = contentView.findViewById(R.id.statusView)
        statusView.visibility = View.GONE
        setCancelable(true)
    }

    override fun show() {
        super.show()
        try {
            animView.playAnimation()
            if (timeoutSeconds > 0) {
                // Removing the earlier callback means each show() restarts the countdown instead
                // of stacking timers.
                handler?.removeCallbacksAndMessages(null)
                handler = Handler(Looper.getMainLooper())
                handler?.postDelayed({
                    try {
                        // The check skips a dialog that was already closed before the timer fired.
                        if (isShowing) {
                            dismiss()
                        }
                    } catch (e: Exception) {
                    }
                }, timeoutSeconds * 1000)
            }
        } catch (e: Exception) {
        }
    }
}
