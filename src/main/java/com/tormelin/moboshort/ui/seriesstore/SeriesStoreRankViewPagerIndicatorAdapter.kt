/*
 * The CommonNavigatorAdapter asks getCount for the number of tabs, getTitleView for each title and
 * getIndicator for the line. The tab list is the same ArrayList passed to the constructor, and
 * this adapter never calls notifyDataSetChanged itself. A tap only goes to the listener set
 * through setOnTabItemClickListener; the adapter doesn't select a page.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.view.View
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.SeriesStoreRankTabEntity
import com.tormelin.moboshort.ui.widget.magicindicator.ScaleTransitionPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * The rank page's tabs: one title per rank list over a line under the selected one.
 */
class SeriesStoreRankViewPagerIndicatorAdapter(
    private val tabList: ArrayList<SeriesStoreRankTabEntity>
) : CommonNavigatorAdapter() {

    interface OnTabItemClickListener {
        fun onTabItemClick(v: View?, index: Int)
    }

    /**
     * This stays null until it is set, and a tap before then does nothing.
     */
    private var onTabItemClickListener: OnTabItemClickListener? = null

    fun setOnTabItemClickListener(listener: OnTabItemClickListener?) {
        onTabItemClickListener = listener
    }

    override fun getCount(): Int = tabList.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        val padding = 12.dpToPxInt()
        return ScaleTransitionPagerTitleView(context).apply {
            minScale = 0.9f
            needBoldWhenSelected = true
            text = tabList[index].title
            textSize = 15f
            normalColor = Color.parseColor("#777777")
            selectedColor = Color.parseColor("#222222")
            setPadding(padding, 0, padding, 0)
            // The index is captured when each title is built, so the listener gets that tab's
            // position in tabList.
            setOnClickListener {
                onTabItemClickListener?.onTabItemClick(it, index)
            }
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator {
        return LinePagerIndicator(context).apply {
            // MODE_WRAP_CONTENT makes the line as wide as the selected title's content, unlike the
            // store's channel tabs, which use a fixed 14dp line.
            mode = LinePagerIndicator.MODE_WRAP_CONTENT
            lineHeight = 3.dpToPx()
            roundRadius = 1.5f.dpToPx()
            yOffset = 2.dpToPx()
            setColors(Color.parseColor("#ef3555"))
        }
    }
}
