/*
 * Supplies the shelf pager's two pages: position 0 is the playlist and position 1 is the watch
 * history.
 */
package com.tormelin.moboshort.ui.seriesshelf

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tormelin.moboshort.core.base.EmptyFragment

internal class SeriesShelfPagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int {
        return 2
    }

    /**
     * Any other position falls back to an empty fragment; this can happen only if getItemCount is
     * raised above 2.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> SeriesShelfPlaylistFragment()

            1 -> SeriesShelfWatchHistoryFragment()

            else -> EmptyFragment()
        }
    }

}
