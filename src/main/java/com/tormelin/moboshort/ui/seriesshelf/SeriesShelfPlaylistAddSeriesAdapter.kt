/*
 * Binds a single add row, with Unit items, that hides while the playlist is in edit mode and shows
 * again when editing ends.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible

class SeriesShelfPlaylistAddSeriesAdapter : BaseQuickAdapter<Unit, QuickViewHolder>() {

    private var editMode: Boolean = false

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.series_shelf_playlist_add_view, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: Unit?) {
        if (editMode) {
            // Made invisible rather than gone, so the row keeps its space and the list does not
            // shift when editing starts.
            holder.itemView.setInvisible()
        } else {
            holder.itemView.makeVisible()
        }
    }

    /**
     * Rebinds only when the mode actually changes.
     */
    fun setEditMode(value: Boolean) {
        if (value != editMode) {
            this.editMode = value
            notifyDataSetChanged()
        }
    }

}
