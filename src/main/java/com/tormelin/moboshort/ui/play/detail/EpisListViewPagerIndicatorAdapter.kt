/*
 * Supplies the MagicIndicator navigator with one tab per block of 30 episodes, each titled by its
 * episode range, plus a rounded underline. The navigator calls getCount, getTitleView for each
 * index and getIndicator. Each title's click goes through dispatchTabClick to the listener set by
 * the host.
 */
package com.tormelin.moboshort.ui.play.detail

import android.content.Context
import android.graphics.Color
import android.view.View
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import kotlin.math.ceil
import kotlin.math.min

class EpisListViewPagerIndicatorAdapter(private val totalCount: Int) :
    CommonNavigatorAdapter() {

    /**
     * Computed once, on first use, from totalCount: 65 gives 3 pages titled "1 - 30", "31 - 60"
     * and "61 - 65", and 0 gives no pages.
     */
    private val pageRanges: List<String> by lazy {
        val pageCount = ceil(totalCount / 30.0).toInt()
        val ranges = mutableListOf<String>()
        for (i in 0 until pageCount) {
            val start = i * 30 + 1
            val end = min(totalCount, (i + 1) * 30)
            ranges.add("$start - $end")
        }
        ranges
    }

    /**
     * Optional; tab clicks are dropped while it is null.
     */
    var tabClickListener: OnTabItemClickListener? = null

    fun setTabItemClickListener(onTabItemClickListener: OnTabItemClickListener) {
        tabClickListener = onTabItemClickListener
    }

    override fun getTitleView(
        context: Context, index: Int
    ): IPagerTitleView {

        val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(
            context
        )

        val owner = colorTransitionPagerTitleView
        val dip2px = UIUtil.dip2px(
            context, 14.0
        )

        owner.setPadding(
            dip2px, 0, dip2px, 0
        )
        // The navigator asks only for indexes below getCount, so this index lies within
        // pageRanges.
        val title = pageRanges[index]

        owner.text = title
        owner.setNormalColor(
            Color.parseColor(
                "#777777"
            )
        )
        owner.setSelectedColor(
            Color.parseColor(
                "#e0e0e0"
            )
        )
        owner.textSize = 14f
        // Each tab captures its own index for the click callback.
        owner.setOnClickListener {

            dispatchTabClick(
                index, it
            )

        }
        return owner
    }

    override fun getIndicator(
        context: Context
    ): IPagerIndicator {
        // Draws a red rounded line, 13dp wide and 2dp tall, offset 10dp from the bottom.
        val linePagerIndicator = LinePagerIndicator(
            context
        )
        val owner = linePagerIndicator
        owner.mode = 2
        val dip2px = UIUtil.dip2px(
            context, 2.0
        )

        owner.lineHeight = dip2px.toFloat()
        owner.lineWidth = UIUtil.dip2px(
            context, 13.0
        ).toFloat()

        val dip2px1 = UIUtil.dip2px(
            context, 3.0
        )

        owner.roundRadius = dip2px1.toFloat()
        owner.yOffset = UIUtil.dip2px(
            context, 10.0
        ).toFloat()
        owner.setColors(
            Color.parseColor(
                "#ef3555"
            )
        )
        return owner
    }

    private fun dispatchTabClick(
        index: Int,
        view: View
    ) {

        tabClickListener?.onTabItemClick(
            view, index
        )

    }

    /**
     * Uses the cached ranges, so the tab count matches the titles.
     */
    override fun getCount(): Int {
        return pageRanges.size
    }

    /**
     * Implemented by the hosting fragment to react to a tab tap with that tab's index.
     */
    interface OnTabItemClickListener {
        fun onTabItemClick(v: View, index: Int)
    }
}
