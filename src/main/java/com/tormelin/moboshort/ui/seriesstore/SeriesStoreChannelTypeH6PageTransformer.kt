/*
 * Places ViewPager2 pages so their covers line up one cover width apart, scaling each cover from
 * full size at the centre down to 86% one page away. Pages whose view tag holds no matching view
 * holder are left alone. Exceptions are printed and swallowed.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.view.View
import androidx.core.math.MathUtils
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import kotlin.math.abs
import kotlin.math.min

class SeriesStoreChannelTypeH6PageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        try {
            val viewHolder =
                page.getTag(R.id.view_tag_series_store_channel_type_h6_view_holder) as? SeriesStoreChannelTypeH6ListAdapter.SeriesStoreChannelTypeH6ViewHolder
                    ?: return

            val isRTL = ViewCompat.getLayoutDirection(page) == ViewCompat.LAYOUT_DIRECTION_RTL
            // Before the parent has been measured, the screen width is used instead.
            val pageWidth =
                if ((page.parent as View).width > 0) (page.parent as View).width else DisplayUtil.screenWidth(
                    page.context.applicationContext
                )
            val scaleFactor = 0.86f

            viewHolder.coverRootView.pivotY =
                viewHolder.coverRootView.height / 2f


            // Example: |position| 0.25 gives 0.965, and every page past the direct neighbours
            // stays at 0.86.
            val scaleY: Float = if (abs(position) > 1f) {
                scaleFactor
            } else {
                1 - (1 - scaleFactor) * abs(position)
            }
            viewHolder.coverRootView.scaleY =
                min(1.0f, scaleY)


            var offsetX: Float = 0f


            val coverViewWidth: Int = viewHolder.coverRootView.width


            // 计算偏移的幅度，rtl布局需要取相反数
            val offsetRate = if (isRTL) {
                MathUtils.clamp(0.5f + position, 0f, 1f)
            } else {
                MathUtils.clamp(0.5f - position, 0f, 1f)
            }

            // For left-to-right layout, the pivot lies on the edge facing the current page once
            // |position| reaches 0.5, so shrinking pulls side covers toward the middle.
            viewHolder.coverRootView.pivotX = coverViewWidth * offsetRate

            viewHolder.coverRootView.scaleX =
                min(1.0f, scaleY)

            offsetX =
                pageWidth * position
            // The pager's pageWidth * position shift is cancelled here, so a position step moves
            // the cover by its own width. For example, pageWidth 1000 and cover 400 put position 0
            // at -300 and position 1 at 100, then shifted by 5dp.
            offsetX += (pageWidth / 2) - ((position - 0.5f) * coverViewWidth + coverViewWidth)

            // 转场时的附加偏移计算
            val offsetSign = if (position == 0f) 1 else abs(position) / position
            if (abs(position) > 1f) {
                // Past one page, covers move inward by 14% of a cover width for each extra step,
                // which takes up the space their shrinking frees.
                offsetX += coverViewWidth * (1 - scaleFactor) * (abs(position) - 1f) * offsetSign.toFloat()
            }

            page.translationX = if (isRTL) {
                offsetX + 5.dpToPxInt()
            } else {
                -offsetX - 5.dpToPxInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
