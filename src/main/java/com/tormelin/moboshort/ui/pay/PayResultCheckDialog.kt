package com.tormelin.moboshort.ui.pay

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tormelin.moboshort.R

/**
 * Asked on coming back from a payment made outside the app (a web page or the browser): whether
 * it was paid. "I have paid" closes it and runs [onRecheck], which asks the server again; "Not
 * yet" only closes it.
 */
class PayResultCheckDialog(context: Context, private val onRecheck: () -> Unit) :
    Dialog(context, R.style.CDThemeDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_alert_dialog)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.titleView).setText(R.string.pay_result_check_title)
        findViewById<TextView>(R.id.contentView).setText(R.string.pay_result_check_content)
        findViewById<TextView>(R.id.cancelBtn).apply {
            setText(R.string.pay_result_check_not_yet)
            setOnClickListener { dismiss() }
        }
        findViewById<TextView>(R.id.confirmBtn).apply {
            setText(R.string.pay_result_check_paid)
            setOnClickListener {
                dismiss()
                onRecheck()
            }
        }
        findViewById<View>(R.id.gapView).visibility = View.VISIBLE
    }
}
