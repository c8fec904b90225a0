/*
 * Spaces out the columns of a resolution grid by giving each item an offset on its start side,
 * plus a 14dp top gap for every row after the first. Grids with fewer than two columns get no
 * offsets.
 */
package com.tormelin.moboshort.player

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.dpToPxInt

class ResolutionGridSpaceDecoration(
    private val gridSize: Int,
    private val itemWidth: Int,
    private val gridPaddingWidth: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        if (gridSize < 2) {
            return
        }
        val itemPosition = parent.getChildAdapterPosition(view)
        val column = itemPosition % gridSize
        val remain = DisplayUtil.screenWidth(view.context) - gridPaddingWidth * 2 - itemWidth * gridSize
        // All of this is integer division. For example, a screen width of 1080, gridPaddingWidth
        // 40, itemWidth 200 and gridSize 4 give remain 200 and itemSpace 66 - 50 = 16, so column 2
        // is offset 32px.
        val itemSpace = (remain / (gridSize - 1)) - (remain / gridSize)
        val start = column * itemSpace
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.right = start
        } else {
            outRect.left = start
        }
        if (itemPosition >= gridSize) {
            outRect.top = 14.dpToPxInt()
        }

    }
}
