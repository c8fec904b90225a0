package com.tormelin.moboshort.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports the items of a list as they come into view: whenever the list is at rest (after a
 * scroll, or after its items changed), the positions of the items that show at least
 * [minVisiblePercent] percent of themselves and were not on screen at the last report go to the
 * listener. An item that leaves the screen and comes back is reported again, and so is every
 * visible item when the page is resumed.
 */
class RecyclerViewExposureHelper(
    private val recyclerView: RecyclerView,
    private val minVisiblePercent: Int,
    private val listener: OnExposureListener,
    lifecycleOwner: LifecycleOwner
) {

    interface OnExposureListener {
        fun onExposure(exposurePositionList: ArrayList<Int>)
    }

    private var exposed: Set<Int> = emptySet()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) checkExposure()
        }

        // Also called with 0, 0 after a layout that changed which items show.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) checkExposure()
        }
    }

    init {
        recyclerView.addOnScrollListener(scrollListener)
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> checkExposure()
                Lifecycle.Event.ON_PAUSE -> exposed = emptySet()
                Lifecycle.Event.ON_DESTROY -> recyclerView.removeOnScrollListener(scrollListener)
                else -> {}
            }
        })
    }

    private fun checkExposure() {
        val visible = RecycleViewHelper.visiblePositions(recyclerView, minVisiblePercent)
        val newlyVisible = visible.filterNot { it in exposed }
        exposed = visible.toSet()
        if (newlyVisible.isNotEmpty()) listener.onExposure(ArrayList(newlyVisible))
    }
}
