package com.tormelin.moboshort.ui.widget.recyclerview

import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [space] pixels between the items of a linear list laid out in [orientation]
 * (RecyclerView.HORIZONTAL or VERTICAL).
 */
fun RecyclerView.addSpaceItemDecoration(space: Int, orientation: Int) {
    addItemDecoration(LinearSpaceItemDecoration(space, orientation))
}
