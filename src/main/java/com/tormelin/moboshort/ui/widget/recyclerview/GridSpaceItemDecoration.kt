/*
 * Splits a column gap across the cells of each row so that every gap between columns totals
 * columnSpacing and the outer edges get none, and adds rowSpacing above every row after the first.
 * The column comes from adapter position modulo spanCount, so each item is treated as taking one
 * span.
 */
package com.tormelin.moboshort.ui.widget.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpaceItemDecoration : RecyclerView.ItemDecoration() {

    var columnSpacing: Int = 0

    var rowSpacing: Int = 0

    var spanCount: Int = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // No offsets are applied while spanCount is still 0.
        if (spanCount > 0) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount // 当前项的列索引


            // 计算 left 和 right
            outRect.left = column * columnSpacing / spanCount
            // With spanCount 3 and columnSpacing 12: column 0 gets left 0, right 8; column 1 gets
            // left 4, right 4; column 2 gets left 8, right 0, so each gap sums to 12.
            outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount

            // top 仅对非第一行的项生效
            if (position >= spanCount) {
                outRect.top = rowSpacing // 垂直间距
            }
        }
    }

}
