/*
 * Feeds a CommonNavigator tab strip from a list of channel heads: getCount sizes the strip,
 * getTitleView builds one scaling title per head, and getIndicator builds one gradient underline.
 * Title clicks go out through onTabItemClickListener with the tab index. updateData swaps the list
 * contents and calls notifyDataSetChanged so the navigator asks for fresh title views and a fresh
 * indicator.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.view.View
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.SeriesStoreChannelItemHead
import com.tormelin.moboshort.ui.widget.magicindicator.ScaleTransitionPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class SeriesStoreChannelTypeD10IndicatorAdapter(
    private val tabItemList: ArrayList<SeriesStoreChannelItemHead>
) : CommonNavigatorAdapter() {

    /**
     * Read when a click happens, not when the view is built, so a listener set after the titles
     * exist still receives clicks.
     */
    var onTabItemClickListener: OnTabItemClickListener? = null
    private val normalColor = Color.parseColor("#777777")
    private val selectedColor = Color.parseColor("#222222")
    private val textSize = 16f
    /**
     * Converted to pixels once and used as the left and right padding of every title.
     */
    private val padding = 8.dpToPxInt()
    private var lineHeight = 6.dpToPx()
    private val roundRadius = 3.dpToPx()
    private val xOffset = 10.dpToPx()
    /**
     * Passed as a raw value with no dp conversion, unlike xOffset.
     */
    private val yOffset = 10f

    interface OnTabItemClickListener {
        fun onTabItemClick(v: View, index: Int)
    }

    /**
     * Clears and refills the same ArrayList given to the constructor, so whoever holds that list
     * sees the change too.
     */
    fun updateData(newData: List<SeriesStoreChannelItemHead>) {
        tabItemList.clear()
        tabItemList.addAll(newData)

        notifyDataSetChanged()
    }

    override fun getCount(): Int = tabItemList.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        // Throws if index is outside the list, so the navigator must ask only for indices below
        // getCount.
        val tabItem = tabItemList[index]
        // Adapter fields are qualified so the view's own properties of the same name don't shadow them.
        return ScaleTransitionPagerTitleView(context).apply {
            minScale = .94f
            needBoldWhenSelected = true
            text = tabItem.title
            setNormalColor(this@SeriesStoreChannelTypeD10IndicatorAdapter.normalColor)
            setSelectedColor(this@SeriesStoreChannelTypeD10IndicatorAdapter.selectedColor)
            setTextSize(this@SeriesStoreChannelTypeD10IndicatorAdapter.textSize)
            setPadding(padding, 0, padding, 0)
            setOnClickListener {
                // The index is captured when the view is built, so after updateData the titles
                // must be rebuilt for clicks to report positions in the new list.
                onTabItemClickListener?.onTabItemClick(it, index)
            }
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator {
        // Adapter fields are qualified so the indicator's own properties of the same name don't shadow them.
        return SeriesStoreChannelTypeD10LinePagerIndicator(context).apply {
            setLineHeight(this@SeriesStoreChannelTypeD10IndicatorAdapter.lineHeight)
            setRoundRadius(this@SeriesStoreChannelTypeD10IndicatorAdapter.roundRadius)
            setXOffset(this@SeriesStoreChannelTypeD10IndicatorAdapter.xOffset)
            setYOffset(this@SeriesStoreChannelTypeD10IndicatorAdapter.yOffset)
            // Both colors have the same RGB value and the second has alpha 00, so the gradient
            // fades that red to fully transparent.
            setGradientColors(Color.parseColor("#ef3555"), Color.parseColor("#00ef3555"))
        }
    }
}
