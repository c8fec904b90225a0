/*
 * Shows the user's followed series as rows with a cover, name, watched and updated episode counts,
 * and a selection marker that appears only in select mode. Selection state is kept in each
 * FollowSeriesEntity's isSelected flag rather than in the adapter. Switching mode or selecting all
 * rewrites those flags and redraws every row, and getSelectedCount reads the same flags.
 */
package com.tormelin.moboshort.ui.playlist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.FollowSeriesEntity
import com.tormelin.moboshort.util.AppBizUtil

class PlaylistAdapter : BaseQuickAdapter<FollowSeriesEntity, QuickViewHolder>() {

    @JvmField
    var selectMode = false

    /**
     * Turning select mode off clears every isSelected flag before the full redraw, so selection
     * starts empty the next time the mode is turned on. Turning it on leaves the flags as they
     * are.
     */
    fun setSelectMode(enable: Boolean) {
        selectMode = enable
        if (!enable) {
            items.onEach { it.isSelected = false }
        }
        notifyDataSetChanged()
    }

    fun setAllSelected(selected: Boolean) {
        items.onEach { it.isSelected = selected }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.playlist_list_item, parent)
    }

    /**
     * A null item leaves the recycled row's views as they were.
     */
    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: FollowSeriesEntity?) {
        item?.let { follow ->
            val coverImg: ImageView = holder.getView(R.id.coverView)
            coverImg.loadImage(follow.coverUrl)
            val nameTextView: TextView = holder.getView(R.id.seriesNameView)
            nameTextView.text = follow.seriesName

            val historyTextView: TextView = holder.getView(R.id.episHistoryView)
            historyTextView.text = AppBizUtil.getFormattedString(context, R.string.watched_ep, follow.watchNum)

            val episView: TextView = holder.getView(R.id.totalEpisView)
            episView.text = AppBizUtil.getFormattedString(context, R.string.updated_ep, follow.lastEpis)

            val selectView: ImageView = holder.getView(R.id.selectBtn)
            // Outside select mode the marker is GONE rather than invisible, so it takes no space
            // in the row.
            if (selectMode) {
                selectView.visibility = View.VISIBLE
                val check = follow.isSelected
                selectView.setImageResource(if (check) R.drawable.ic_watch_history_selected else R.drawable.ic_watch_history_item_unselected)
            } else {
                selectView.visibility = View.GONE
            }
        }
    }

    /**
     * Counts flags across all items, not just the rows on screen; for example, 3 flagged out of 10
     * loaded returns 3.
     */
    fun getSelectedCount() : Int {
        return items.count { it.isSelected }
    }
}
