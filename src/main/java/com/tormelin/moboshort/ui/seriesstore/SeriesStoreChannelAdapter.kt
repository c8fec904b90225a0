/*
 * Renders a feed of channel rows in a RecyclerView, picking one of ten row layouts for each item
 * from its header's adapterItemType. The outer adapter registers one creator/binder per type code
 * from 0 to 9 and sends each position to the matching one. Each row holder sets up its own inner
 * ViewPager2 or RecyclerView with a list adapter and reports user actions through the outer
 * adapter's listener. Holders read that listener at click time rather than caching it, so it can
 * be set or replaced after the adapter is built.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter4.BaseMultiItemAdapter
import com.chad.library.adapter4.BaseQuickAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.SeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.ui.widget.TagListView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

/**
 * Multi-type outer adapter: every SeriesStoreChannelItem becomes one row, and its holder class
 * depends on the item's header type code. recycledViewPool is handed to the inner lists of
 * TypeD9VH rows so their cells can be reused between those rows.
 */
class SeriesStoreChannelAdapter(
    val lifecycleOwner: LifecycleOwner?,
    val recycledViewPool: RecyclerView.RecycledViewPool
) : BaseMultiItemAdapter<SeriesStoreChannelItem>() {

    /**
     * Maps a position to a registered type code. If the position is out of range, or the item or
     * its header is null, the result is 0, which renders an empty TypeNoneVH. For example, an item
     * whose header.adapterItemType is 3 is drawn by typeD9Listener.
     */
    private fun getItemType(position: Int, list: List<SeriesStoreChannelItem?>): Int {
        return list.getOrNull(position)?.header?.adapterItemType ?: 0
    }

    /**
     * Receives the row callbacks. Holders look it up through rootAdapter each time an event
     * happens, so while it is null, clicks and page selections are dropped without error.
     */
    var listener: OnAdapterListener? = null

    /**
     * These listener properties are declared above the init block on purpose: Kotlin runs property
     * initializers and init blocks in declaration order. If init were moved above them,
     * addItemType would be handed delegates that are not yet initialized. Because init reads every
     * one of them, "lazy" here still creates them all during construction.
     */
    val typeNoneListener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeNoneVH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeNoneVH {
                // Type 0 inflates nothing and binds nothing. A bare View stands in for items with
                // no usable type, so they take up no visible content.
                return TypeNoneVH(View(context))
            }

            override fun onBind(
                holder: TypeNoneVH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
            }
        }
    }

    /**
     * Every typed listener below follows the same pattern: inflate the type's layout without
     * attaching it to the parent (RecyclerView attaches it itself), build the holder with a
     * reference back to this adapter, and pass bind and recycle calls through to the holder.
     */
    val typeD1Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeD1VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeD1VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_d1,
                    parent,
                    false
                )
                // Holders keep the outer adapter rather than the listener itself, so that a
                // listener assigned later is still reached.
                return TypeD1VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeD1VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            /**
             * The safe cast guards against a holder of another type reaching this callback; in
             * that case nothing is done.
             */
            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeD1VH)?.onRecycled()
            }
        }
    }

    val typeD4Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeD4VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeD4VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_d4,
                    parent,
                    false
                )
                return TypeD4VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeD4VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeD4VH)?.onRecycled()
            }
        }
    }

    val typeD9Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeD9VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeD9VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_d9,
                    parent,
                    false
                )
                return TypeD9VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeD9VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeD9VH)?.onRecycled()
            }
        }
    }

    val typeD10Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeD10VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeD10VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_d10,
                    parent,
                    false
                )
                return TypeD10VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeD10VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeD10VH)?.onRecycled()
            }
        }
    }

    val typeH4Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeH4VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeH4VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_h4,
                    parent,
                    false
                )
                return TypeH4VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeH4VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeH4VH)?.onRecycled()
            }
        }
    }

    val typeH6Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeH6VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeH6VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_h6,
                    parent,
                    false
                )
                return TypeH6VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeH6VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeH6VH)?.onRecycled()
            }
        }
    }

    val typeH7Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeH7VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeH7VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_h7,
                    parent,
                    false
                )
                return TypeH7VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeH7VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeH7VH)?.onRecycled()
            }
        }
    }

    val typeH8Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeH8VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeH8VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_h8,
                    parent,
                    false
                )
                return TypeH8VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeH8VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeH8VH)?.onRecycled()
            }
        }
    }

    val typeH14Listener by lazy {
        object : BaseMultiItemAdapter.OnMultiItemAdapterListener<SeriesStoreChannelItem, TypeH14VH> {
            override fun onCreate(
                context: Context,
                parent: ViewGroup,
                viewType: Int
            ): TypeH14VH {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.series_store_channel_type_h14,
                    parent,
                    false
                )
                return TypeH14VH(view, this@SeriesStoreChannelAdapter)
            }

            override fun onBind(
                holder: TypeH14VH,
                position: Int,
                item: SeriesStoreChannelItem?
            ) {
                holder.bind(position, item)
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                (holder as? TypeH14VH)?.onRecycled()
            }
        }
    }

    init {
        // The type codes used here must match the values the data model puts in
        // header.adapterItemType. For example, 1 selects TypeD1VH and 9 selects TypeH14VH.
        addItemType(0, typeNoneListener)
        addItemType(1, typeD1Listener)
        addItemType(2, typeD4Listener)
        addItemType(3, typeD9Listener)
        addItemType(4, typeD10Listener)
        addItemType(5, typeH4Listener)
        addItemType(6, typeH6Listener)
        addItemType(7, typeH7Listener)
        addItemType(8, typeH8Listener)
        addItemType(9, typeH14Listener)

        // Installs the position-to-type lookup that picks which registered listener creates and
        // binds each row.
        onItemViewType { position, list -> getItemType(position, list) }
    }

    /**
     * Callbacks through which the rows report user actions to the host screen.
     */
    interface OnAdapterListener {
        /**
         * Called only from TypeD10VH's more button. The id passed in is the key of
         * typeD10HeaderMap that belongs to the page currently snapped into view.
         */
        fun onMoreClick(channelId: Long)

        /**
         * Raised by every template when a content cell is tapped. position is the index inside
         * that row's inner list, not the row's position in the outer list.
         */
        fun onContentClick(position: Int, series: SeriesStoreChannelItemContent)

        /**
         * Raised only by TypeD1VH, each time its ViewPager2 settles on a new page.
         */
        fun onContentSelected(position: Int, series: SeriesStoreChannelItemContent)
    }

    /**
     * Placeholder holder for type 0; it has no views to bind.
     */
    class TypeNoneVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * 单列轮播 模版
     */
    class TypeD1VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        val rootAdapter = rootAdapter

        /**
         * Assigned in init, because it reads viewPager, nameView and descView, which must already
         * be set up.
         */
        val pageChangeCallback: ViewPager2.OnPageChangeCallback

        val rootView = itemView.findViewById<View>(R.id.rootView)

        val viewPager = itemView.findViewById<ViewPager2>(R.id.viewPager)

        val nameView = itemView.findViewById<TextView>(R.id.nameView)

        val descView = itemView.findViewById<TextView>(R.id.descView)

        /**
         * One inner adapter per holder. bind swaps its data rather than creating a new adapter, so
         * the ViewPager2 keeps the same adapter for the holder's whole life.
         */
        val listAdapter = SeriesStoreChannelTypeD1ListAdapter()

        /**
         * getDimension returns pixels as a float; toInt truncates it. This value becomes the top
         * padding for every D1 row except the first.
         */
        val margin =
            itemView.context.resources.getDimension(R.dimen.series_store_channel_type_margin_without_title)
                .toInt()

        init {
            // Keeps the caption under the carousel in step with the page that is showing, and
            // tells the host which series is now in front.
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val adapter = viewPager.adapter as? SeriesStoreChannelTypeD1ListAdapter
                    if (adapter != null) {
                        // The item is read at viewPager.currentItem, while the listener receives
                        // the callback's position argument.
                        val item = adapter.getItem(viewPager.currentItem)
                        if (item != null) {
                            nameView.text = item.seriesEntity.seriesName
                            descView.text = item.seriesEntity.description
                            rootAdapter.listener?.onContentSelected(position, item)
                        }
                    }
                }
            }

            // A tap on a side page scrolls it into the centre; only a tap on the page that is
            // already current counts as opening that series. For example, with current page 2,
            // tapping page 3 gives 3 - 2 = 1, so the pager animates to page 3; tapping page 2
            // gives 0 and fires onContentClick. Any exception thrown inside is caught and ignored,
            // so that tap has no effect.
            listAdapter.setOnItemClickListener(object : SeriesStoreChannelTypeD1ListAdapter.OnItemClickListener {
                override fun onItemClick(
                    adapter: SeriesStoreChannelTypeD1ListAdapter,
                    view: View,
                    position: Int
                ) {
                    try {
                        val current = position - viewPager.currentItem
                        if (Math.abs(current) > 0) {
                            viewPager.setCurrentItem(position, true)
                        } else {
                            val item = adapter.getItem(position)
                            if (item != null) {
                                rootAdapter.listener?.onContentClick(position, item)
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            })

            val pageTransformer = object : ViewPager2.PageTransformer {
                override fun transformPage(page: View, position: Float) {
                }
            }
            viewPager.adapter = listAdapter
            // Blocks focus on the pages' children so that focus changes cannot move or scroll the
            // carousel on their own.
            viewPager.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            viewPager.setPageTransformer(pageTransformer)
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps two pages on each side of the current one laid out. This lets neighbouring
            // pages be drawn next to the centred one.
            viewPager.offscreenPageLimit = 2

            // Registered once in init, so rebinding the holder never adds a second callback.
            viewPager.registerOnPageChangeCallback(pageChangeCallback)
            (viewPager.getChildAt(0) as? RecyclerView)?.let {
                // ViewPager2's first child is its internal RecyclerView. Fixed size and no item
                // animator stop data swaps from triggering relayout animations; if the cast fails,
                // the block is skipped.
                it.setHasFixedSize(true)
                it.itemAnimator = null
            }
        }

        fun onRecycled() {
        }

        /**
         * Rebinding with a null or empty content list returns before any change, so the views keep
         * whatever they showed last.
         */
        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null || item.contentList.size == 0) {
                return
            }
            // The row at the top of the feed sits flush; every later D1 row is pushed down by
            // margin pixels.
            if (position == 0) {
                rootView.setPadding(0, 0, 0, 0)
            } else {
                rootView.setPadding(0, margin, 0, 0)
            }
            // New pages arrive here. The caption is refreshed only when a page-selected callback
            // fires.
            listAdapter.setData(item.contentList)
        }
    }

    /**
     * Title above a horizontal grid of series cells. The number of rows comes from the item's
     * header.
     */
    class TypeD4VH(itemView: View, adapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        val rootAdapter: SeriesStoreChannelAdapter

        val titleView = itemView.findViewById<TextView>(R.id.titleView)

        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)

        val listAdapter = SeriesStoreChannelTypeD4ListAdapter()

        init {
            this.rootAdapter = adapter

            // A cell tap is forwarded with the cell's index and content. A null item at that index
            // is ignored.
            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {}

        /**
         * Null items leave the previous title and list in place.
         */
        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null) {
                return
            }
            titleView.text = item.header.title
            // A new GridLayoutManager is built on every bind, so that header.rows, used as the
            // span count of a horizontal grid, can differ between items that reuse this holder.
            // For example, rows = 2 lays the cells out as two horizontal rows. GridLayoutManager
            // needs a span count of at least 1.
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, item.header.rows, RecyclerView.HORIZONTAL, false)
            // submitList replaces the inner adapter's items with this item's contentList.
            listAdapter.submitList(item.contentList)
        }

    }

    /**
     * Title above a fixed two-column vertical grid of series cells. A run of D9 rows is drawn so
     * that it looks like one block.
     */
    class TypeD9VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        val rootAdapter: SeriesStoreChannelAdapter

        val titleView = itemView.findViewById<TextView>(R.id.titleView)

        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)

        val listAdapter: SeriesStoreChannelTypeD9ListAdapter = SeriesStoreChannelTypeD9ListAdapter()

        /**
         * Parsed once per holder; this flat background is used when the row continues a block of
         * D9 rows.
         */
        val backgroundColor = Color.parseColor("#f4f4f4")

        init {
            this.rootAdapter = rootAdapter

            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            // Unlike the horizontal templates, the grid shape here is fixed at 2 columns, so it is
            // set once in init instead of in bind.
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, 2, RecyclerView.VERTICAL, false)
            // Adds the decoration only when none is present yet, so spacing is never applied
            // twice. The first argument, 2, matches the span count; the dp values are converted to
            // pixels on the spot.
            if (recyclerView.itemDecorationCount < 1) {
                recyclerView.addItemDecoration(
                    SeriesStoreChannelGridVerticalFullyJustifiedDecoration(
                        2,
                        161.dpToPxInt(),
                        14.dpToPxInt()
                    )
                )
            }

            // Every TypeD9VH list shares the pool passed to the outer adapter, so cells that
            // scroll away in one D9 row can be reused by another.
            recyclerView.setRecycledViewPool(rootAdapter.recycledViewPool)

            recyclerView.itemAnimator = null
        }

        fun onRecycled() {
        }

        /**
         * A null item leaves the holder unchanged.
         */
        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null) {
                return
            }
            titleView.text = item.header.title
            // Despite its name, nextItem is the item one position earlier in the outer list. It is
            // null for the first row.
            val nextItem = if (position - 1 >= 0) rootAdapter.getItem(position - 1) else null
            // True only if that earlier item exists and its header reports isTypeD9. For example,
            // D9 rows at positions 4 and 5: row 5 sees row 4 as D9, so row 5 hides its title and
            // uses the flat colour, while row 4 keeps its title and the special drawable.
            val visibility = nextItem?.header?.isTypeD9() == true
            if (visibility) {
                titleView.setGone()
                recyclerView.setBackgroundColor(backgroundColor)
            } else {
                titleView.makeVisible()
                recyclerView.setBackgroundResource(R.drawable.series_store_channel_type_d9_list_bg_special)
            }
            // The list content is updated whether or not the title is shown.
            listAdapter.submitList(item.contentList)
        }

    }

    /**
     * Tab strip (MagicIndicator) above a horizontal, page-snapping RecyclerView. Each page belongs
     * to one entry of the item's header map, and a more button opens the entry that is currently
     * snapped into view.
     */
    class TypeD10VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The last bound item, kept so onNavigatorClick can look up the channel id. bind sets it
         * to null when it receives null.
         */
        var item: SeriesStoreChannelItem? = null

        val rootAdapter: SeriesStoreChannelAdapter

        val magicIndicator: MagicIndicator = itemView.findViewById(R.id.viewPagerIndicator)

        val moreButton = itemView.findViewById<TextView>(R.id.moreBtn)

        /**
         * Named viewPager, but it is a plain RecyclerView. The PagerSnapHelper below gives it
         * pager-like snapping.
         */
        val viewPager = itemView.findViewById<RecyclerView>(R.id.viewPager)

        val listAdapter = SeriesStoreChannelTypeD10ListAdapter()

        /**
         * Also used by the scroll listener and by onNavigatorClick to find which page is currently
         * centred.
         */
        val snapHelper = PagerSnapHelper()
        val indicatorAdapter: SeriesStoreChannelTypeD10IndicatorAdapter
        val navigator: CommonNavigator

        val scrollListener: RecyclerView.OnScrollListener

        init {
            this.rootAdapter = rootAdapter

            // Starts empty. bind fills it with the header list through updateData.
            indicatorAdapter = SeriesStoreChannelTypeD10IndicatorAdapter(ArrayList())
            indicatorAdapter.onTabItemClickListener = object : SeriesStoreChannelTypeD10IndicatorAdapter.OnTabItemClickListener {
                override fun onTabItemClick(v: View, index: Int) {
                    // Tapping a tab jumps to that page without animation, then moves the indicator
                    // directly. No scroll events may follow a jump, so the scroll listener cannot
                    // be relied on to update the tabs here.
                    viewPager.scrollToPosition(index)
                    magicIndicator.onPageSelected(index)
                    magicIndicator.onPageScrolled(index, 0f, 0)
                }
            }

            navigator = CommonNavigator(itemView.context)
            // Adjust mode off means the tabs keep their own widths instead of being stretched to
            // fill the strip.
            navigator.setAdjustMode(false)
            navigator.adapter = indicatorAdapter

            magicIndicator.navigator = navigator

            // Routed through onNavigatorClick so that the analytics click tracking runs on every
            // path.
            moreButton.setOnClickListener {
                onNavigatorClick(it)
            }
            // A cell tap reports the cell's index within the inner list adapter that raised it,
            // not the page index.
            listAdapter.onItemClickListener = object : SeriesStoreChannelTypeD10ListAdapter.OnItemClickListener {
                override fun onItemClick(
                    adapter: SeriesStoreChannelTypeD10ListItemListAdapter,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            }

            // Keeps the tab strip in step with the page the user has swiped to.
            scrollListener = object : RecyclerView.OnScrollListener() {

                // The last page index pushed to the indicator, starting at 0 to match the
                // initially selected tab. It lives in this listener object for the holder's whole
                // life.
                var lastPosition = 0

                // Asks the CommonNavigator to lay out again. runCatching drops any failure,
                // leaving the strip as it was.
                private fun requestNavigatorLayout(holder: TypeD10VH) {
                    runCatching {
                        val nav : IPagerNavigator? = holder.magicIndicator.navigator
                        (nav as? CommonNavigator)?.requestLayout()
                    }
                }

                // Finds the view the snap helper would settle on, which is the one closest to the
                // centre, and reads its adapter position. With no layout manager or no snap view,
                // nothing happens.
                private fun updateSelectedPosition(recyclerView: RecyclerView) {
                    val layoutManager = recyclerView.layoutManager ?: return
                    val snapView = snapHelper.findSnapView(layoutManager) ?: return
                    val position = layoutManager.getPosition(snapView)
                    // Runs only when the index changes, so calls on every scroll frame do not
                    // flood the indicator. For example, a swipe from page 0 moves the tab to 1
                    // once the snap view becomes page 1, and later frames on page 1 do nothing.
                    if (position != lastPosition) {
                        lastPosition = position
                        // The follow-up layout request is posted, so it runs after the current
                        // frame's indicator update instead of in the middle of the scroll
                        // callback.
                        magicIndicator.onPageSelected(position)
                        magicIndicator.onPageScrolled(position, 0f, 0)
                        (magicIndicator.navigator as? CommonNavigator)?.post { requestNavigatorLayout(this@TypeD10VH) }
                    }
                }

                // Checks again once scrolling stops, so the final snapped page is always
                // reflected.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateSelectedPosition(recyclerView)
                    }
                }

                // Also updates while the list is still moving, so the tab changes during the swipe
                // and not only after the fling ends.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateSelectedPosition(recyclerView)
                }
            }

            // Horizontal, non-reversed layout. Combined with the snap helper below, it shows one
            // page at a time.
            viewPager.adapter = listAdapter
            viewPager.layoutManager = LinearLayoutManager(
                viewPager.context,
                RecyclerView.HORIZONTAL,
                false
            )
            // Must be attached before findSnapView can return a view; both updateSelectedPosition
            // and onNavigatorClick depend on it.
            snapHelper.attachToRecyclerView(viewPager)
            viewPager.addOnScrollListener(scrollListener)
            viewPager.itemAnimator = null
        }

        fun onRecycled() {
        }

        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            // Stored before the null check, so a null bind also clears what onNavigatorClick would
            // act on.
            this.item = item
            if (item == null) {
                return
            }
            // The more button is shown only when the header gives a non-blank label. A null or
            // whitespace-only label hides it.
            if (item.header.buttonText.isNullOrBlank()) {
                moreButton.setGone()
            } else {
                moreButton.makeVisible()
                moreButton.setText(item.header.buttonText)
            }

            // Tabs follow the map's iteration order. onNavigatorClick relies on the same order of
            // keys, so page index i, tab i and key i all refer to the same entry.
            val lists = item.typeD10HeaderMap.values.toList()
            val headerList = ArrayList(lists)
            indicatorAdapter.updateData(headerList)
            // The same headerList instance is handed to both the indicator adapter and the list
            // adapter, together with the row setting and the content map's values.
            listAdapter.updateData(item.typeD10Row, headerList, ArrayList(item.typeD10ContentMap.values))
        }

        /**
         * Every exit below records the click through trackViewOnClick exactly once, including each
         * early return, so analytics counts taps even when no callback fires.
         */
        @SensorsDataInstrumented
        fun onNavigatorClick(it: View) {
            // The early returns cover: no bound item, no layout manager, and no snapped view (for
            // example, an empty list).
            val item = item ?: return Unit.also { _ -> SensorsDataAutoTrackHelper.trackViewOnClick(it) }
            val layoutManager = viewPager.layoutManager ?: return Unit.also { _ -> SensorsDataAutoTrackHelper.trackViewOnClick(it) }
            val snapView = snapHelper.findSnapView(layoutManager)
                ?: return Unit.also { _ -> SensorsDataAutoTrackHelper.trackViewOnClick(it) }
            val position = layoutManager.getPosition(snapView)
            // Converts the snapped page index into the header map key at that index. For example,
            // keys [11, 25, 40] with page 1 centred give 25. An index beyond the keys ends the
            // click without calling onMoreClick.
            val contentId = item.typeD10HeaderMap.keys.toList()
                .getOrNull(position)
                ?: return Unit.also { _ -> SensorsDataAutoTrackHelper.trackViewOnClick(it) }
            rootAdapter.listener?.onMoreClick(contentId)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Same structure as TypeD4VH, with its own layout and list adapter: a title and a horizontal
     * grid whose row count comes from the item's header.
     */
    class TypeH4VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) : RecyclerView.ViewHolder(itemView) {
        val rootAdapter: SeriesStoreChannelAdapter
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val listAdapter: SeriesStoreChannelTypeH4ListAdapter = SeriesStoreChannelTypeH4ListAdapter()

        init {
            this.rootAdapter = rootAdapter

            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {
        }

        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null) {
                return
            }
            titleView.text = item.header.title
            // Rebuilt on each bind so header.rows can change between items. The value must be at
            // least 1.
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, item.header.rows, RecyclerView.HORIZONTAL, false)
            listAdapter.submitList(item.contentList)
        }
    }

    /**
     * 单列轮播 模版
     */
    class TypeH6VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Works like TypeD1VH, but adds a title and a tag list, and never reports page selection
         * to the listener.
         */
        val rootAdapter: SeriesStoreChannelAdapter

        val pageChangeCallback: ViewPager2.OnPageChangeCallback

        val titleView = itemView.findViewById<TextView>(R.id.titleView)

        val viewPager = itemView.findViewById<ViewPager2>(R.id.viewPager)

        val nameView = itemView.findViewById<TextView>(R.id.nameView)

        val tagListView = itemView.findViewById<TagListView>(R.id.tagListView)

        val descView = itemView.findViewById<TextView>(R.id.descView)

        val listAdapter = SeriesStoreChannelTypeH6ListAdapter()

        init {
            this.rootAdapter = rootAdapter

            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                // Refreshes name, description and tags from the page at currentItem. Nothing
                // changes if the adapter is missing or that item is null.
                override fun onPageSelected(position: Int) {
                    val adapter = viewPager.adapter as? SeriesStoreChannelTypeH6ListAdapter
                    if (adapter != null) {
                        val item = adapter.getItem(viewPager.currentItem)
                        if (item != null) {
                            nameView.text = item.seriesEntity.seriesName

                            descView.text = item.seriesEntity.description

                            // Tags are hidden when the series has no types, and shown otherwise.
                            if (item.seriesEntity.types.isNullOrEmpty()) {
                                tagListView.setGone()
                            } else {
                                tagListView.makeVisible()
                            }
                            // setTags is called in both branches, including with a null or empty
                            // list.
                            tagListView.setTags(item.seriesEntity.types)
                        }
                    }
                }
            }
            // Same rule as TypeD1VH: a tap on a side page scrolls to it, and a tap on the current
            // page fires onContentClick. Any exception in the handler is caught and ignored.
            listAdapter.setOnItemClickListener(object : SeriesStoreChannelTypeH6ListAdapter.OnItemClickListener {
                override fun onItemClick(adapter: SeriesStoreChannelTypeH6ListAdapter, view: View, position: Int) {
                    try {
                        val current = position - viewPager.currentItem
                        if (Math.abs(current) > 0) {
                            viewPager.setCurrentItem(position, true)
                        } else {
                            val item = adapter.getItem(position)
                            if (item != null) {
                                rootAdapter.listener?.onContentClick(position, item)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            })

            val pageTransformer = object : ViewPager2.PageTransformer {
                override fun transformPage(page: View, position: Float) {
                }
            }
            viewPager.adapter = listAdapter
            viewPager.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            viewPager.setPageTransformer(pageTransformer)
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps two pages on each side laid out so neighbouring pages stay drawn.
            viewPager.offscreenPageLimit = 2

            viewPager.registerOnPageChangeCallback(pageChangeCallback)
            (viewPager.getChildAt(0) as? RecyclerView)?.let {
                it.setHasFixedSize(true)
                it.itemAnimator = null
                // Unlike TypeD1VH, this carousel also turns off the overscroll glow of the
                // internal RecyclerView.
                it.overScrollMode = View.OVER_SCROLL_NEVER
            }
        }

        fun onRecycled() {
        }

        /**
         * A null or empty item leaves both title and pages unchanged. The page caption updates
         * only when onPageSelected fires.
         */
        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null || item.contentList.size == 0) {
                return
            }
            titleView.text = item.header.title
            listAdapter.setData(item.contentList)
        }
    }

    /**
     * Title plus a horizontal grid whose row count comes from header.rows. It binds in the same
     * way as TypeD4VH, with a different layout and list adapter.
     */
    class TypeH7VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) : RecyclerView.ViewHolder(itemView) {
        val rootAdapter: SeriesStoreChannelAdapter
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val listAdapter: SeriesStoreChannelTypeH7ListAdapter = SeriesStoreChannelTypeH7ListAdapter()

        init {
            this.rootAdapter = rootAdapter

            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {
        }

        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null) {
                return
            }
            titleView.text = item.header.title
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, item.header.rows, RecyclerView.HORIZONTAL, false)
            listAdapter.submitList(item.contentList)
        }
    }

    /**
     * Another title-plus-horizontal-grid template. Binding is identical to TypeH7VH apart from the
     * list adapter it uses.
     */
    class TypeH8VH(itemView: View, rootAdapter: SeriesStoreChannelAdapter) : RecyclerView.ViewHolder(itemView) {
        val rootAdapter: SeriesStoreChannelAdapter
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val listAdapter: SeriesStoreChannelTypeH8ListAdapter = SeriesStoreChannelTypeH8ListAdapter()

        init {
            this.rootAdapter = rootAdapter

            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {
        }

        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            if (item == null) {
                return
            }
            titleView.text = item.header.title
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, item.header.rows, RecyclerView.HORIZONTAL, false)
            listAdapter.submitList(item.contentList)
        }
    }

    /**
     * 横滑 模版
     */
    class TypeH14VH(itemView: View, adapter: SeriesStoreChannelAdapter) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Horizontal grid template that collapses its whole row when there is nothing to show.
         */
        val rootAdapter: SeriesStoreChannelAdapter
        val rootView = itemView.findViewById<View>(R.id.rootView)
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val listAdapter: SeriesStoreChannelTypeH14ListAdapter = SeriesStoreChannelTypeH14ListAdapter()

        init {
            this.rootAdapter = adapter

            listAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<SeriesStoreChannelItemContent> {
                override fun onClick(
                    adapter: BaseQuickAdapter<SeriesStoreChannelItemContent, *>,
                    view: View,
                    position: Int
                ) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        rootAdapter.listener?.onContentClick(position, item)
                    }
                }
            })

            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
        }

        fun onRecycled() {
        }

        fun bind(position: Int, item: SeriesStoreChannelItem?) {
            // Unlike the other grid templates, a null item or empty content hides the entire row
            // instead of leaving the old content in place.
            if (item == null || item.contentList.isNullOrEmpty()) {
                rootView.setGone()
                // Clears the inner list only if it still holds cells, so an empty row is not reset
                // again on every bind.
                if (listAdapter.items.isNotEmpty()) {
                    listAdapter.submitList(arrayListOf<SeriesStoreChannelItemContent>())
                }
                return
            }
            // Must be made visible again, because a holder that was hidden for empty data may be
            // reused for an item that has content.
            rootView.makeVisible()
            titleView.text = item.header.title
            // Rebuilt on each bind with header.rows as the span count of the horizontal grid; that
            // value must be at least 1.
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, item.header.rows, RecyclerView.HORIZONTAL, false)
            listAdapter.submitList(item.contentList)
        }

    }

}
