/*
 * Binds watch-history items into the followed list's row layout and holds the edit state.
 * setEditMode and selectAll change the flag or every item's isSelected and then rebind all rows.
 * onBindViewHolder reads the flag and isSelected to draw the mask, the select button and the play
 * icon. The fragment reads getSelectedCount to label its delete strip.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.util.AppBizUtil

/**
 * Watched series on the shelf, in the followed list's item layout: the episode watched last of
 * the series' episodes. In edit mode each item shows a select button, and selected items get a
 * cover mask.
 */
class SeriesShelfWatchHistoryAdapter : BaseQuickAdapter<WatchHistoryItemEntity, QuickViewHolder>() {

    private var editMode = false

    private val normalTextColor = Color.parseColor("#333333")
    private val mutedTextColor = Color.parseColor("#999999")

    /**
     * An unchanged value returns early, so there is no full rebind and the selection is kept.
     */
    fun setEditMode(value: Boolean) {
        if (value == this.editMode) {
            return
        }
        this.editMode = value
        // Leaving edit mode clears every selection.
        if (!value) {
            items.forEach {
                it.isSelected = false
            }
        }
        // A full rebind is needed, since every row's select button, mask and play icon depend on
        // the mode.
        notifyDataSetChanged()
    }

    /**
     * Sets every item to the given value, true or false, then rebinds all rows.
     */
    fun selectAll(value: Boolean) {
        items.forEach {
            it.isSelected = value
        }
        notifyDataSetChanged()
    }

    /**
     * Returns 0 on an empty list.
     */
    fun getSelectedCount(): Int {
        return items.count {
            it.isSelected
        }
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        // The views in this layout that the history doesn't use are hidden in onBindViewHolder.
        return QuickViewHolder(R.layout.series_shelf_playlist_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: WatchHistoryItemEntity?) {
        // A null item leaves the recycled row as it was last bound.
        if (item == null) {
            return
        }
        val coverView: ImageView = holder.getView(R.id.coverView)
        val coverMaskView: View = holder.getView(R.id.coverMaskView)
        val playView: ImageView = holder.getView(R.id.playView)
        val statusView: TextView = holder.getView(R.id.statusView)
        val seriesNameView: TextView = holder.getView(R.id.seriesNameView)
        val selectBtn: ImageView = holder.getView(R.id.selectBtn)
        // These are hidden on every bind, because recycled rows share the layout.
        holder.getView<View>(R.id.discountView).setGone()
        holder.getView<View>(R.id.limitedCardView).setGone()
        coverView.loadImage(item.coverUrl)
        // The mask needs both edit mode and selection; a selected item outside edit mode shows no
        // mask.
        if (editMode && item.isSelected) {
            coverMaskView.makeVisible()
        } else {
            coverMaskView.setGone()
        }
        seriesNameView.text = item.seriesName
        // Both numbers go through the same watched_ep string, watchNum first and then lastEpis,
        // joined by " / ".
        holder.getView<TextView>(R.id.episHistoryView).text = SpannableStringBuilder()
            .append(AppBizUtil.getFormattedString(context, R.string.watched_ep, item.watchNum))
            .append(" / ")
            .append(AppBizUtil.getFormattedString(context, R.string.watched_ep, item.lastEpis))
        // publishStatus 2: taken off the shelf, dimmed and labelled, and it doesn't play.
        if (item.publishStatus == 2) {
            // Each branch sets the alpha, the status label and the name color, so a recycled row
            // doesn't keep the previous item's look.
            coverView.alpha = 0.6F
            statusView.makeVisible()
            seriesNameView.setTextColor(mutedTextColor)
        } else {
            coverView.alpha = 1F
            statusView.setGone()
            seriesNameView.setTextColor(normalTextColor)
        }
        // No play icon is shown in edit mode or for publishStatus 2.
        if (editMode || item.publishStatus == 2) {
            playView.setGone()
        } else {
            playView.makeVisible()
        }
        // The select button shows only in edit mode, and its icon follows isSelected.
        if (editMode) {
            selectBtn.makeVisible()
            selectBtn.setImageResource(
                if (item.isSelected) R.drawable.ic_series_shelf_playlist_item_selected
                else R.drawable.ic_series_shelf_playlist_item_unselected
            )
        } else {
            selectBtn.setGone()
        }
    }

}
