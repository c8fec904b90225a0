/*
 * Supplies a fixed add-series row. Its items are Unit, so each item carries no data and stands for
 * one copy of the inflated layout.
 */
package com.tormelin.moboshort.ui.playlist

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R

class PlaylistAddSeriesAdapter : BaseQuickAdapter<Unit, QuickViewHolder>() {

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.playlist_add_view, parent)
    }

    /**
     * Nothing is bound, because the layout is shown exactly as inflated.
     */
    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: Unit?) {
    }
}
