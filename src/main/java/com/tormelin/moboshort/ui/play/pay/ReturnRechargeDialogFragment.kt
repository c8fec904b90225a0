package com.tormelin.moboshort.ui.play.pay

import android.os.Bundle
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R

/**
 * Base of the recharge offers shown over the main screen and on leaving the player: a floating
 * card over the dimmed screen. Closing the offer also finishes the host activity when it was shown
 * on the way out (needFinishActivity).
 */
abstract class ReturnRechargeDialogFragment : BaseDialogFragment() {

    var needFinishActivity: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.CDThemeDialog)
    }

    /**
     * The close button: dismisses the offer, and leaves the screen it was shown on the way out of.
     */
    fun closeDialog() {
        dismiss()
        if (needFinishActivity) {
            activity?.finish()
        }
    }

    override fun dismiss() {
        // A dialog whose state was already saved can't be dismissed normally.
        if (isStateSaved) {
            dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }
}
