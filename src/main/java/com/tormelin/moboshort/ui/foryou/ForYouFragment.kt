/*
 * Shows a vertically paged feed of series in a ViewPager2, with each list item given to
 * ForYouListAdapter as a ForYouPlayFragment page, and loads the list from
 * ForYouViewModel.getForYouList with a paging cursor. refresh() requests cursor 0 and sets
 * refreshing, so the next successful result replaces the list; loadMore() requests from the stored
 * cursor, and that result is appended. The LiveData observer clears the loading flags on every
 * result, and bindData stores the next cursor. Pull-to-refresh is throttled to one request per 5
 * seconds. The search button and bonus center entry open their screens and report click and
 * exposure events.
 */
package com.tormelin.moboshort.ui.foryou

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.ForYouListApiEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.trackElementClick
import com.tormelin.moboshort.trackElementExposure
import com.tormelin.moboshort.ui.bonuscenter.BonusCenterActivity
import com.tormelin.moboshort.ui.main.MainPageBaseFragment
import com.tormelin.moboshort.ui.search.SearchActivity
import com.tormelin.moboshort.ui.seriesstore.SeriesStoreBonusCenterEntryView
import com.jeremyliao.liveeventbus.LiveEventBus

class ForYouFragment : MainPageBaseFragment() {

    companion object {
        fun newInstance(): ForYouFragment {
            val fragment = ForYouFragment()
            return fragment
        }
    }

    private val viewModel: ForYouViewModel by lazy { getViewModel(ForYouViewModel::class.java) }
    private lateinit var viewPager: ViewPager2

    private lateinit var adapter: ForYouListAdapter
    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Set only by refresh(), so that bindData replaces the adapter's list instead of appending to
     * it.
     */
    private var refreshing = false
    /**
     * Reset to 0 on error so the next pull is not throttled.
     */
    private var lastRefreshTime = 0L
    private var loadingMore = false //加载更多中
    private fun loadMore() {
        // Prevents duplicate page requests while one is pending; the flag is cleared when any
        // Success or Error result arrives.
        if (loadingMore) return
        // A cursor of -1 stops all further paging requests until a refresh loads a new cursor.
        if (skipSeries == -1) return
        loadingMore = true
        viewModel.getForYouList(skipSeries)
    }

    /**
     * Taken from skipSeries in each response; 0 asks for the first page.
     */
    private var skipSeries = 0  // 用于记录分页数据的游标

    private val navBarColor = Color.parseColor("#111111")

    override fun getNavigationBarColor(): Int {
        return navBarColor
    }

    private lateinit var searchBtn: View
    private lateinit var bonusCenterEntryView: SeriesStoreBonusCenterEntryView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_for_you, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindViews(view)
        observeViewModel()
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the fragment-backed adapter from the pager before the view is torn down.
        viewPager.setAdapter(null)
        searchBtn.removeOnApplyWindowInsetsListener()
    }

    override fun onResume() {
        super.onResume()
        // Bar colours are applied again on every resume, not once at creation.
        systemBar.setStatusBarTextColorDark(true)
        systemBar.setNavigationBarColor(getNavigationBarColor())
        systemBar.setNavigationBarTextColorDark(true)
        trackPageShow()
    }

    private fun bindViews(view: View) {
        viewPager = view.findViewById(R.id.viewPager)
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        refreshLayout.apply {
            setOnRefreshListener {
                val currentTimeMillis = System.currentTimeMillis()
                // Example: a pull at 10,000 ms after one at 7,000 ms gives 3,000 ≤ 5000, so the
                // spinner is hidden and nothing is requested. lastRefreshTime is still set to
                // 10,000, so repeated quick pulls keep pushing the window forward.
                if (currentTimeMillis - lastRefreshTime > 5000) {
                    refresh()
                } else {
                    setRefreshing(false)
                }
                lastRefreshTime = currentTimeMillis
            }
            setRefreshing(true) // 首次加载时显示刷新动画
        }

        adapter = ForYouListAdapter(this@ForYouFragment)
        viewPager.apply {
            adapter = this@ForYouFragment.adapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Example: with 10 items, selecting position 8 gives 10 − 8 = 2, so the next
                    // page is requested. Position 0 is excluded, so a list of one or two items
                    // does not page on its first page.
                    if (this@ForYouFragment.adapter.itemCount - position <= 2 && position != 0) {
                        loadMore()
                    }
                }
            })
            // Keeps one neighbouring page on each side alive.
            offscreenPageLimit = 1

            // 获取内部 RecyclerView 并设置缓存数量
            val recyclerView = getChildAt(0) as? RecyclerView
            recyclerView?.setItemViewCacheSize(0)  // 设为0禁用缓存
        }

        searchBtn = view.findViewById(R.id.searchBtn)
        // Top padding is 14dp plus the top safe inset and is recomputed each time insets are
        // applied; onDestroyView removes the listener.
        searchBtn.doOnApplyWindowInsets { windowInsets, padding, margin ->
            searchBtn.updatePadding(
                top = (14.dpToPxInt() + windowInsets.getTopSafeInsets().top)
            )
        }
        searchBtn.setThrottleClickListener({
            SearchActivity.start(it.context)
            SensorsDataHelper.trackElementClick(
                SAEvent.forYouPage(),
                SAEvent.searchElement(),
            )
        })
        bonusCenterEntryView = view.findViewById(R.id.bonusCenterEntryView)
        bonusCenterEntryView.setThrottleClickListener({
            BonusCenterActivity.start(it.context)
            SensorsDataHelper.trackElementClick(
                SAEvent.forYouPage(),
                SAEvent.bonusCenterElement(),
            )
        })
        bonusCenterEntryView.setHasCheckIn(AppBizDataManager.getBonusApiEntity())
    }

    private fun observeViewModel() {
        viewModel.forYouListLiveData.observe(viewLifecycleOwner) { result ->
            refreshLayout.isRefreshing = false

            when (result) {
                is ViewResult.Loading -> {}
                is ViewResult.Success -> result.data?.let { bindData(it) } ?: run {
                    loadingMore = false
                    refreshing = false
                }

                is ViewResult.Error -> {
                    lastRefreshTime = 0L
                    loadingMore = false
                    refreshing = false
                }
            }
        }
        // Later check-in state comes from this event bus key; the initial state was read from
        // AppBizDataManager in bindViews.
        LiveEventBus.get<BonusApiEntity?>("updateBonusCenterData")
            .observe(viewLifecycleOwner) { tt ->
                bonusCenterEntryView.setHasCheckIn(tt)
            }
    }

    private fun bindData(json: ForYouListApiEntity) {
        // The cursor is stored before the empty check, so an empty page still moves or ends
        // paging.
        skipSeries = json.skipSeries
        var shouldResetList = false
        loadingMore = false
        if (refreshing) {
            refreshing = false
            shouldResetList = true
        }

        // An empty result after a refresh leaves the old items on screen, although refreshing has
        // already been cleared.
        if (json.contentList == null || json.contentList.isEmpty()) return
        if (shouldResetList) {
            // setItems starts a new item-id generation in the adapter, so pages of the old list
            // are not reused for the same positions.
            adapter.setItems(json.contentList)
        } else {
            adapter.addItems(json.contentList)
        }
    }

    private fun refresh() {
        refreshLayout.setRefreshing(true)
        refreshing = true
        // Cursor 0 restarts paging from the first page.
        viewModel.getForYouList(0)
    }

    /**
     * Both entry exposures are reported on every resume.
     */
    private fun trackPageShow() {
        SensorsDataHelper.trackElementExposure(
            SAEvent.forYouPage(),
            SAEvent.bonusCenterElement(),
        )
        SensorsDataHelper.trackElementExposure(
            SAEvent.forYouPage(),
            SAEvent.searchElement()
        )
    }
}
