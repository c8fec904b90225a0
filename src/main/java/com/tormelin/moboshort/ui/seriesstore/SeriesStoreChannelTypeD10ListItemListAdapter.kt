/*
 * Binds a ranked list of series cards, drawing a large gradient-filled rank number beside each
 * cover, along with a discount badge, name, label or tags, description and, in hot mode, a hot
 * value. updateList sets the hot flag before handing the list to BaseQuickAdapter's submitList,
 * and onBindViewHolder reads that flag on every bind to choose the description line count and
 * whether the hot text shows. The first three positions get a bigger numeral with their own
 * padding and shader; both shaders are built once in fields and shared by all rows.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.ui.widget.TagListView

class SeriesStoreChannelTypeD10ListItemListAdapter : BaseQuickAdapter<SeriesStoreChannelItemContent, QuickViewHolder>() {

    /**
     * Read on each bind and changed only by updateList, so it has to be set before the list that
     * depends on it is submitted.
     */
    private var hotMode = false
    /**
     * Shared by both shaders: opaque white at the top, fading toward the translucent white given
     * as the second color.
     */
    private val gradientColors = intArrayOf(
        Color.WHITE,
        Color.parseColor("#17ffffff")
    )

    private val indexPaddingLeft = 2.dpToPxInt()

    /**
     * Negative bottom padding for the top three rows; rows from the fourth on use
     * indexPaddingBottom, which is smaller in magnitude to match their smaller numeral (50 versus
     * 73).
     */
    private val topIndexPaddingBottom = (-23).dpToPxInt()

    private val indexPaddingBottom = (-16).dpToPxInt()

    /**
     * Passed to TextView.textSize, which reads it as sp, and also converted with dpToPx for the
     * shader height, so the gradient length follows the numeral size.
     */
    val indexTextSize = 50f

    val topIndexTextSize = 73f

    /**
     * The vertical gradient spans indexTextSize.dpToPx(). With stops 0.4 and 1, the top 40% of that
     * height stays solid white and then fades to the translucent color.
     */
    private val indexShader: LinearGradient = LinearGradient(
        0f, 0f, 0f, indexTextSize.dpToPx(),
        gradientColors,
        floatArrayOf(0.4f, 1f),
        Shader.TileMode.CLAMP
    )

    /**
     * Same gradient over topIndexTextSize.dpToPx(); with stops 0.8 and 1 the top 80% stays solid
     * white, so the large numerals fade only near their bottom.
     */
    private val topIndexShader: LinearGradient = LinearGradient(
        0f, 0f, 0f, topIndexTextSize.dpToPx(),
        gradientColors,
        floatArrayOf(0.8f, 1f),
        Shader.TileMode.CLAMP
    )

    /**
     * Example: updateList(true, list) makes each following bind show the hot text and cap
     * descriptions at two lines.
     */
    fun updateList(needHot: Boolean, newList: ArrayList<SeriesStoreChannelItemContent>) {
        hotMode = needHot
        submitList(newList)
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.series_store_channel_type_d10_list_item_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: SeriesStoreChannelItemContent?
    ) {
        // Null items are skipped, so the recycled row keeps whatever it showed last.
        item ?: return
        // The tag lets other code read this row's content back from the view alone.
        holder.itemView.setTag(R.id.view_tag_series_store_channel_item, item)
        holder.getView<ImageView>(R.id.coverView)
            .loadImage(item.seriesEntity.coverUrl)
        holder.getView<TextView>(R.id.indexView).apply {
            // The rank is the adapter position plus one, so position 0 shows "1"; ranks follow
            // list order, not any field of the item.
            text = (position + 1).toString()
            // Positions 0 to 2 get the large style and all later positions the normal one; both
            // branches set size, padding and shader because holders are reused across positions.
            if (position < 3) {
                textSize = topIndexTextSize
                setPadding(indexPaddingLeft, 0, 0, topIndexPaddingBottom)
                paint.setShader(topIndexShader)
            } else {
                textSize = indexTextSize
                setPadding(indexPaddingLeft, 0, 0, indexPaddingBottom)
                paint.setShader(indexShader)
            }
        }

        holder.getView<TextView>(R.id.discountView).apply {
            // Null or blank discount text hides the badge with setInvisible, which keeps its space
            // in the layout.
            if (item.seriesEntity.discountText.isNullOrBlank()) {
                this.setInvisible()
            } else {
                text = item.seriesEntity.discountText
                this.makeVisible()
            }
        }

        holder.getView<TextView>(R.id.nameView).apply {
            text = item.seriesEntity.seriesName
        }
        val labelView = holder.getView<View>(R.id.labelView)
        val labelTextView = holder.getView<TextView>(R.id.labelTextView)
        val labelImgView = holder.getView<ImageView>(R.id.labelImgView)
        val tagListView = holder.getView<TagListView>(R.id.tagListView)

        // A series label takes the place of the type tags, so each row shows exactly one of the
        // two.
        if (item.seriesEntity.seriesLabel == null) {
            labelView.setInvisible()
            // Clearing the drawable keeps a reused row from showing an earlier item's label icon.
            labelImgView.setImageDrawable(null)

            tagListView.makeVisible()
            tagListView.setTags(item.seriesEntity.types)

        } else {
            labelView.makeVisible()
            labelTextView.text = item.seriesEntity.seriesLabel?.label
            labelImgView.loadImage(item.seriesEntity.seriesLabel?.icon)

            // The tags are emptied as well as hidden, so no entries from an earlier bind stay in
            // the view.
            tagListView.setTags(ArrayList())
            tagListView.setInvisible()
        }

        holder.getView<TextView>(R.id.descView).apply {
            text = item.seriesEntity.description
        }

        // Hot mode gives up one description line for the hot value; normal mode allows three lines
        // and removes hotView with setGone.
        if (hotMode) {
            holder.getView<TextView>(R.id.descView).apply {
                maxLines = 2
            }

            holder.getView<TextView>(R.id.hotView).apply {
                this.makeVisible()
                text = item.seriesEntity.hot
            }
        } else {
            holder.getView<TextView>(R.id.descView).apply {
                maxLines = 3
            }

            holder.getView<View>(R.id.hotView).setGone()
        }
    }

}
