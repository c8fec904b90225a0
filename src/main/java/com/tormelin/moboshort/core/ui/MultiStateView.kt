package com.tormelin.moboshort.core.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Shows one of its views at a time by state: the content (the child given in the layout) or a
 * view registered for the loading, empty or error state. With [animateViewChanges] on, the
 * outgoing view fades out before the incoming one fades in.
 */
open class MultiStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    enum class ViewState { CONTENT, LOADING, EMPTY, ERROR }

    private var contentView: View? = null
    private val stateViews = HashMap<ViewState, View>()
    private var viewState = ViewState.CONTENT

    var animateViewChanges = false

    fun getViewState(): ViewState = viewState

    fun setViewState(state: ViewState) {
        if (state == viewState) return
        val previousView = getViewForState(viewState)
        viewState = state
        if (animateViewChanges && previousView != null) {
            ObjectAnimator.ofFloat(previousView, "alpha", 1f, 0f).apply {
                duration = 250
                addListener(MultiStateViewAnimateListener(previousView, this@MultiStateView))
                start()
            }
        } else {
            showViewForState()
        }
    }

    fun getViewForState(state: ViewState): View? {
        return if (state == ViewState.CONTENT) contentView else stateViews[state]
    }

    /**
     * Registers view as the view of state, replacing an earlier one, and keeps it hidden until
     * that state is shown.
     */
    fun showStateView(view: View, state: ViewState) {
        stateViews.put(state, view)?.let { removeView(it) }
        if (view.parent != null) (view.parent as ViewGroup).removeView(view)
        super.addView(view, -1, generateDefaultLayoutParams())
        showViewForState()
    }

    /** A child added from the layout (or by addView) is the content. */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        if (contentView == null && child !in stateViews.values) contentView = child
        super.addView(child, index, params)
        showViewForState()
    }

    private fun showViewForState() {
        val current = getViewForState(viewState)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.visibility = if (child === current) View.VISIBLE else View.GONE
        }
    }
}
