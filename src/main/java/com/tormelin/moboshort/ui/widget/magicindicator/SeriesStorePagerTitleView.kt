/*
 * Wraps another pager title in a FrameLayout so that a red-dot image can sit on its top-right
 * corner. All four transition callbacks are forwarded to the wrapped title. When the wrapped title
 * is measurable, the content-bound getters delegate to it, so indicators follow the inner content
 * rather than the whole frame. Assigning innerPagerTitleView rebuilds the children: the inner view
 * is added first and fills the frame, then the dot is added after it, so the dot draws on top.
 * needRedDot may be set before or after the inner view, because both setters apply the current
 * flag to the dot.
 */
package com.tormelin.moboshort.ui.widget.magicindicator

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class SeriesStorePagerTitleView(context: Context) : FrameLayout(context), IMeasurablePagerTitleView {

    /**
     * This padding goes on the dot image's top and right sides, which moves the drawable down and
     * inward from the frame corner.
     */
    private val redDotPadding: Int = 6.dpToPxInt()

    private val redDotView: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_series_store_tab_red_dot)
        setPadding(0, redDotPadding, redDotPadding, 0)
    }

    var innerPagerTitleView: IPagerTitleView? = null
        set(value) {
            // The identity check makes reassigning the same instance a no-op, so its views are not
            // removed and re-added.
            if (field !== value) {
                field = value
                // Removes both the previous inner view and the dot; both are added back below in
                // drawing order.
                removeAllViews()
                (field as? View)?.apply {
                    // Only an inner title that is a View gets attached; any other IPagerTitleView
                    // is stored and still receives callbacks, but only the dot is shown.
                    val layoutParams =
                        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    addView(this, layoutParams)
                }
                redDotView?.apply {
                    val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Gravity.RIGHT is absolute rather than END, so the dot stays on the right
                    // even in right-to-left layouts.
                    layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
                    addView(this, layoutParams)
                    // Re-applies the current needRedDot value to the freshly re-added dot.
                    if (needRedDot) {
                        redDotView.makeVisible()
                    } else {
                        redDotView.setInvisible()
                    }
                }
            }
        }

    var needRedDot: Boolean = false
        set(value) {
            field = value
            if (field) {
                redDotView.makeVisible()
            } else {
                redDotView.setInvisible()
            }
        }

    override fun getContentLeft(): Int {
        val content = innerPagerTitleView
        return if (content is IMeasurablePagerTitleView) {
            // The inner view fills the frame from its origin, so adding this frame's left converts
            // its local bound into the parent's coordinates: frame left 200 plus inner contentLeft
            // 30 gives 230.
            left + (content as IMeasurablePagerTitleView).contentLeft
        } else {
            left
        }
    }

    override fun getContentTop(): Int {
        val content = innerPagerTitleView
        // Returned exactly as the inner view reports it, with no top offset added.
        return if (content is IMeasurablePagerTitleView) {
            (content as IMeasurablePagerTitleView).contentTop
        } else {
            top
        }
    }

    override fun getContentRight(): Int {
        val content = innerPagerTitleView
        return if (content is IMeasurablePagerTitleView) {
            left + (content as IMeasurablePagerTitleView).contentRight
        } else {
            // With no measurable inner title, this falls back to the frame's own edges.
            right
        }
    }

    override fun getContentBottom(): Int {
        val content = innerPagerTitleView
        return if (content is IMeasurablePagerTitleView) {
            (content as IMeasurablePagerTitleView).contentBottom
        } else {
            bottom
        }
    }

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        // This and the other three callbacks do nothing while innerPagerTitleView is null.
        innerPagerTitleView?.onLeave(index, totalCount, leavePercent, leftToRight)
    }

    override fun onSelected(index: Int, totalCount: Int) {
        innerPagerTitleView?.onSelected(index, totalCount)
    }

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        innerPagerTitleView?.onEnter(index, totalCount, enterPercent, leftToRight)
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        innerPagerTitleView?.onDeselected(index, totalCount)
    }
}
