/*
 * Extends MultiStateView with an error page that is built on first use. The first showError
 * creates a CommonErrorView with the current night setting and registers it for the ERROR state,
 * and later calls reuse that view. configureRetry must run before the first showError for its
 * theme to apply. The retry flag and listener, by contrast, are read on each call and on each
 * click.
 */
package com.tormelin.moboshort.ui.common

import android.content.Context
import android.util.AttributeSet
import com.tormelin.moboshort.core.ui.MultiStateView

class CommonStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : MultiStateView(context, attrs, defStyle) {

    fun interface OnRetryListener {
        fun onRetry()
    }

    var errorView: CommonErrorView? = null
    var retryListener: OnRetryListener? = null
    var isNightTheme: Boolean = false
    var needRetry: Boolean = true
    var message: String = ""

    /** 展示错误页 */
    fun showError(message: String? = null) {
        if (errorView == null) {
            val view = CommonErrorView(context, isNightTheme = isNightTheme)
            view.setRetryListener {
                // needRetry and retryListener are read when the button is clicked, so later
                // configureRetry calls still take effect.
                view.setRetryVisible(needRetry)
                if (needRetry) retryListener?.onRetry()
            }
            errorView = view
            showStateView(view, ViewState.ERROR)
        }
        // A null message keeps the previous text, so a repeat call only switches the state.
        message?.let { errorView?.setContent(it) }
        errorView?.setRetryVisible(needRetry)
        setViewState(ViewState.ERROR)
    }

    fun showContent() {
        setViewState(ViewState.CONTENT)
    }

    fun configureRetry(isNightTheme: Boolean, needRetry: Boolean, retryListener: OnRetryListener) {
        this.isNightTheme = isNightTheme
        this.needRetry = needRetry
        this.retryListener = retryListener
    }
}
