/*
 * Shows recommended search keys as rows, with a hot icon on the left of the first row only.
 */
package com.tormelin.moboshort.ui.search

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R

class SearchRecommendKeyAdapter : BaseQuickAdapter<String, QuickViewHolder>() {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.search_recommend_key_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: String?) {
        if (item == null) {
            return
        }
        val itemView = holder.getView<TextView>(R.id.searchRecommendKeyItemTextView)
        itemView.text = item
        // The icon follows adapter position, not the key, so whichever key sits at position 0 gets
        // it.
        if (position == 0) {
            itemView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_recommend_key_hot, 0, 0, 0)
        } else {
            itemView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }
}
