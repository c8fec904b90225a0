/*
 * Shows one store channel as a vertical list fed by SeriesStoreChannelViewModel. loadData asks for
 * the page at offset 0 and flags the next result to replace the list, while loadMore asks for the
 * page after loadMoreThreshold. observeLiveData sends each pageResult to applyData, which replaces
 * or appends rows, merges D10 blocks across pages and saves fresh pages back through the view
 * model. A running scrollOffset from the scroll listener drives the blurred banner, the status bar
 * text color and the recent-watch card. On later resumes and after a cached page, the first H14
 * row is refreshed through the view model and patched in applyLocalItem.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.imageloader.loadBlurredImage
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.LocalSeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelItem
import com.tormelin.moboshort.model.SeriesStoreChannelItemContent
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import com.tormelin.moboshort.model.WatchHistoryItemEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.common.CommonStateView
import com.tormelin.moboshort.ui.main.MainViewModel
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.RecyclerViewExposureHelper
import com.tormelin.moboshort.hideLoadMoreFooter
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.reloadTrailingLoadState
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.trackItemClick
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.core.util.isVisible
import com.tormelin.moboshort.core.util.isInvisible
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.getVisibleAreaPercent
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.launch

/**
 * 频道数据页面
 */
class SeriesStoreChannelFragment : SeriesStoreSubBaseFragment(), View.OnClickListener {
    /**
     * channelId, schemeId and channelName come from the arguments in onViewCreated; 0 stands for
     * an absent id, and refreshListItem does nothing while either id is 0.
     */
    private var channelId: Long = 0
    private var schemeId: Long = 0
    private var channelName: String = ""

    private val viewModel by lazy {
        getViewModel(SeriesStoreChannelViewModel::class.java)
    }
    /**
     * Screen width in pixels, used as the scroll distance past which the recent-watch card is
     * hidden.
     */
    private val screenWidth by lazy {
        DisplayUtil.screenWidth(CDApplication.appContext)
    }

    /**
     * The skipSeries value of the last page applied: it is the offset loadMore sends for the next
     * page and is stored with saved pages; -1 marks the end of data.
     */
    private var loadMoreThreshold = 0

    companion object {
        /**
         * The bundle keys written here must match the ones read back in onViewCreated.
         */
        fun newInstance(channelId: Long, schemeId: Long, channelName: String): SeriesStoreChannelFragment {
            val fragment = SeriesStoreChannelFragment()
            val args = Bundle()
            args.putLong("channelId", channelId)
            args.putLong("schemeId", schemeId)
            args.putString("channelName", channelName)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var adapter: SeriesStoreChannelAdapter
    private lateinit var adapterHelper: QuickAdapterHelper
    /**
     * Gates the toolbar and status bar changes in updateBannerViewState, so a paused page leaves
     * the shared system bars alone.
     */
    private var isResumed = false
    /**
     * The first onResume after creation skips refreshListItem, because onViewCreated has just
     * called loadData(true).
     */
    private var skipNextResume = true
    /**
     * Latest value from the activity's watch history; read by onClick and by the delayed
     * recentWatchUpdater.
     */
    private var watchHistoryItem: WatchHistoryItemEntity? = null
    private lateinit var stateView: CommonStateView
    private lateinit var bannerCoverRootView: View
    private lateinit var bannerCoverView: ImageView
    private lateinit var contentRootView: View
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    // watchHistory start
    private lateinit var watchHistoryView: ViewGroup
    private lateinit var watchHistoryCoverView: ImageView
    private lateinit var watchHistorySeriesNameView: TextView
    private lateinit var watchHistoryEpisNumView: TextView
    private lateinit var watchHistoryPlayBtn: TextView
    // watchHistory end

    private val bannerThresholdPx = 50.dpToPxInt()
    /**
     * Whether the first row is D1; null means updateBannerViewState recomputes it, so it is
     * cleared on refresh and resume when the first row may have changed.
     */
    private var isTypeD1Cached : Boolean? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_series_store_channel, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments fall back to 0 and an empty name.
        channelId = arguments?.getLong("channelId") ?:0L
        schemeId = arguments?.getLong("schemeId") ?:0L
        channelName = arguments?.getString("channelName") ?:""
        stateView = view.findViewById(R.id.stateView)
        bannerCoverRootView = view.findViewById(R.id.bannerCoverRootView)
        bannerCoverView = view.findViewById(R.id.bannerCoverView)
        contentRootView = view.findViewById(R.id.contentRootView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        watchHistoryView = view.findViewById(R.id.recentWatchView)
        watchHistoryView.setOnClickListener(this)
        watchHistoryCoverView = view.findViewById(R.id.recentWatchCoverView)
        watchHistorySeriesNameView = view.findViewById(R.id.recentWatchSeriesNameView)
        watchHistoryEpisNumView = view.findViewById(R.id.recentWatchEpisNumView)
        watchHistoryPlayBtn = view.findViewById(R.id.recentWatchPlayBtn)

        // The top padding follows the top safe inset, so the list starts below the status bar
        // while the banner behind it can run under it.
        contentRootView.doOnApplyWindowInsets { inset, padding, marginStart ->
            val top = inset.getTopSafeInsets().top
            contentRootView.updatePadding(top = top)
        }

        // A pull within 5 seconds of the previous pull only stops the spinner. For example, pulls
        // at 0 s, 3 s and 9 s load, skip and load, because 9000 - 3000 > 5000. lastRefreshTime is
        // updated on every pull, including skipped ones.
        swipeRefreshLayout.setOnRefreshListener {
            val currentTime = System.currentTimeMillis()
            val threshold = 5 * 1000 // 5秒防抖时间

            if (currentTime - lastRefreshTime > threshold) {
                // Clearing both caches makes updateBannerViewState re-read the new first row and
                // re-apply the status bar color.
                statusBarDark = null
                isTypeD1Cached = null
                loadData(false)
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
            lastRefreshTime = currentTime
        }

        swipeRefreshLayout.isRefreshing = true
        // The adapter shares viewPool, whose limits are set further down.
        adapter = SeriesStoreChannelAdapter(this.viewLifecycleOwner, viewPool)
        adapter.listener = object : SeriesStoreChannelAdapter.OnAdapterListener {
            override fun onMoreClick(channelId: Long) {
                // The channel id is posted on the "goToSeriesStoreRank" bus for whoever switches
                // to the rank page.
                LiveEventBus.get<Long>("goToSeriesStoreRank").post(channelId)
            }
            override fun onContentClick(
                position: Int,
                item: SeriesStoreChannelItemContent
            ) {
                PlayVideoActivity.startPlayVideo(
                    adapter.context,
                    item.seriesEntity.seriesId,
                    watchSourcePage = SAEvent.getSourceEvent()
                )
                // Playback has already started, so if the row is gone only the click tracking is
                // skipped.
                val seriesStoreChannelItem = adapter.getItem(position) ?: return
                SensorsDataHelper.trackItemClick(
                    item.seriesEntity,
                    SAEvent.getSourceEvent(),
                    SAEvent.getClickEvent(),
                    channelId = channelId.toString(),
                    channelName = channelName,
                    listId = seriesStoreChannelItem.header.listId.toString(),
                    listStyle = seriesStoreChannelItem.header.style,
                    listName = seriesStoreChannelItem.header.title,
                    listIndex = position + 1,
                    activityId = item.activityId,
                    eventStrategyId = item.strategyId,
                    groupId = item.groupId,
                    programmeId = schemeId.toString()
                )
            }

            override fun onContentSelected(
                position: Int,
                item: SeriesStoreChannelItemContent
            ) {
                // The blurred background follows the selected content only while the banner is
                // showing.
                if (bannerCoverRootView.isVisible()) {
                    bannerCoverView.loadBlurredImage(item.seriesEntity.coverUrl)
                }
            }

        }
        val loadMoreAdapter = CommonRVLoadMoreAdapter()
        // Both the automatic load and the retry after an error call loadMore with the current
        // threshold.
        loadMoreAdapter.setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
            override fun onLoad() {
                loadMore()
            }
            override fun onFailRetry() {
                loadMore()
            }
        })
        // The helper wraps the adapter with the trailing load-state footer, and the RecyclerView
        // gets that combined adapter.
        adapterHelper = QuickAdapterHelper.Builder(adapter)
            .setTrailingLoadStateAdapter(loadMoreAdapter)
            .build()
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapterHelper.adapter
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)
        // 实例化 RecyclerViewExposureHelper 并传入相应的参数
        RecyclerViewExposureHelper(recyclerView, 1, object : RecyclerViewExposureHelper.OnExposureListener {
            // Receives the adapter positions that became exposed.
            override fun onExposure(exposurePositionList: ArrayList<Int>) {
                reportExposure(exposurePositionList)
            }
        }, this.viewLifecycleOwner)
        observeLiveData()
        loadData(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelPendingUpdate()

        // Clearing the pool releases the pooled holders together with the views of this view
        // instance.
        viewPool.clear()
        recyclerView.removeOnScrollListener(scrollListener)
        recyclerView.adapter = null
        swipeRefreshLayout.setOnRefreshListener(null)
        adapter.listener = null
        // Listeners and the adapter are detached here, so nothing keeps calling into views that
        // are being destroyed.
        recyclerView.removeOnApplyWindowInsetsListener()
    }

    /**
     * The scroll offset is saved per channel, and applyData scrolls back to it when it shows a
     * cached page.
     */
    override fun onPause() {
        super.onPause()
        isResumed = false
        AppBizDataManager.saveScrollOffset(channelId, scrollOffset)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // The navigation bar and status bar text are reset to dark. Then statusBarDark is cleared,
        // so updateBannerViewState switches the status bar to light text if the banner is showing.
        systemBar.setNavigationBarColor(Color.WHITE)
        systemBar.setNavigationBarTextColorDark(true)
        systemBar.setStatusBarTextColorDark(true)
        statusBarDark = null
        isTypeD1Cached = null
        updateBannerViewState()
        if (skipNextResume) {
            skipNextResume = false
            return
        }
        refreshListItem()
    }

    /**
     * Set by loadData and consumed by the next applyData call, so the first page after a load
     * replaces the list and later pages append.
     */
    private var replaceOnNextFetch = false
    private fun observeLiveData() {
        viewModel.pageResult.observe(viewLifecycleOwner) {
            // The spinner stops on every result, Loading included.
            swipeRefreshLayout.isRefreshing = false
            when (it) {
                is ViewResult.Loading -> {
                    stateView.showContent()
                }

                is ViewResult.Success -> {
                    stateView.showContent()
                    // A Success that has no data ends paging with the no-more footer.
                    it.data?.let {
                        applyData(it)
                    } ?: run {
                        adapterHelper.showNoMoreDataIdle()
                    }
                }

                is ViewResult.Error -> {
                    // After an error the next pull is always allowed. The footer shows the error,
                    // and its retry calls loadMore.
                    lastRefreshTime = 0
                    adapterHelper.trailingLoadState = LoadState.Error(Exception(it.message))
                }
            }
        }
        activityViewModel.watchHistoryLiveData.observe(viewLifecycleOwner) {
            watchHistoryItem = it
            updateWatchHistoryView(it)
        }
        viewModel.localItemLiveData.observe(viewLifecycleOwner) {
            applyLocalItem(it)
        }
    }

    /**
     * Starts from offset 0 and hides the footer until the result sets it again.
     */
    private fun loadData(isStart: Boolean) {
        adapterHelper.hideLoadMoreFooter()
        swipeRefreshLayout.isRefreshing = true
        replaceOnNextFetch = true
        viewModel.loadChannel(channelId, schemeId, 0, isStart)
        // On the first load the card is filled from the current history value at once, without
        // waiting for the observer.
        if (isStart) {
            watchHistoryItem = activityViewModel.watchHistoryLiveData.value
            updateWatchHistoryView(watchHistoryItem)
        }
    }

    private fun loadMore() {
        viewModel.loadChannel(channelId, schemeId, loadMoreThreshold, false)
    }

    /**
     * For each exposed position, finds the row item and its view and tracks every content visible
     * inside it. A position with no item or no laid-out view is skipped.
     */
    private fun reportExposure(exposurePositionList: ArrayList<Int>) {
        // The exposure work runs on the main thread, which owns the adapter and the views it reads.
        // Any exception ends the rest of the batch without reporting it.
        viewLifecycleOwner.lifecycleScope.launch {
            // The local channelId is the field as a string, shadowing the Long field inside the
            // coroutine.
            val channelId = channelId.toString()
            try {
                exposurePositionList.forEach { position ->
                    val item = adapter.getItem(position) ?: return@forEach
                    (recyclerView.layoutManager?.findViewByPosition(position) ?: return@forEach).let { view ->
                        val itemContentList = collectItemContents(view)
                        itemContentList.forEach {
                            it.let {
                                //顶部栏目曝光
                                SensorsDataHelper.trackItemExposure(
                                    it.seriesEntity,
                                    pageEvent = SAEvent.getSourceEvent(),
                                    elementEvent = SAEvent.getClickEvent(),
                                    channelId = channelId,
                                    channelName = channelName,
                                    listId = item.header.listId.toString(),
                                    listStyle = item.header.style,
                                    listName = item.header.title,
                                    listIndex = position + 1,
                                    activityId = it.activityId,
                                    eventStrategyId = it.strategyId,
                                    groupId = it.groupId,
                                    programmeId = schemeId.toString()
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Walks the view tree depth first and returns children's tags before the view's own. A view's
     * tag counts only when at least 7 percent of the view is visible, but its children are still
     * visited when it is not. A null root yields an empty list.
     */
    private fun collectItemContents(rootView: View?): ArrayList<SeriesStoreChannelItemContent> {
        val result = arrayListOf<SeriesStoreChannelItemContent>()
        if (rootView == null) return result

        var current : SeriesStoreChannelItemContent? = null
        // 只有当这个View自身可见时，才尝试获取它的Tag
        if (rootView.getVisibleAreaPercent() >= 7) {
            current = rootView.getTag(R.id.view_tag_series_store_channel_item) as? SeriesStoreChannelItemContent
        }

        // 递归收集子 View 的 Tag
        if (rootView is ViewGroup) {
            for (index in 0 until rootView.childCount) {
                result.addAll(collectItemContents(rootView.getChildAt(index)))
            }
        }

        // 最后，如果当前视图有 Tag，就添加到结果中
        current?.let(result::add)

        return result
    }

    // 追看
    fun updateWatchHistoryView(historyEntity: WatchHistoryItemEntity?) {
        if (historyEntity == null) {
            watchHistoryView.setGone()
        } else {
            watchHistoryView.makeVisible()
            watchHistoryCoverView.loadImage(historyEntity.coverUrl)
            watchHistorySeriesNameView.text = historyEntity.seriesName
            watchHistoryEpisNumView.text = AppBizUtil.getFormattedString(watchHistoryEpisNumView.context, R.string.watched_ep,historyEntity.watchNum)
        }
    }

    fun applyData(data: SeriesStoreChannelPage) {
        // The threshold is updated before the empty check, so even an empty page changes the next
        // offset.
        loadMoreThreshold = data.skipSeries

        // Reads and clears the flag in one step, so only one page per load replaces the list.
        val isReplace = if (replaceOnNextFetch) {
            replaceOnNextFetch = false
            true
        } else {
            false
        }
        // An empty page leaves the list as it is, ends paging and saves nothing.
        if (data.itemList.isNullOrEmpty()) {
            adapterHelper.showNoMoreDataIdle()
        } else {
            if (isReplace) {
                adapter.submitList(data.itemList)
            } else {
                // When an appended page starts with a D10 block and the list already ends with
                // one, the two are merged into a single row. For example, if the last row holds
                // list 7 and the new first item holds lists 9 and 10, their headers and contents
                // are added to the last row's maps. The rest of the page is then appended as usual.
                val spTypeD10 = data.itemList[0]
                val lastItemTypeD10 = adapter.getItem(adapter.itemCount - 1)
                // If there is no last row, or either side is not D10, the page is simply appended.
                if (lastItemTypeD10 != null && lastItemTypeD10.header.isTypeD10() && spTypeD10.header.isTypeD10()) {
                    // 在原有的基础上扩容，则需要追加一部分
                    lastItemTypeD10.typeD10HeaderMap.putAll(spTypeD10.typeD10HeaderMap)
                    lastItemTypeD10.typeD10ContentMap.putAll(spTypeD10.typeD10ContentMap)
                    // 合集分布的行数
                    if (lastItemTypeD10.typeD10Row < spTypeD10.header.rows) {
                        lastItemTypeD10.typeD10Row = spTypeD10.header.rows
                    }
                    // Rebinds only the merged row, because its maps changed in place.
                    adapter.notifyItemChanged(adapter.itemCount - 1)

                    adapter.addAll(data.itemList.subList(1, data.itemList.size))
                } else {
                    adapter.addAll(data.itemList)
                }
            }

            // -1 means the server has no further pages; any other value leaves the footer ready to
            // load more.
            if (data.skipSeries == -1) {
                adapterHelper.showNoMoreDataIdle()
            } else {
                adapterHelper.showLoadMoreIdle()
            }
            adapterHelper.reloadTrailingLoadState()
            updateBannerViewState()
            // A cached page scrolls back to the saved offset and then refreshes the H14 row. A
            // fresh page is saved as a new list of all current adapter rows, flagged as cache, for
            // later use.
            if (data.isCache) {
                val scrollOffset = AppBizDataManager.getCachedScrollOffset(data.channelId)
                if (scrollOffset > 0) {
                    (recyclerView as? RecyclerView)?.scrollBy(0, scrollOffset)
                }
                refreshListItem()
            } else {
                viewModel.saveChannelPage(channelId, schemeId, SeriesStoreChannelPage(loadMoreThreshold, data.channelId,  ArrayList<SeriesStoreChannelItem>(adapter.items),true))
            }
        }
    }

    /**
     * Asks the view model to reload the first H14 row of any listId, and the answer comes back
     * through localItemLiveData to applyLocalItem.
     */
    private fun refreshListItem() {
        if (schemeId != 0L && channelId != 0L) {
            val index = itemIndexOf()
            if (index != -1) {
                val contentItem = adapter.getItem(index)
                contentItem?.run {
                    viewModel.refreshChannelItem(schemeId, channelId, header.listId)
                }
            }
        }
    }

    /**
     * Time in milliseconds of the last pull-to-refresh, used for the 5-second gate.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Sum of vertical scroll deltas since the view was created. It approximates the distance from
     * the top and is saved in onPause.
     */
    private var scrollOffset = 0
    /**
     * Banner state last applied to the status bar; null forces the next update to apply it again.
     */
    private var statusBarDark: Boolean? = null
    /**
     * The runnable currently posted on the main handler, kept so it can be removed before it runs.
     */
    private var pendingUpdate: Runnable? = null
    private fun cancelPendingUpdate() {
        pendingUpdate?.let {
            AppGlobal.getMainHandler().removeCallbacks(it)
            pendingUpdate = null
        }
    }

    /**
     * Shows the card again from watchHistoryItem after onScrolled hid it, and always clears
     * pendingUpdate, even when the update throws.
     */
    private val recentWatchUpdater = Runnable {
        try {
            updateWatchHistoryView(watchHistoryItem)
        } catch (e: Exception) {
        } finally {
            pendingUpdate = null
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Each time scrolling settles, the 5-second timer for bringing back the card is
            // restarted.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                cancelPendingUpdate()
                pendingUpdate = recentWatchUpdater
                // 延迟 5 秒执行
                AppGlobal.getMainHandler().postDelayed(pendingUpdate!!, 5000)
            }
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // The offset and banner update before the dy check, so layout passes with dy 0 still
            // refresh the banner.
            scrollOffset += dy
            updateBannerViewState()

            if (dy == 0) return

            // Any vertical movement cancels the pending restore, but the card hides only past
            // screenWidth. With screenWidth 1080, the card goes once the offset exceeds 1080 and
            // returns 5 seconds after scrolling stops.
            cancelPendingUpdate()
            if (scrollOffset > screenWidth) {
                hideWatchHistoryView()
            }
        }
    }

    /**
     * The banner shows only when the first row is D1 and scrollOffset is below bannerThresholdPx.
     * With a threshold of 150, an offset of 149 shows it and 150 makes it invisible, keeping its
     * space.
     */
    private fun updateBannerViewState() {
        var isShowBannerView = false
        if (isTypeD1Cached == null) {
            // A null result, such as for an empty list, counts as not D1 and stays uncached, so
            // the next call asks again.
            isTypeD1Cached = this.isFirstItemTypeD1()
        }
        if (isTypeD1Cached == true && scrollOffset < bannerThresholdPx) {
            if (!bannerCoverRootView.isVisible()) bannerCoverRootView.makeVisible()
            isShowBannerView = true
        } else if (!bannerCoverRootView.isInvisible()) {
            bannerCoverRootView.setInvisible()
        }

        // The toolbar listener hears every call while resumed, but the status bar changes only
        // when the banner state flips: light text over the banner, dark text otherwise.
        if (isResumed) {
            getSpecialToolbarListener()?.onSpecialToolbarChanged(isShowBannerView)
            if (statusBarDark != isShowBannerView) {
                if (isShowBannerView) {
                    systemBar.setStatusBarTextColorDark(false) // 白色字体
                } else {
                    systemBar.setStatusBarTextColorDark(true)// 黑色字体
                }
                statusBarDark = isShowBannerView
            }
        }
    }

    // 缓存
    private val viewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(1, 1)
        setMaxRecycledViews(200310332, 20)
    }
    /**
     * Only the recent-watch card is handled. It opens the saved episode and does nothing when
     * there is no history item.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.recentWatchView -> {
                watchHistoryItem?.let {
                    PlayVideoActivity.startPlayVideo(
                        context,
                        it.seriesId,
                        startPlayEpisId = it.episId,
                        watchSourcePage = SAEvent.getSourceEvent(),
                        watchSourceWidget = SAEvent.playEvent)
                }
            }
        }
    }

    /**
     * Activity-scoped MainViewModel, the source of the watch history shared with other screens.
     */
    private val activityViewModel by lazy {
        getActivityViewModel(MainViewModel::class.java)
    }

    /**
     * Index of the first H14 row whose listId matches, where the default -1 matches any row;
     * returns -1 when none matches.
     */
    private fun itemIndexOf(listId: Long = -1): Int {
        return adapter.items.indexOfFirst {
            it.header.isTypeH14() && (listId == -1L || it.header.listId == listId)
        }
    }

    /**
     * A null result empties that row's contents but keeps its header; otherwise both header and
     * contents are replaced. The row is then rebound and the whole list is saved again as cache.
     */
    private fun applyLocalItem(item: LocalSeriesStoreChannelItem) {
        val index = itemIndexOf(item.listId)
        if (index != -1) {
            adapter.getItem(index)?.run {
                if (item.seriesStoreChannelItem == null) {
                    contentList = arrayListOf()
                } else {
                    header = item.seriesStoreChannelItem.header
                    contentList = item.seriesStoreChannelItem.contentList
                }
                adapter.notifyItemChanged(index)
                viewModel.saveChannelPage(channelId, schemeId, SeriesStoreChannelPage(loadMoreThreshold, channelId,  ArrayList<SeriesStoreChannelItem>(adapter.items),true))
            }
        }
    }

    /**
     * Returns null when there is no first row, and false when reading it throws.
     */
    private fun isFirstItemTypeD1(): Boolean? {
        return try {
            adapter.getItem(0)?.header?.isTypeD1()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Hides the card by removing it from the layout; recentWatchUpdater shows it again later.
     */
    private fun hideWatchHistoryView() {
        watchHistoryView.setGone()
    }
}
