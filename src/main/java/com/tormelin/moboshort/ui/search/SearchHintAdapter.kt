/*
 * Shows each search hint as the text of a search_hint_list_item row, passing the CharSequence
 * unchanged so any styling it carries reaches the TextView.
 */
package com.tormelin.moboshort.ui.search

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R

class SearchHintAdapter : BaseQuickAdapter<CharSequence, QuickViewHolder>() {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.search_hint_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: CharSequence?) {
        // A null item returns early, leaving the row's existing text as it is.
        if (item == null) {
            return
        }
        holder.getView<TextView>(R.id.hintItemView).text = item
    }

}
