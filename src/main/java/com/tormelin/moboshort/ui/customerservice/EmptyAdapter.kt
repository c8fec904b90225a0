/*
 * Supplies the placeholder for an empty customer-chat list: every item is Unit, so each row
 * inflates the same empty-view layout.
 */
package com.tormelin.moboshort.ui.customerservice

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R

class EmptyAdapter : BaseQuickAdapter<Unit, QuickViewHolder> () {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.customer_chat_list_empty_view, parent)
    }

    /**
     * Binding has nothing to fill because the layout is static.
     */
    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: Unit?
    ) {

    }
}
