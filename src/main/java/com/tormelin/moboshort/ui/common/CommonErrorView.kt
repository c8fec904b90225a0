/*
 * Inflates a fixed error layout into itself and styles it with a light or night button colour and
 * icon. It then exposes the message text, the retry button and its visibility for callers such as
 * CommonStateView to drive. The night choice is made once, at construction.
 */
package com.tormelin.moboshort.ui.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setThrottleClickListener

class CommonErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    isNightTheme: Boolean = false
) : FrameLayout(context, attrs, defStyleAttr) {

    var retryButton: TextView
    var contentText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.common_error_view, this)

        // 解析自定义属性
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.CommonErrorView, defStyleAttr, 0)
        // Index 0 is the first attribute of the CommonErrorView styleable. When the XML sets none,
        // the constructor's isNightTheme argument is used instead, which is how views created in
        // code pick a theme.
        val isNight = array.getBoolean(0, isNightTheme)
        // Recycled at once, since only this one boolean is read from the array.
        array.recycle()

        val buttonColor: Int
        val iconRes: Int

        if (isNight) {
            buttonColor = Color.parseColor("#1affffff")
            iconRes = R.drawable.ic_network_error_night
        } else {
            buttonColor = Color.parseColor("#ef3555")
            iconRes = R.drawable.ic_network_error_light
        }

        findViewById<ImageView>(R.id.iconView).setImageResource(iconRes)

        // Both views are looked up in init, so the setters below can use them as soon as the
        // constructor returns.
        retryButton = findViewById(R.id.retryBtn)
        retryButton.setBackgroundColor(buttonColor)
        contentText = findViewById(R.id.contentView)
    }

    fun setContent(msg: String) {
        contentText.text = msg
    }

    fun setRetryListener(onRetry: (() -> Unit)?) {
        // The null-safe invoke means a null callback leaves the button clickable but doing
        // nothing.
        retryButton.setThrottleClickListener({ onRetry?.invoke() })
    }

    /**
     * Only the retry button is toggled; the icon and message stay as they are.
     */
    fun setRetryVisible(visible: Boolean) {
        if (visible) {
            retryButton.makeVisible()
        } else {
            retryButton.setGone()
        }
    }
}
