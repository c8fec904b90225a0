/*
 * Lists search results of two kinds in one RecyclerView: type 1 rows inflate a static title layout
 * and bind nothing, and type 2 rows show a series. Each position's type comes from the item's own
 * type field through getItemType, and the matching listener creates and binds the holder. A series
 * row takes its cover and discount from the SeriesEntity in item.data, but its name, label, tags
 * and description from the adapter item itself.
 */
package com.tormelin.moboshort.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseMultiItemAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.SearchResultAdapterItem
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.ui.widget.FlexboxLayoutWithMaxLines

class SearchResultAdapter : BaseMultiItemAdapter<SearchResultAdapterItem>() {

    class ItemTypeTitleVH(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ItemTypeSeriesVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val coverImageView: ImageView = itemView.findViewById(R.id.seriesCoverView)
        private val discountView: TextView = itemView.findViewById(R.id.discountView)
        private val seriesNameView: TextView = itemView.findViewById(R.id.seriesNameView)
        private val seriesLabelView: TextView = itemView.findViewById(R.id.seriesLabelView)
        private val tagListView: FlexboxLayoutWithMaxLines = itemView.findViewById(R.id.tagListView)
        private val seriesDescView: TextView = itemView.findViewById(R.id.seriesDescView)

        /**
         * Set once per holder at creation, because the holder is reused for many items.
         */
        init {
            tagListView.setMaxLine(1)
        }

        fun bind(position: Int, item: SearchResultAdapterItem?) {
            // A null item, or data that is not a SeriesEntity, returns before any view is changed.
            val seriesItem = (item?.data as? SeriesEntity) ?: return
            coverImageView.loadImage(seriesItem.coverUrl)
            if (seriesItem.discountText.isNullOrBlank()) {
                discountView.setInvisible()
            } else {
                discountView.text = seriesItem.discountText
                discountView.makeVisible()
            }
            seriesNameView.text = item.seriesName
            // Old tag views are dropped first, because a recycled holder would otherwise stack
            // tags from earlier items.
            tagListView.removeAllViews()
            // Label and tags are exclusive: a label such as "New" hides the tag row, while a null
            // label shows one inflated tag view for each entry of seriesTagList.
            if (item.seriesLabel == null) {
                seriesLabelView.setGone()
                tagListView.makeVisible()
                item.seriesTagList.forEach { tagText ->
                    val itemTagView = LayoutInflater.from(tagListView.context).inflate(
                        R.layout.search_result_list_item_tag,
                        tagListView,
                        false,
                    )
                    itemTagView.findViewById<TextView>(R.id.searchResultTagTextView).text = tagText
                    tagListView.addView(itemTagView)
                }
            } else {
                seriesLabelView.text = item.seriesLabel
                seriesLabelView.makeVisible()
                tagListView.setGone()
            }
            seriesDescView.text = item.seriesDesc
        }
    }

    private val titleAdapterListener = object : OnMultiItemAdapterListener<SearchResultAdapterItem, ItemTypeTitleVH> {
        override fun onCreate(context: Context, parent: ViewGroup, viewType: Int): ItemTypeTitleVH {
            val view = LayoutInflater.from(context).inflate(R.layout.search_result_list_item_type_title, parent, false)
            return ItemTypeTitleVH(view)
        }

        // Title rows show only the inflated layout; no item data reaches them.
        override fun onBind(holder: ItemTypeTitleVH, position: Int, item: SearchResultAdapterItem?) {
            //DO NOTHING
        }
    }

    private val seriesAdapterListener = object : OnMultiItemAdapterListener<SearchResultAdapterItem, ItemTypeSeriesVH> {
        override fun onCreate(context: Context, parent: ViewGroup, viewType: Int): ItemTypeSeriesVH {
            val view = LayoutInflater.from(context).inflate(R.layout.search_result_list_item_type_series, parent, false)
            return ItemTypeSeriesVH(view)
        }

        override fun onBind(holder: ItemTypeSeriesVH, position: Int, item: SearchResultAdapterItem?) {
            // Stores the bound item on the row view under view_tag_search_series_item, so it can
            // be read back from the view alone.
            holder.itemView.setTag(R.id.view_tag_search_series_item, item)
            holder.bind(position, item)
        }
    }

    init {
        // These type numbers must match the values getItemType returns.
        addItemType(1, titleAdapterListener)
        addItemType(2, seriesAdapterListener)
        onItemViewType { position, list -> getItemType(position, list) }
    }

    companion object {

        // Items without a type fall back to the series layout
        private fun getItemType(position: Int, items: List<SearchResultAdapterItem>): Int {
            // This also covers a position past the end: on a three-item list, position 5 gives
            // null from getOrNull and so resolves to type 2.
            return items.getOrNull(position)?.type ?: 2
        }
    }
}
