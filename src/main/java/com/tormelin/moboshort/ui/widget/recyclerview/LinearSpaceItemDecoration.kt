/*
 * Adds space in front of every item except the first: on the leading edge for horizontal lists
 * (right in RTL, left otherwise), or on top for any other orientation value.
 */
package com.tormelin.moboshort.ui.widget.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LinearSpaceItemDecoration(val space: Int, private val orientation: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Adapter position 0 gets no offset, so space appears only between items.
        if (parent.getChildAdapterPosition(view) == 0) return
        when (orientation) {
            RecyclerView.HORIZONTAL -> {
                if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    outRect.right = space
                } else {
                    outRect.left = space
                }
            }

            else -> {
                outRect.top = space
            }

        }

    }
}
