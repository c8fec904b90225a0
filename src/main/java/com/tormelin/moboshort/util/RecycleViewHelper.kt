/*
 * Gathers the adapter positions of a list's attached child views whose visible area reaches a
 * minimum percentage; the public getter uses a threshold of 1.
 */
package com.tormelin.moboshort.util

import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.core.util.getVisibleAreaPercent

object RecycleViewHelper {

    /** Adapter positions, in order, of the list's items that are at least partly on screen. */
    fun getVisibleItemPositions(recyclerView: RecyclerView): List<Int> {
        return visiblePositions(recyclerView, 1)
    }

    internal fun visiblePositions(recyclerView: RecyclerView, minPercent: Int): List<Int> {
        val positions = ArrayList<Int>()
        // Only views that are laid out right now are checked; children that have no adapter
        // position are skipped.
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION && child.getVisibleAreaPercent() >= minPercent) {
                positions.add(position)
            }
        }
        // Child order need not follow adapter order, so the result is sorted ascending.
        positions.sort()
        return positions
    }
}
