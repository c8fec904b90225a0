package com.tormelin.moboshort.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone

/**
 * Compound LinearLayout that inflates loading_view into itself and holds a Lottie animation and a
 * status label. The animation starts on construction, and startLoading and stopLoading replay and
 * cancel it. Hosts that hide this view should call stopLoading.
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private val statusView: TextView
    private val animView: LottieAnimationView

    init {
        LayoutInflater.from(context).inflate(R.layout.loading_view, this)
        statusView = findViewById(R.id.statusView)
        animView = findViewById(R.id.animView)
        startLoading()
    }

    fun startLoading() {
        animView.playAnimation()
    }

    fun stopLoading() {
        animView.cancelAnimation()
    }

    fun setStatusText(content: String?) {
        // A null or blank text hides the label with GONE, so it takes no space in the layout.
        if (content.isNullOrBlank()) {
            statusView.setGone()
        } else {
            statusView.makeVisible()
            statusView.text = content
        }
    }
}
