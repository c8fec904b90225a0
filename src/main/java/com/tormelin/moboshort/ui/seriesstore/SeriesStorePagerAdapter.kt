/*
 * Supplies one page fragment per tab item for a ViewPager2, choosing the fragment class by the
 * item's channel type. Each created fragment gets the shared scheme id and whatever toolbar
 * listener the adapter holds at that moment; positions past the list, or any other channel type,
 * yield an EmptyFragment.
 */
package com.tormelin.moboshort.ui.seriesstore

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tormelin.moboshort.core.base.EmptyFragment
import com.tormelin.moboshort.model.LocalSeriesStoreTabItem

class SeriesStorePagerAdapter(
    private val tabItems: ArrayList<LocalSeriesStoreTabItem>,
    private val schemeId: Long,
    private var specialToolbarListener: SeriesStoreFragment.OnSpecialToolbarListener?,
    fm: Fragment
) : FragmentStateAdapter(fm) {

    /**
     * Fragments already created keep the listener they were given; clearing it here only stops
     * later createFragment calls from passing it on.
     */
    fun clearSpecialToolbarListener() {
        specialToolbarListener = null
    }

    fun getTabItem(position: Int): LocalSeriesStoreTabItem? {
        return tabItems.getOrNull(position)
    }

    override fun createFragment(position: Int): Fragment {
        val item = tabItems.getOrNull(position) ?: return EmptyFragment()

        val channelId = item.channelId
        // channel type 2 is a regular channel, 3 is a rank channel
        return when (item.channelType) {
            2 -> {
                SeriesStoreChannelFragment.newInstance(channelId, schemeId, item.title).apply {
                    setSpecialToolbarListener(specialToolbarListener)
                }
            }
            3 -> {
                SeriesStoreRankFragment.newInstance(channelId, schemeId, item.title).apply {
                    setSpecialToolbarListener(specialToolbarListener)
                }
            }
            else -> {
                EmptyFragment()
            }
        }
    }

    override fun getItemCount(): Int {
        return tabItems.size
    }

}
