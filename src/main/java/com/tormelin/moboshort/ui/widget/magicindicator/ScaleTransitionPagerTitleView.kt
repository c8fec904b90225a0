/*
 * Extends the library's colour-transition pager title so that a tab shrinks toward minScale as the
 * pager leaves it and grows back to full size as the pager enters it, on top of the parent's
 * colour blending. When needBoldWhenSelected is on, selection switches to a bold typeface (plus
 * fake-bold paint) and deselection switches back to normal.
 */
package com.tormelin.moboshort.ui.widget.magicindicator

import android.content.Context
import android.graphics.Typeface
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

open class ScaleTransitionPagerTitleView(context: Context) : ColorTransitionPagerTitleView(context) {

    val mTypefaceStyleBold: Typeface = Typeface.defaultFromStyle(Typeface.BOLD)

    val mTypefaceStyleNormal: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)

    /**
     * Setting true applies bold at once, even on a tab that is not selected; setting false changes
     * nothing here, and the normal typeface only returns on the next onDeselected.
     */
    var needBoldWhenSelected: Boolean = false
        set(value) {
            field = value
            if (field) {
                setTypeface(mTypefaceStyleBold)
                paint.isFakeBoldText = true
            }
        }

    var minScale: Float = 0.8f

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        super.onLeave(index, totalCount, leavePercent, leftToRight)
        // Linear interpolation from full size down to minScale: with minScale 0.8 and leavePercent
        // 0.5, scale = 1 + (-0.2 × 0.5) = 0.9.
        scaleX = 1.0f + (minScale - 1.0f) * leavePercent
        scaleY = 1.0f + (minScale - 1.0f) * leavePercent
    }

    override fun onSelected(index: Int, totalCount: Int) {
        // The comparison against the cached typeface makes repeated selection callbacks skip
        // resetting a typeface that is already bold.
        if (needBoldWhenSelected && getTypeface() != mTypefaceStyleBold) {
            setTypeface(mTypefaceStyleBold)
            paint.isFakeBoldText = true
        }
    }

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        super.onEnter(index, totalCount, enterPercent, leftToRight)
        // Mirror of onLeave, from minScale back up to 1: with minScale 0.8 and enterPercent 0.5,
        // scale = 0.8 + 0.2 × 0.5 = 0.9.
        scaleX = minScale + (1.0f - minScale) * enterPercent
        scaleY = minScale + (1.0f - minScale) * enterPercent
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        if (needBoldWhenSelected && getTypeface() != mTypefaceStyleNormal) {
            setTypeface(mTypefaceStyleNormal)
            paint.isFakeBoldText = false
        }
    }
}
