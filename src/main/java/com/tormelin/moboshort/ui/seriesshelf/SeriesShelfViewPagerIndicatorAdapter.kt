/*
 * Supplies the shelf's tab strip: one scaling title for each entry of titleResIds, a rounded line
 * under the selected title, and a click hook that reports which tab was tapped. The tab count
 * comes from the same list, so tabs and titles stay in step.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.content.Context
import android.graphics.Color
import android.view.View
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.ui.widget.magicindicator.ScaleTransitionPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * The shelf's tabs, in SeriesShelfPagerAdapter's order: the followed series, then the watch
 * history.
 */
class SeriesShelfViewPagerIndicatorAdapter : CommonNavigatorAdapter() {

    /**
     * Receives the tapped title view and its index into titleResIds, 0 or 1.
     */
    interface OnTabItemClickListener {
        fun onTabItemClick(v: View, index: Int)
    }

    /**
     * The order here sets the tab order, and getCount and getPageCount both read its size.
     */
    private val titleResIds = listOf(R.string.series_shelf_tab_my_list, R.string.series_shelf_tab_history)

    private var onTabItemClickListener: OnTabItemClickListener? = null

    fun setOnTabItemClickListener(listener: OnTabItemClickListener?) {
        onTabItemClickListener = listener
    }

    fun getPageCount(): Int = titleResIds.size

    override fun getCount(): Int = getPageCount()

    /**
     * A tap forwards to whatever listener is set at that moment; with none set it does nothing.
     */
    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        val padding = 12.dpToPxInt()
        return ScaleTransitionPagerTitleView(context).apply {
            minScale = 0.9f
            needBoldWhenSelected = true
            text = context.getString(titleResIds[index])
            textSize = 17f
            normalColor = Color.parseColor("#999999")
            selectedColor = Color.parseColor("#222222")
            setPadding(padding, 0, padding, 0)
            setOnClickListener {
                onTabItemClickListener?.onTabItemClick(it, index)
            }
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator {
        return LinePagerIndicator(context).apply {
            mode = LinePagerIndicator.MODE_WRAP_CONTENT
            // A 1.5 dp radius on a 3 dp line makes both ends fully round.
            lineHeight = 3.dpToPx()
            roundRadius = 1.5f.dpToPx()
            setColors(Color.parseColor("#ef3555"))
        }
    }
}
