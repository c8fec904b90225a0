/*
 * Supplies the dialog pager's two pages by position: 0 builds the episode list, passing it that
 * position, and 1 builds the series introduction, matching the order of the tab titles.
 */
package com.tormelin.moboshort.ui.play.detail

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class SeriesDetailDialogViewPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            0 -> EpisListFragment.newInstance(position)
            1 -> SeriesDetailFragment.newInstance()

            else -> EpisListFragment.newInstance(position)
        }
    }

    override fun getItemCount(): Int {
        return 2
    }
}
