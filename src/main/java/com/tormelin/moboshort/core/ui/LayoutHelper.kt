/*
 * Stateless helpers that build LinearLayout and FrameLayout params from dp sizes. They resolve
 * start and end against the default locale's text direction. Each builder converts width and
 * height through dpToPx, so MATCH_PARENT and WRAP_CONTENT stay intact.
 */
package com.tormelin.moboshort.core.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.text.TextUtilsCompat
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import java.util.Locale

object LayoutHelper {

    fun isRtl(): Boolean {
        // Direction comes from the default Locale, not from any view's resolved layout direction.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    // negative sizes (MATCH_PARENT / WRAP_CONTENT) are passed through unconverted
    fun dpToPx(size: Float): Int {
        // For example, 16f is converted, while -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) come back
        // unchanged.
        return (if (size < 0) size else size.dpToPx()).toInt()
    }


    fun toAbsoluteGravity(gravity: Int): Int {
        // Layout direction 1 is RTL, so START and END gravity become RIGHT and LEFT in RTL and the
        // reverse in LTR.
        return Gravity.getAbsoluteGravity(gravity, if (isRtl()) 1 else 0)
    }

    /**
     *  margin(left/right 不展现，开发人员设置值,根据isRtl自动判定左右margin,也就是说你输入start 那从左开始 输入end 那就从右开始)
     */
    fun createLinearMarginParams(
        width: Int,
        height: Int,
        gravity: Int = Gravity.CENTER,
        startMargin: Float = 0f,
        topMargin: Float = 0f,
        endMargin: Float = 0f,
        bottomMargin: Float = 0f,
    ): LinearLayout.LayoutParams {
        val layoutParams = LinearLayout.LayoutParams(
            dpToPx(width.toFloat()),
            dpToPx(height.toFloat())
        )
        layoutParams.gravity = toAbsoluteGravity(gravity)
        // In RTL, start is the right side, so startMargin 8 and endMargin 0 give left 0 and right
        // 8 dp converted. Margins skip the negative pass-through that sizes get.
        layoutParams.leftMargin=if(isRtl()) endMargin.dpToPxInt() else startMargin.dpToPxInt()
        layoutParams.topMargin=topMargin.dpToPxInt()
        layoutParams.rightMargin=if(!isRtl()) endMargin.dpToPxInt() else startMargin.dpToPxInt()
        layoutParams.bottomMargin=bottomMargin.dpToPxInt()
        return layoutParams
    }


    /**
     *  gravity CENTER、LEFT、RIGHT
     */
    fun createLinearGravityParams(width: Int, height: Int, gravity: Int): LinearLayout.LayoutParams {
        val layoutParams =
            LinearLayout.LayoutParams(dpToPx(width.toFloat()), dpToPx(height.toFloat()))
        // Unlike createLinearMarginParams, the gravity is stored as given and is not resolved to
        // an absolute value.
        layoutParams.gravity = gravity
        return layoutParams
    }

    fun createLinearWeightParams(width: Int, height: Int, weight: Float): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            dpToPx(width.toFloat()),
            dpToPx(height.toFloat()),
            weight
        )
    }

    fun createLinearSizeParams(width: Int, height: Int): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(dpToPx(width.toFloat()), dpToPx(height.toFloat()))
    }

    fun createFrameGravityParams(width: Int, height: Int, gravity: Int): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            dpToPx(width.toFloat()),
            dpToPx(height.toFloat()),
            gravity
        )
    }


}
