package com.tormelin.moboshort.ui.foryou

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent

class ForYouListAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
    private var items = ArrayList<SeriesStoreChannelItemContent>()
    // Each setItems starts a new generation of item ids, so the pages of the old list are dropped
    // instead of being kept for the same positions. The first list is generation 0, whose ids are
    // its positions.
    private var generation = -1L

    fun setItems(items: ArrayList<SeriesStoreChannelItemContent>) {
        // This keeps the caller's list itself, and later addItems calls add to that same list.
        this.items = items
        generation++
        notifyDataSetChanged() // 全部刷新
    }

    fun addItems(items: ArrayList<SeriesStoreChannelItemContent>) {
        this.items.addAll(items)
        notifyDataSetChanged() // 全部刷新
    }

    override fun createFragment(position: Int): Fragment {
        val item = items.getOrNull(position)
        if (item != null) {
            return ForYouPlayFragment.newInstance(item)
        } else {
            // A position past the list gets an empty Fragment instead of throwing.
            return Fragment()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = (generation shl 32) + position

    override fun containsItem(itemId: Long): Boolean =
        itemId shr 32 == generation && (itemId and 0xFFFFFFFFL) < items.size
}
