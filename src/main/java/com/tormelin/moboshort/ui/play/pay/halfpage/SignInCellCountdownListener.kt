/*
 * Passes a finished sign-in cell countdown on to the adapter's listener, and does nothing if that
 * listener is null.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import com.tormelin.moboshort.ui.widget.SimpleCountdownView

class SignInCellCountdownListener(private val adapter: MixPayAdapter) : SimpleCountdownView.OnCountdownListener {
    override fun onCountdownFinished() {
        adapter.adapterListener?.onCountdownFinished()
    }
}
