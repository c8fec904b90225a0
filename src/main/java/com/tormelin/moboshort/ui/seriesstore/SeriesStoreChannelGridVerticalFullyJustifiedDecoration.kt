/*
 * Shifts each item of a fixed-width vertical grid toward the end side so the columns spread evenly
 * across the screen. The column is taken from the adapter position modulo gridSize.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.core.util.DisplayUtil

/**
 * 系列商店频道列表项，Grid-Vertical模式 均匀填充布局方向装饰
 *
 * @param gridSize 网格列数
 * @param itemWidth 项宽度
 * @param recyclerViewPaddingWidth 布局内间距
 */
class SeriesStoreChannelGridVerticalFullyJustifiedDecoration(
    private val gridSize: Int,
    private val itemWidth: Int,
    private val recyclerViewPaddingWidth: Int
): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // One column needs no spreading, and returning here also keeps gridSize - 1 from being
        // zero in the division below.
        if (gridSize < 2) {
            return
        }
        val currentFirstRowPosition = parent.getChildAdapterPosition(view)

        // 总的可用宽度 - 项宽度
        val freePoolUp = (DisplayUtil.screenWidth(view.context) - recyclerViewPaddingWidth.times(2))
            .minus(itemWidth.times(gridSize))

        // 实际的空隙
        val freePoolRatioUp = (freePoolUp.div(gridSize.minus(1)))

        // Example: screen 1080, padding 30, item 300, gridSize 3 gives free space 120, gap 60 and
        // share 40. Columns 0, 1 and 2 then shift 0, 20 and 40, so the items span 30–330, 390–690
        // and 750–1050.
        val offSet =
            (currentFirstRowPosition % gridSize) * (freePoolRatioUp - freePoolUp.div(gridSize))

        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.right = offSet
        } else {
            outRect.left = offSet
        }
    }
}
