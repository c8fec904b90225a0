/*
 * Binds each language row: its name and a check mark for the one whose langId equals
 * currentLangId.
 */
package com.tormelin.moboshort.ui.language

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.LangResourceEntity

/** The server's languages by their own names, the current one checked. */
class LanguageAdapter(var currentLangId: Int) : BaseQuickAdapter<LangResourceEntity, QuickViewHolder>() {
    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.language_list_item, parent)
    }

    /**
     * A null item leaves the row as it is.
     */
    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: LangResourceEntity?) {
        item ?: return
        holder.getView<TextView>(R.id.nameView).text = item.name
        // INVISIBLE keeps the check's space in every row, so the names stay aligned. A new
        // currentLangId shows only after rows are bound again.
        holder.getView<View>(R.id.checkView).visibility = if (item.langId == currentLangId) View.VISIBLE else View.INVISIBLE
    }
}
