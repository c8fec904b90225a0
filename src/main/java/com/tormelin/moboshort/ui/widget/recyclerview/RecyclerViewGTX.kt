/*
 * A RecyclerView that, whenever a LinearLayoutManager or one of its subclasses is attached, makes
 * that manager recycle its children when the RecyclerView is detached from the window. Only the
 * XML-inflation constructors are provided.
 */
package com.tormelin.moboshort.ui.widget.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewGTX : androidx.recyclerview.widget.RecyclerView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Called from both constructors and has an empty body.
     */
    fun init(context: Context) {}

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        //注意：该方法只适用于LinearLayoutManager
        if (layout is LinearLayoutManager) {
            // This has to run after super stores the manager, and it is re-applied on every call
            // because each new manager starts with its own setting.
            layout.setRecycleChildrenOnDetach(true)
        }
    }
}
