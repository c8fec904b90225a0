/*
 * Shows a looping Lottie loading animation, loaded from assets and centered in a FrameLayout.
 * Playback follows the view's state: it starts when the view is attached or made visible, and is
 * cancelled when the view is detached or hidden.
 */
package com.tormelin.moboshort.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.tormelin.moboshort.core.util.dpToPxInt

/**
 * 可以作为简单页面进行加载等待时候使用
 */
class SimpleLoadingView @kotlin.jvm.JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private var lottieView:LottieAnimationView? = null
    init {
        initLottieView(context)
    }

    private fun initLottieView(context: Context) {
        lottieView = LottieAnimationView(context).apply {
            // Image assets referenced by the animation JSON are resolved relative to this assets
            // folder.
            this.setImageAssetsFolder("cdCommonLoading/images/")
            this.setAnimation("cdCommonLoading/data.json")
            // 无限循环
            this.repeatCount = -1
        }.also {
            addView(
                it,
                LayoutParams(48.dpToPxInt(), 18.dpToPxInt(), Gravity.CENTER)
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // runCatching discards any exception thrown by playback, so a failed animation leaves the
        // view blank instead of propagating.
        kotlin.runCatching {
            lottieView?.playAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        kotlin.runCatching {
            lottieView?.cancelAnimation()
        }
    }


    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Changes to an ancestor's visibility also arrive here through changedView, so hiding a
        // parent stops the animation too.
        if(visibility == View.VISIBLE) {
            kotlin.runCatching {
                lottieView?.playAnimation()
            }
        } else {
            kotlin.runCatching {
                lottieView?.cancelAnimation()
            }
        }

    }
}
