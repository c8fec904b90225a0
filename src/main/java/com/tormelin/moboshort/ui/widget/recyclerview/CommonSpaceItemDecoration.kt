/*
 * Gives every item the same fixed insets. start and end are mapped to left or right from the
 * list's layout direction, so they stay on the leading and trailing sides in right-to-left
 * layouts.
 */
package com.tormelin.moboshort.ui.widget.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CommonSpaceItemDecoration(
    val top: Int = 0,
    val bottom: Int = 0,
    val start: Int = 0,
    val end: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = bottom
        outRect.top = top
        // In RTL, start=8 and end=16 yield left 16 and right 8.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = end
            outRect.right = start
        } else {
            outRect.left = start
            outRect.right = end
        }
    }
}
