/*
 * Gives the MagicIndicator navigator the dialog's two tab titles and their views. Each title is a
 * scaling text view that turns bold and lighter when selected. A tap reports the tab's index to
 * the listener set through setOnTabItemClickListener, which the dialog uses to switch its pager.
 */
package com.tormelin.moboshort.ui.play.detail

import android.content.Context
import android.graphics.Color
import android.view.View
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.widget.magicindicator.ScaleTransitionPagerTitleView
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class SeriesDetailViewPagerIndicatorAdapter(val context: Context) : CommonNavigatorAdapter() {

    interface OnTabItemClickListener {
        fun onTabItemClick(v: View, index: Int)
    }

    /**
     * Order matches the pager pages: selections first, introduction second. The list is lazy, so
     * the strings are resolved on first use.
     */
    private val titles by lazy {
        listOf(
            context.getString(R.string.selections), context.getString(
                R.string.selection_introduction
            )
        )
    }

    /**
     * Null until a listener is set; taps before that do nothing.
     */
    private var tabItemClickListener: OnTabItemClickListener? = null

    fun setOnTabItemClickListener(onTabItemClickListener: OnTabItemClickListener) {
        this.tabItemClickListener = onTabItemClickListener
    }

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        return ScaleTransitionPagerTitleView(context).apply {
            // Converts 13dp to pixels for this context and pads each title by that amount on both
            // sides.
            val horizontalPadding = UIUtil.dip2px(context, 13.0)
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            needBoldWhenSelected = true
            text = titles[index]
            normalColor = Color.parseColor("#999999")
            selectedColor = Color.parseColor("#e0e0e0")
            textSize = 16F
            setOnClickListener {
                tabItemClickListener?.onTabItemClick(it, index)
            }
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator {
        return EmptyPagerIndicator()
    }

    /**
     * The tab count comes from the titles list, so it is always two, the same as the pager's item
     * count.
     */
    override fun getCount(): Int {
        return titles.size
    }

}
