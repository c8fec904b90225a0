/*
 * Binds followed series into list rows and switches each row between a browse look and a selection
 * look. Edit mode and each item's isSelected flag decide together what a row shows. In edit mode a
 * row gets a select button and a mask over a selected cover, while badges and the play icon are
 * hidden. Changes to the mode or to selection redraw the whole list through notifyDataSetChanged,
 * and getSelectedCount reads the same flags.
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
import com.tormelin.moboshort.model.FollowSeriesEntity
import com.tormelin.moboshort.util.AppBizUtil

class SeriesShelfPlaylistAdapter : BaseQuickAdapter<FollowSeriesEntity, QuickViewHolder>() {

    private var editMode = false

    private val normalTextColor = Color.parseColor("#333333")
    private val mutedTextColor = Color.parseColor("#999999")

    /**
     * Returns early if the mode is unchanged, so no full redraw happens.
     */
    fun setEditMode(value: Boolean) {
        if (value == this.editMode) {
            return
        }
        this.editMode = value
        // Leaving edit mode clears every selection, so editing starts again with nothing selected
        // and getSelectedCount returns 0.
        if (!value) {
            items.forEach {
                it.isSelected = false
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Sets every item to the same state in either mode; the marks are drawn only while editMode is
     * true.
     */
    fun selectAll(value: Boolean) {
        items.forEach {
            it.isSelected = value
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(R.layout.series_shelf_playlist_list_item, parent)
    }

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: FollowSeriesEntity?) {
        if (item == null) {
            return
        }
        val coverView: ImageView = holder.getView(R.id.coverView)
        val coverMaskView: View = holder.getView(R.id.coverMaskView)
        val playView: ImageView = holder.getView(R.id.playView)
        val statusView: TextView = holder.getView(R.id.statusView)
        val discountView: TextView = holder.getView(R.id.discountView)
        val seriesNameView: TextView = holder.getView(R.id.seriesNameView)
        val selectBtn: ImageView = holder.getView(R.id.selectBtn)
        val limitedCardView: ImageView = holder.getView(R.id.limitedCardView)
        coverView.loadImage(item.coverUrl)
        // The mask needs both edit mode and a selected item; a selection flag set outside edit
        // mode is not drawn.
        if (editMode && item.isSelected) {
            coverMaskView.makeVisible()
        } else {
            coverMaskView.setGone()
        }
        seriesNameView.text = item.seriesName
        val watchedEpText = AppBizUtil.getFormattedString(context, R.string.watched_ep, item.watchNum)
        val totalEpText = AppBizUtil.getFormattedString(context, R.string.watched_ep, item.lastEpis)
        // Joins the two formatted counts as "watched / lastEpis" in the history line.
        val text = SpannableStringBuilder()
            .append(watchedEpText)
            .append(" / ")
            .append(totalEpText)
        holder.getView<TextView>(R.id.episHistoryView).text = text
        if (editMode) {
            discountView.setGone()
            limitedCardView.setGone()
        } else {
            val limitFreeCardInfo = item.limitFreeCardInfo
            // Badge order outside edit mode: a limited free card with status 1 comes first, then a
            // discount text that is not blank, else neither. At most one badge is ever visible.
            if (limitFreeCardInfo != null && limitFreeCardInfo.status == 1) {
                limitedCardView.makeVisible()
                discountView.setGone()
            } else {
                val discountText = item.discountText
                if (discountText.isNullOrBlank()) {
                    discountView.setGone()
                    limitedCardView.setGone()
                } else {
                    discountView.text = item.discountText
                    discountView.makeVisible()
                    limitedCardView.setGone()
                }
            }
        }
        // publishStatus 2 dims the cover to 60% alpha, shows the status label and mutes the name.
        // Any other value restores the normal look, which must be reset because holders are
        // recycled.
        if (item.publishStatus == 2) {
            coverView.alpha = 0.6F
            statusView.makeVisible()
            seriesNameView.setTextColor(mutedTextColor)
        } else {
            coverView.alpha = 1F
            statusView.setGone()
            seriesNameView.setTextColor(normalTextColor)
        }
        // The play icon shows only in browse mode, and only for items whose publishStatus is not
        // 2.
        if (editMode || item.publishStatus == 2) {
            playView.setGone()
        } else {
            playView.makeVisible()
        }
        // The select icon mirrors isSelected; callers toggle the flag and rebind to update it.
        if (editMode) {
            selectBtn.makeVisible()
            if (item.isSelected) {
                selectBtn.setImageResource(R.drawable.ic_series_shelf_playlist_item_selected)
            } else {
                selectBtn.setImageResource(R.drawable.ic_series_shelf_playlist_item_unselected)
            }
        } else {
            selectBtn.setGone()
        }
    }

    /**
     * Counts the flags over all items, including those not on screen.
     */
    fun getSelectedCount(): Int {
        return items.count {
            it.isSelected
        }
    }

}
