/*
 * Supplies one channel fragment per rank tab, built from that tab's listId and rankingType plus
 * the shared channel name and scheme id.
 */
package com.tormelin.moboshort.ui.seriesstore

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tormelin.moboshort.model.SeriesStoreRankTabEntity

class SeriesStoreRankPagerAdapter(
    private val tabList: ArrayList<SeriesStoreRankTabEntity>,
    private val channelName:String,
    fa: Fragment,
    private val schemeId: Long,
) : FragmentStateAdapter(fa) {

    /**
     * The list is held by reference, so the count follows whatever list the owner passed in.
     */
    override fun getItemCount(): Int = tabList.size

    override fun createFragment(position: Int): Fragment {
        val entity = tabList[position]
        return SeriesStoreRankChannelFragment
            .newInstance(entity.listId, entity.rankingType, channelName ,schemeId)
    }
}
