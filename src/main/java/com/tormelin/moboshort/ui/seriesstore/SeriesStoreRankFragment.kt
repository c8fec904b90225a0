/*
 * Shows a tabbed ranking screen: the view model loads the rank tabs, and each successful result
 * rebuilds the tab indicator and the ViewPager2 pages from that list. A page change callback
 * forwards pager movement to the MagicIndicator, and tab clicks jump the pager, so the two stay in
 * step. A positive AppBizDataManager.pendingListId picks the tab to open. It is read and cleared
 * once, either when tabs are set up or on resume after they are loaded.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreRankTabEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.common.CommonStateView
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class SeriesStoreRankFragment : SeriesStoreSubBaseFragment() {

    /**
     * Nullable so onDestroyView can drop the adapter together with the pager's reference to it.
     */
    private var pagerAdapter: SeriesStoreRankPagerAdapter? = null
    private lateinit var commonNavigator: CommonNavigator
    private lateinit var viewPager: ViewPager2
    private lateinit var magicIndicator: MagicIndicator
    private lateinit var contentRootView: View
    private lateinit var stateView: CommonStateView

    private var channelId: Long = 0L
    private var schemeId: Long = 0L
    private var channelName: String = ""

    private var indicatorAdapter: SeriesStoreRankViewPagerIndicatorAdapter =
        SeriesStoreRankViewPagerIndicatorAdapter(arrayListOf())
    /**
     * Empty until the first successful load. restoreTabSelection relies on that emptiness to do
     * nothing before tabs exist.
     */
    private var tabList = arrayListOf<SeriesStoreRankTabEntity>()

    private val viewModel: SeriesStoreRankViewModel by lazy {
        getViewModel(SeriesStoreRankViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {  
        return inflater.inflate(R.layout.fragment_series_store_rank, container, false)  
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the listener and pager hooks here stops callbacks that capture this fragment
        // from outliving its view.
        indicatorAdapter.setOnTabItemClickListener(null)
        viewPager.unregisterOnPageChangeCallback(pageChangeListener)
        viewPager.adapter = null
        pagerAdapter = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        getSpecialToolbarListener()?.onSpecialToolbarChanged(isSpecial = false)
        getSystemBar().setStatusBarTextColorDark(true)

        restoreTabSelection()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments fall back to 0 and an empty name, the same defaults newInstance would
        // never produce.
        channelId = arguments?.getLong("channelId", 0L) ?: 0L
        schemeId = arguments?.getLong("schemeId", 0L) ?: 0L
        channelName = arguments?.getString("channelName", "") ?: ""
        
        stateView = view.findViewById(R.id.stateView)

        contentRootView = view.findViewById(R.id.contentRootView)

        magicIndicator = view.findViewById(R.id.rankTabIndicator)
        viewPager = view.findViewById(R.id.viewPager)


        // The top padding is replaced by the top safe inset rather than added to the initial
        // padding, so the content sits just below the status bar.
        contentRootView.doOnApplyWindowInsets { compat, initialPadding, initialMargin ->
            val topInset = compat.getTopSafeInsets().top
            contentRootView.updatePadding(top = topInset)
        }

        // Retry only reloads the tabs. The outcome arrives through the tabsLiveData observer like
        // the first load.
        stateView.configureRetry(false, needRetry = true, retryListener = object : CommonStateView.OnRetryListener {
            override fun onRetry() {
                viewModel.loadTabs()
            }
        })

        //Indicator ===========================================================
        commonNavigator = CommonNavigator(view.context)
        // With adjust mode off, tabs keep their own widths and the strip scrolls, instead of
        // splitting the width evenly.
        commonNavigator.setAdjustMode(false)

        //ViewPager ==========================================================
        viewPager.let {
            it.offscreenPageLimit = 1
            it.registerOnPageChangeCallback(pageChangeListener)
            // ViewPager2's first child is its internal RecyclerView. The safe cast leaves the
            // pager untouched if that is not the case.
            val recyclerView = it.getChildAt(0) as? RecyclerView
            recyclerView?.let { rv ->
                rv.itemAnimator = null
                rv.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            }
        }
        // Observing after the call still works, because LiveData hands its latest value to a new
        // observer.
        viewModel.loadTabs()

        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.tabsLiveData.observe(viewLifecycleOwner) { viewResult: ViewResult<*> ->
            when (viewResult) {
                is ViewResult.Error -> {
                    val errInfo = viewResult.message
                    // A null or blank message falls back to the state view's default error text.
                    if (!errInfo.isNullOrBlank()) {
                        stateView.showError(viewResult.message)
                    } else {
                        stateView.showError()
                    }
                }
                is ViewResult.Loading -> {
                    // Loading shows the content area, not a separate loading state.
                    stateView.showContent()
                }
                is ViewResult.Success -> {
                    stateView.showContent()
                    (viewResult.data as ArrayList<SeriesStoreRankTabEntity>?)?.let { setupTabs(it) }
                }
            }
        }
    }

    private fun setupTabs(tabList: ArrayList<SeriesStoreRankTabEntity>) {
        this.tabList = tabList
        // The old adapter's listener is detached before a new adapter is built from the fresh
        // list.
        indicatorAdapter.setOnTabItemClickListener(null)
        indicatorAdapter = SeriesStoreRankViewPagerIndicatorAdapter(this.tabList)
        // 设置标签点击监听器，处理标签点击事件，更新ViewPager选择的页面
        indicatorAdapter.setOnTabItemClickListener(tabClickListener)
        commonNavigator.adapter = indicatorAdapter
        magicIndicator.navigator = commonNavigator

        // This fragment hosts the pages, so the child fragments follow its lifecycle.
        pagerAdapter = SeriesStoreRankPagerAdapter(this.tabList, channelName, this, schemeId)
        viewPager.adapter = pagerAdapter

        // This consumes any pending list id, so a later restoreTabSelection sees nothing pending.
        val targetIndex = findTargetTabIndex()
        viewPager.setCurrentItem(targetIndex, false)
    }

    // 恢复到 tabList 中 listId 对应的 tab
    private fun restoreTabSelection() {
        // If tabs are not loaded yet, the pending id is left in place for setupTabs to consume.
        if (AppBizDataManager.pendingListId <= 0L) return
        if (tabList.isEmpty()) return
        val targetIndex = findTargetTabIndex()
        if (targetIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(targetIndex, false)
        }
    }

    /**
     * Returns the index of the tab whose listId equals the pending id, or 0. Any positive pending
     * id is cleared even when no tab matches. For example, with pending 42 and listIds [10, 42,
     * 7], the result is 1 and pending becomes 0, so the next resume keeps the user's tab.
     */
    private fun findTargetTabIndex(): Int {
        val pendingListId = AppBizDataManager.pendingListId
        if (pendingListId <= 0L) return 0
        AppBizDataManager.pendingListId = 0L
        tabList.forEachIndexed { index, tab ->
            if (tab.listId == pendingListId) {
                return index
            }
        }
        return 0
    }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            magicIndicator.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            magicIndicator.onPageSelected(position)
            // Reporting a zero offset right after selection snaps the indicator onto the chosen
            // tab.
            magicIndicator.onPageScrolled(position, 0F, 0)

            val navigator = magicIndicator.navigator
            (navigator as? CommonNavigator)?.let { commonNavigatorLocal ->
                commonNavigatorLocal.post {
                    // The relayout is posted to a later frame. The navigator is re-read because
                    // setupTabs may have replaced it meanwhile. Any exception from the relayout is
                    // swallowed by runCatching.
                    runCatching {
                        val navigatorInner = magicIndicator.navigator
                        (navigatorInner as? CommonNavigator)?.requestLayout()
                    }
                }
            }
        }
    }

    private val tabClickListener = object : SeriesStoreRankViewPagerIndicatorAdapter.OnTabItemClickListener {
        override fun onTabItemClick(v: View?, index: Int) {
            // Jumps without smooth scrolling, so no intermediate pages scroll past.
            viewPager.setCurrentItem(index, false)
        }
    }

    companion object {
        /**
         * The bundle keys must match the ones read in onViewCreated.
         */
        fun newInstance(channelId: Long, schemeId:Long, channelName: String) = SeriesStoreRankFragment().apply {
            arguments = Bundle().apply {
                putLong("channelId", channelId)
                putLong("schemeId", schemeId)
                putString("channelName", channelName)
            }
        }
    }
}
