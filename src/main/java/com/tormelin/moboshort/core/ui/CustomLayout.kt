/*
 * Abstract ViewGroup base that runs the default measure pass and then passes the same specs to the
 * subclass's measureContent. Children without explicit params get margin-capable ones that fill
 * the width and wrap the height. onLayout is still abstract, so subclasses must implement it as
 * well.
 */
package com.tormelin.moboshort.core.ui

import android.content.Context
import android.view.ViewGroup

abstract class CustomLayout protected constructor(context: Context) : ViewGroup(context) {

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This sets a default measured size first; measureContent may replace it through
        // setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureContent(widthMeasureSpec, heightMeasureSpec)
    }

    protected abstract fun measureContent(widthMeasureSpec: Int, heightMeasureSpec: Int)


    class LayoutParams(width: Int, height: Int) : MarginLayoutParams(width, height)

}
