/*
 * Shows each search history string as the text of a search_history_list_item row; the quick
 * adapter creates one holder per row and this class only inflates and fills it.
 */
package com.tormelin.moboshort.ui.search

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R

class SearchHistoryAdapter : BaseQuickAdapter<String, QuickViewHolder>() {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.search_history_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: String?) {
        // Null entries return before the view is touched.
        if (item == null) {
            return
        }
        holder.getView<TextView>(R.id.searchHistoryItemTextView).text = item
    }
}
