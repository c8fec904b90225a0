package com.tormelin.moboshort.ui.play

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tormelin.moboshort.model.EpisItemEntity

/**
 * The player's vertical pages: one PlayFragment per episode of the series, in list order. Pages are
 * keyed by episode id, so setting the same list again keeps the pages that exist.
 */
class PlayViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var seriesId = 0L
    private val items = ArrayList<EpisItemEntity>()

    fun setData(seriesId: Long, items: List<EpisItemEntity>) {
        this.seriesId = seriesId
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun createFragment(position: Int): Fragment =
        PlayFragment.newInstance(position, seriesId, items[position])

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].episId

    override fun containsItem(itemId: Long): Boolean = items.any { it.episId == itemId }
}
