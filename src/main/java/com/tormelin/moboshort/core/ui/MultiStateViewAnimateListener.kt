/*
 * Listener for the outgoing view's exit animation. When that animation ends, it hides the view and
 * fades in the view for MultiStateView's current state from alpha 0 to 1 over 250 ms.
 */
package com.tormelin.moboshort.core.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.view.View

class MultiStateViewAnimateListener(private val outgoingView: View,
                                    private val multiStateView: MultiStateView) : AnimatorListenerAdapter() {
    @SuppressLint("Recycle")
    override fun onAnimationEnd(animation: Animator) {
        outgoingView.visibility = View.GONE
        // fade in the requested view
        val incomingView = multiStateView.getViewForState(multiStateView.getViewState())
            ?: throw IllegalArgumentException("Required value was null.")
        incomingView.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(incomingView, "alpha", 0f, 1f).setDuration(250).start()
    }

    override fun onAnimationStart(animation: Animator) {
        // Keeps the outgoing view visible while its exit animation runs.
        outgoingView.visibility = View.VISIBLE
    }

}
