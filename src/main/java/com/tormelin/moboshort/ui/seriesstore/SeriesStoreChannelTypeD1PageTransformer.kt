/*
 * Lays out ViewPager2 pages so neighbouring covers sit side by side, each cover shrinking toward
 * 86% as it moves one page from the centre. The view holder must be stored in the page's view tag;
 * pages without it are skipped. Any exception during the math is printed and ignored.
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

class SeriesStoreChannelTypeD1PageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        try {
            val viewHolder =
                page.getTag(R.id.view_tag_series_store_channel_type_d1_view_holder) as? SeriesStoreChannelTypeD1ListAdapter.SeriesStoreChannelTypeD1ViewHolder
                    ?: return

            val isRTL = ViewCompat.getLayoutDirection(page) == ViewCompat.LAYOUT_DIRECTION_RTL
            val pageWidth =
                if ((page.parent as View).width > 0) (page.parent as View).width else DisplayUtil.screenWidth(
                    page.context.applicationContext
                )
            val scaleFactor = 0.86f

            viewHolder.coverRootView.pivotY =
                viewHolder.coverRootView.height / 2f


            // Example: position 0 gives 1, 0.5 gives 0.93, and anything beyond one page stays at
            // 0.86.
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

            // In left-to-right layout the pivot runs from the right edge at -0.5 through the
            // centre at 0 to the left edge at 0.5, so side covers shrink toward the current one.
            viewHolder.coverRootView.pivotX = coverViewWidth * offsetRate

            viewHolder.coverRootView.scaleX =
                min(1.0f, scaleY)

            offsetX =
                pageWidth * position
            // With the negation below, this cancels the pager's own shift and spaces covers one
            // cover width apart. For example, pageWidth 1000 and cover 400 put position 0 at -300
            // and position 1 at 100, each minus 2dp.
            offsetX += (pageWidth / 2) - ((position - 0.5f) * coverViewWidth + coverViewWidth)

            // 转场时的附加偏移计算
            val offsetSign = if (position == 0f) 1 else abs(position) / position
            if (abs(position) > 1f) {
                // Each step past one page pulls the cover inward by 14% of a cover width, which
                // closes the gap left by its shrinking.
                offsetX += coverViewWidth * (1 - scaleFactor) * (abs(position) - 1f) * offsetSign.toFloat()
            }

            page.translationX = if (isRTL) {
                offsetX + 2.dpToPxInt()
            } else {
                -offsetX - 2.dpToPxInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
