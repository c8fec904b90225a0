/*
 * Shows a confirm dialog whose title, message, button colors, button labels and cancel-button
 * visibility all come from one Style value. onCreate inflates the layout and applies the Style to
 * each view it finds, skipping any view that is absent from the layout. Both buttons route to
 * onClick, which dismisses the dialog and calls onConfirm only for the confirm button.
 */
package com.tormelin.moboshort.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import com.tormelin.moboshort.R
import java.io.Serializable

class CommonAlertDialog(
    context: Context,
    private val style: Style = Style(""),
    private val onConfirm: (() -> Unit)? = null
) : Dialog(context, R.style.CDThemeDialog), View.OnClickListener {

    /**
     * Only content has no default. A null or blank title hides the title view, and null or blank
     * button texts keep the layout's own labels.
     */
    @Keep
    data class Style (
        val content: String,
        val title: String? = null,
        val confirmColor: Int = Color.parseColor("#ef3555"),
        val cancelColor: Int = Color.parseColor("#bbbbbb"),
        val showCancelBtn: Boolean = true,
        val confirmText: String? = null,
        val cancelText: String? = null
    ) : Serializable

    fun getLayoutRes() = R.layout.common_alert_dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(context).inflate(getLayoutRes(), null)
        setContentView(contentView)

        findViewById<TextView?>(R.id.titleView)?.let {
            // The title view is hidden when the title is null or blank, and it gets an empty
            // string rather than null.
            it.visibility = if(style.title.isNullOrBlank())  View.GONE else View.VISIBLE
            it.text = style.title ?: ""
        }

        findViewById<TextView?>(R.id.contentView)?.let {
            it.text = style.content
        }

        findViewById<View?>(R.id.gapView)?.let {
            // The gap view is shown or hidden together with the cancel button.
            it.visibility = if(style.showCancelBtn) View.VISIBLE else View.GONE
        }

        findViewById<RoundTextView?>(R.id.cancelBtn)?.let {
            it.visibility = if(style.showCancelBtn) View.VISIBLE else View.GONE
            if(!style.cancelText.isNullOrBlank())  it.text = style.cancelText
            // The color and click listener are set only when the cancel button is visible.
            if(style.showCancelBtn) {
                it.setBackgroundColor(style.cancelColor)
                it.setOnClickListener(this)
            }
        }

        findViewById<RoundTextView?>(R.id.confirmBtn)?.let {
            it.setBackgroundColor(style.confirmColor)
            it.setOnClickListener(this)
            if(!style.confirmText.isNullOrBlank()) it.text = style.confirmText
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.cancelBtn -> {
                dismiss()
            }
            R.id.confirmBtn -> {
                // The callback runs before dismiss, while the dialog is still showing.
                onConfirm?.invoke()
                dismiss()
            }
        }
    }
}
