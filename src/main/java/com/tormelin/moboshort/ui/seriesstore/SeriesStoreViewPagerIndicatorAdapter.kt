/*
 * The navigator builds the titles through getTitleView and the line through getIndicator, and both
 * read isSpecialStyle while building. That is why setSpecialStyle calls notifyDataSetChanged to
 * recolour them. Each title wraps a ScaleTransitionPagerTitleView inside a
 * SeriesStorePagerTitleView, which carries the red dot. A tap first reports to the listener, then
 * clears the dot on both the LocalSeriesStoreTabItem and the view.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.view.View
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.LocalSeriesStoreTabItem
import com.tormelin.moboshort.ui.widget.magicindicator.ScaleTransitionPagerTitleView
import com.tormelin.moboshort.ui.widget.magicindicator.SeriesStorePagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * The store's channel tabs: a scaling title per channel with its red dot, over a short line. The
 * special style (white) is for a page whose top shows a banner behind the tabs.
 */
class SeriesStoreViewPagerIndicatorAdapter(
    private val tabItems: ArrayList<LocalSeriesStoreTabItem>
) : CommonNavigatorAdapter() {

    interface OnTabItemClickListener {
        fun onTabItemClick(v: View, index: Int)
    }

    private var onTabItemClickListener: OnTabItemClickListener? = null
    /**
     * False gives grey titles and a red line; true gives white titles and a white line.
     */
    private var isSpecialStyle = false

    fun setOnTabItemClickListener(listener: OnTabItemClickListener?) {
        onTabItemClickListener = listener
    }

    /** Restyles the tabs only when the style changes. */
    fun setSpecialStyle(isSpecial: Boolean) {
        // Skipping an unchanged style means repeated calls don't rebuild every title and the
        // indicator.
        if (isSpecialStyle != isSpecial) {
            isSpecialStyle = isSpecial
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = tabItems.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        // The click listener below captures this same object from tabItems, so clearing its
        // needRedDot changes the list entry.
        val tabItem = tabItems[index]
        val padding = 10.dpToPxInt()
        val titleView = ScaleTransitionPagerTitleView(context).apply {
            minScale = 0.85f
            needBoldWhenSelected = true
            text = tabItem.title
            textSize = 18f
            // In the special style, unselected titles are a translucent white and the selected
            // title is opaque white.
            normalColor = if (isSpecialStyle) Color.parseColor("#ccffffff") else Color.parseColor("#666666")
            selectedColor = if (isSpecialStyle) Color.WHITE else Color.parseColor("#222222")
            setPadding(padding, 0, padding, 0)
        }
        return SeriesStorePagerTitleView(context).apply {
            innerPagerTitleView = titleView
            needRedDot = tabItem.needRedDot
            setOnClickListener {
                onTabItemClickListener?.onTabItemClick(it, index)
                // The dot goes with the first tap on its tab, once the listener has seen it.
                tabItem.needRedDot = false
                // The item's flag keeps the dot off when this title is built again, for example
                // after setSpecialStyle; the view's flag hides it right away.
                needRedDot = false
            }
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator {
        return LinePagerIndicator(context).apply {
            // MODE_EXACTLY with lineWidth draws a 14dp line under the selected tab, whatever the
            // width of its title.
            mode = LinePagerIndicator.MODE_EXACTLY
            lineWidth = 14.dpToPx()
            lineHeight = 3.dpToPx()
            roundRadius = 1.5f.dpToPx()
            yOffset = 4.dpToPx()
            setColors(if (isSpecialStyle) Color.WHITE else Color.parseColor("#ef3555"))
        }
    }
}
