/*
 * Shows the series store screen: a toolbar with a rotating search hint, a bonus center entry and a
 * tab indicator, above a ViewPager2 with one page per channel. onViewCreated binds the views,
 * shows a placeholder image and asks the view model for tabs and search hints. The LiveData
 * observers feed the results back through updateTabs and updateSearchHints. updateTabs refills the
 * shared tabItems list and rebuilds both the indicator adapter and the pager adapter around it.
 * Pages report toolbar style changes through statusBarColorListener, which restyles the indicator
 * only while the fragment is resumed.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.LocalSeriesStoreTabItem
import com.tormelin.moboshort.model.SeriesStoreTabEntity
import com.tormelin.moboshort.model.SeriesStoreTabListApiEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.trackElementClick
import com.tormelin.moboshort.trackElementExposure
import com.tormelin.moboshort.ui.bonuscenter.BonusCenterActivity
import com.tormelin.moboshort.ui.common.CommonStateView
import com.tormelin.moboshort.ui.main.MainPageBaseFragment
import com.tormelin.moboshort.ui.search.SearchActivity
import com.gongwen.marqueen.MarqueeView
import com.jeremyliao.liveeventbus.LiveEventBus
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class SeriesStoreFragment : MainPageBaseFragment() {

    companion object {

        fun newInstance(): SeriesStoreFragment = SeriesStoreFragment()
    }

    /**
     * Passed to each SeriesStorePagerAdapter, which calls it with whether the indicator should use
     * its special style.
     */
    interface OnSpecialToolbarListener {

        fun onSpecialToolbarChanged(isSpecial: Boolean)
    }

    private val viewModel: SeriesStoreViewModel by lazy { getViewModel(SeriesStoreViewModel::class.java) }
    private var holderView: ImageView? = null
    private var stateView: CommonStateView? = null
    private var marqueeFactory: SeriesStoreSearchMarqueeFactory? = null
    private var toolbarRootView: View? = null
    private var bonusCenterEntryView: SeriesStoreBonusCenterEntryView? = null
    private var viewPagerIndicator: MagicIndicator? = null
    private var searchGroupView: View? = null
    private var searchIconView: ImageView? = null
    private var searchMarqueeView: MarqueeView<TextView, String>? = null
    private var contentViewPager: ViewPager2? = null
    private var pagerAdapter: SeriesStorePagerAdapter? = null
    private var commonNavigator: CommonNavigator? = null
    /**
     * Holds the last style value reported by a page. It is applied to the indicator only while
     * isPageResumed is true.
     */
    private var specialToolbarActive = false
    /**
     * Set true in onResume and false after super.onPause, so updateStatusBarColor does nothing
     * while the page is not resumed.
     */
    private var isPageResumed = false

    private val statusBarColorListener = object : OnSpecialToolbarListener {
        override fun onSpecialToolbarChanged(isSpecial: Boolean) {
            // Repeated reports of the same value are ignored, so the indicator is not restyled for
            // nothing.
            if (specialToolbarActive == isSpecial) {
                return
            }
            specialToolbarActive = isSpecial
            updateStatusBarColor()
        }
    }

    /**
     * This one list instance is given to both adapters. updateTabs clears and refills it in place,
     * so any adapter still holding it sees the new contents.
     */
    private val tabItems = ArrayList<LocalSeriesStoreTabItem>()

    /**
     * Starts with an empty list and is replaced on each updateTabs call.
     */
    private var indicatorAdapter = SeriesStoreViewPagerIndicatorAdapter(ArrayList())

    private val tabItemClickListener = object : SeriesStoreViewPagerIndicatorAdapter.OnTabItemClickListener {
        override fun onTabItemClick(v: View, index: Int) {
            contentViewPager?.setCurrentItem(index, false)
            // getOrNull ignores an index past the end. The view model is asked to clear a red dot
            // only for a tab that shows one.
            tabItems.getOrNull(index)?.takeIf { it.needRedDot }?.let { viewModel.clearRedDot(it.channelId) }
        }
    }

    /**
     * Forwards every ViewPager2 event to the MagicIndicator so the indicator tracks swipes as well
     * as tab clicks.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            viewPagerIndicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            viewPagerIndicator?.onPageSelected(position)
            // Saves the selected channel so the choice is kept in AppBizDataManager.
            pagerAdapter?.getTabItem(position)?.let {
                AppBizDataManager.saveSelectedChannelId(it.channelId)
            }
            // Re-layout the navigator once the tab switch has settled
            (viewPagerIndicator?.navigator as? CommonNavigator)?.postDelayed({
                // runCatching discards any exception from the delayed relayout.
                runCatching {
                    (viewPagerIndicator?.navigator as? CommonNavigator)?.requestLayout()
                }
            }, 500L)
        }

        override fun onPageScrollStateChanged(state: Int) {
            viewPagerIndicator?.onPageScrollStateChanged(state)
        }
    }

    override fun getPageId(): Int {
        return -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_series_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AppBizDataManager.setSeriesStoreVisible(true)
        stateView = view.findViewById(R.id.stateView)
        toolbarRootView = view.findViewById(R.id.toolbarRootView)
        viewPagerIndicator = view.findViewById(R.id.viewPagerIndicator)
        searchGroupView = view.findViewById(R.id.searchGroupView)
        searchIconView = view.findViewById(R.id.searchIconView)
        searchMarqueeView = view.findViewById(R.id.searchMarqueeView)
        bonusCenterEntryView = view.findViewById(R.id.bonusCenterEntryView)
        contentViewPager = view.findViewById(R.id.contentViewPager)
        holderView = view.findViewById(R.id.holderView)

        // Replaces only the top padding with the top safe inset, so the toolbar content sits below
        // the status bar while its other paddings stay as they are.
        toolbarRootView?.doOnApplyWindowInsets { insets, _, _ ->
            val top = insets.getTopSafeInsets().top
            toolbarRootView?.let {
                it.setPadding(it.paddingLeft, top, it.paddingRight, it.paddingBottom)
            }
        }
        // A retry from the error state asks for the tab list again.
        stateView?.configureRetry(
            isNightTheme = false,
            needRetry = true,
            retryListener = object : CommonStateView.OnRetryListener {
                override fun onRetry() {
                    viewModel.loadTabs()
                }
            })
        searchGroupView?.setThrottleClickListener({
            // The search page offers the hint that the bar shows now.
            SearchActivity.start(it.context, marqueeFactory?.getData()?.getOrNull(searchMarqueeView?.displayedChild ?: 0))
            // The click is tracked after the search page is started, and the same tracking pair is
            // reported as an exposure in reportExposure.
            SensorsDataHelper.trackElementClick(
                SAEvent.seriesStoreEvent(),
                SAEvent.searchEntryEvent()
            )
        })
        marqueeFactory = SeriesStoreSearchMarqueeFactory(view.context)
        searchMarqueeView?.setMarqueeFactory(marqueeFactory)
        // A non-clickable marquee does not take the tap for itself, so searchGroupView's listener
        // handles it.
        searchMarqueeView?.isClickable = false
        // Starts with the single default hint. With one item refreshSearchFlipping keeps the
        // marquee still until a hot list with at least two entries arrives.
        updateSearchHints(arrayListOf(resources.getString(R.string.search_hint)))

        bonusCenterEntryView?.setThrottleClickListener({
            BonusCenterActivity.start(it.context)
            SensorsDataHelper.trackElementClick(
                SAEvent.seriesStoreEvent(),
                SAEvent.bonusCenterEntryEvent()
            )
        })

        commonNavigator = CommonNavigator(view.context)
        // With adjust mode off, the tab titles are not spread evenly across the navigator width.
        commonNavigator?.isAdjustMode = false

        contentViewPager?.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            // With offscreenPageLimit 1 and an item view cache of 0 on ViewPager2's inner
            // RecyclerView, only the neighbouring pages are kept around.
            offscreenPageLimit = 1
            registerOnPageChangeCallback(pageChangeListener)
            (getChildAt(0) as? RecyclerView)?.setItemViewCacheSize(0)
        }
        observeLiveData()
        // The placeholder stays visible and the toolbar hidden until the first viewResult arrives.
        // The observer swaps them back on any result.
        holderView?.setImageResource(R.drawable.series_store_holder)
        holderView?.makeVisible()
        toolbarRootView?.setGone()
        viewModel.loadTabs()
        viewModel.loadSearchHints()
    }

    override fun onResume() {
        super.onResume()
        // An ad load for the series store scene is requested on every resume.
        ADManager.loadAd(ADScene.SERIES_STORE)
        isPageResumed = true
        // The flag is set before updateStatusBarColor, so a style reported while the page was
        // paused is applied now.
        updateStatusBarColor()
        refreshSearchFlipping()
        // The check-in state comes from the cached bonus entity. Later updates arrive through the
        // updateBonusCenterData event.
        bonusCenterEntryView?.setHasCheckIn(AppBizDataManager.getBonusApiEntity())
        reportExposure()
    }

    override fun onPause() {
        // Flipping stops before super.onPause. The resumed flag is cleared only after it.
        stopSearchFlipping()
        super.onPause()
        isPageResumed = false
    }

    /**
     * Detaches the insets listener, the page callback, the pages' toolbar listener and the tab
     * click listener from the views and adapters.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        toolbarRootView?.removeOnApplyWindowInsetsListener()
        contentViewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        pagerAdapter?.clearSpecialToolbarListener()
        indicatorAdapter.setOnTabItemClickListener(null)
    }

    /**
     * Despite the name, this only switches the indicator adapter's style, and only while resumed.
     */
    fun updateStatusBarColor() {
        if (!isPageResumed) {
            return
        }
        indicatorAdapter.setSpecialStyle(specialToolbarActive)
    }

    /**
     * Converts each channel into a LocalSeriesStoreTabItem, where a 1 means true for isDefault and
     * needRedPoint. For channels [A, B(default), C], defaultIndex becomes 1. If several channels
     * are marked default the last one wins, and with none the first tab is chosen. An empty list
     * leaves both adapters empty and saves no channel.
     */
    fun updateTabs(channelList: ArrayList<SeriesStoreTabEntity>) {
        tabItems.clear()
        var defaultIndex = 0
        for ((index, channel) in channelList.withIndex()) {
            tabItems.add(
                LocalSeriesStoreTabItem(
                    position = index,
                    isDefault = channel.isDefault == 1,
                    title = channel.title,
                    channelType = channel.channelType,
                    channelId = channel.channelId,
                    needRedDot = channel.needRedPoint == 1
                )
            )
            if (channel.isDefault == 1) {
                defaultIndex = index
            }
        }
        // The old adapter loses its click listener before it is replaced, so it can no longer
        // switch pages.
        indicatorAdapter.setOnTabItemClickListener(null)
        indicatorAdapter = SeriesStoreViewPagerIndicatorAdapter(tabItems).apply {
            setOnTabItemClickListener(tabItemClickListener)
        }
        commonNavigator?.adapter = indicatorAdapter
        viewPagerIndicator?.navigator = commonNavigator
        // The old pager adapter's toolbar listener is cleared, so its pages no longer change the
        // indicator style.
        pagerAdapter?.clearSpecialToolbarListener()
        pagerAdapter = SeriesStorePagerAdapter(
            tabItems = tabItems,
            schemeId = viewModel.schemeId,
            specialToolbarListener = statusBarColorListener,
            fm = this
        )
        contentViewPager?.adapter = pagerAdapter
        contentViewPager?.setCurrentItem(defaultIndex, false)
        // The indicator is told about the selection directly. This covers the case where
        // setCurrentItem does not count as a page change, for example when defaultIndex is already
        // the current item.
        viewPagerIndicator?.onPageSelected(defaultIndex)
        channelList.getOrNull(defaultIndex)?.let {
            AppBizDataManager.saveSelectedChannelId(it.channelId)
        }
    }

    fun setCurrentTab(targetIndex: Int) {
        // An index outside the tabs falls back to the first tab; for example 5 with 3 tabs gives
        // 0. Any exception from the switch is dropped.
        val safeIndex = if (targetIndex < 0 || targetIndex >= tabItems.size) {
            0
        } else {
            targetIndex
        }
        try {
            contentViewPager?.setCurrentItem(safeIndex, false)
        } catch (e: Exception) {
        }
    }

    fun stopSearchFlipping() {
        searchMarqueeView?.stopFlipping()
    }

    fun refreshSearchFlipping() {
        // The marquee flips only when there are at least two hints. With no data or one hint it is
        // stopped.
        if (marqueeFactory?.getData() != null && marqueeFactory?.getData()?.size!! > 1) {
            if (searchMarqueeView?.isFlipping != true) {
                searchMarqueeView?.startFlipping()
            }
        } else {
            stopSearchFlipping()
        }
    }

    private fun observeLiveData() {
        // Every result hides the placeholder, frees its drawable and shows the toolbar. Loading
        // keeps the content visible, Error shows the message or the default error, and Success
        // rebuilds the tabs when data is present.
        viewModel.viewResult.observe(viewLifecycleOwner, Observer { result ->
            holderView?.setInvisible()
            holderView?.setImageDrawable(null)
            toolbarRootView?.makeVisible()
            when (result) {
                is ViewResult.Loading -> {
                    stateView?.showContent()
                }

                is ViewResult.Error -> {
                    // systemBar comes from MainPageBaseFragment. An error switches the status bar
                    // to dark text.
                    systemBar.setStatusBarTextColorDark(true)
                    val message = result.message
                    if (!message.isNullOrBlank()) {
                        stateView?.showError(message)
                    } else {
                        stateView?.showError()
                    }
                }

                is ViewResult.Success<*> -> {
                    stateView?.showContent()
                    @Suppress("UNCHECKED_CAST")
                    val channelList = result.data as ArrayList<SeriesStoreTabEntity>?
                    if (channelList != null) {
                        updateTabs(channelList)
                    }
                }
            }
        })
        viewModel.getSearchHotList().observe(viewLifecycleOwner, Observer { hotList ->
            updateSearchHints(hotList)
        })
        // Bonus data posted under updateBonusCenterData updates the check-in badge while the view
        // exists.
        LiveEventBus.get<BonusApiEntity>("updateBonusCenterData")
            .observe(viewLifecycleOwner) { bonus ->
                bonusCenterEntryView?.setHasCheckIn(bonus)
            }
        // Switches to the first rank tab. pendingListId is stored before the switch so it is
        // already set when that tab is selected. If no tab is a rank tab, nothing happens.
        LiveEventBus.get<Long>("goToSeriesStoreRank")
            .observe(viewLifecycleOwner) { seriesId ->
                tabItems.forEachIndexed { index, item ->
                    if (item.isTypeRank) {
                        AppBizDataManager.pendingListId = seriesId
                        contentViewPager?.setCurrentItem(index, false)
                        return@observe
                    }
                }
            }
        // This observer is tied to the fragment's own lifecycle, not the view's, and hands the
        // entity to the view model's resetSeriesStore.
        LiveEventBus.get<SeriesStoreTabListApiEntity>("resetSeriesStore")
            .observe(this) { entity ->
                viewModel.resetSeriesStore(entity)
            }
    }

    /**
     * Flipping stops at once. The new hints are set in a post on the marquee's queue, then
     * refreshSearchFlipping restarts the marquee if there are at least two. Any exception during
     * that update is dropped.
     */
    fun updateSearchHints(searchHotList: ArrayList<String>) {
        stopSearchFlipping()
        searchMarqueeView?.post {
            try {
                marqueeFactory?.setData(searchHotList)
                refreshSearchFlipping()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reports exposure of the search entry and the bonus center entry on each resume.
     */
    private fun reportExposure() {
        SensorsDataHelper.trackElementExposure(
            SAEvent.seriesStoreEvent(),
            SAEvent.searchEntryEvent()
        )
        SensorsDataHelper.trackElementExposure(
            SAEvent.seriesStoreEvent(),
            SAEvent.bonusCenterEntryEvent()
        )
    }
}
