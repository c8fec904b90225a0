/*
 * Shows a paged ranking list for one channel, with pull-to-refresh and a trailing load-more
 * footer. onViewCreated reads the arguments, wraps the list adapter in a QuickAdapterHelper with
 * the load-more adapter, observes the view model and starts the first load. loadData always asks
 * for offset 0 and sets refreshPending, so the next success replaces the list; requestPage asks
 * from the cursor kept in page, and that result is appended. After each page that did not come
 * from the cache, the whole list is written back to the view model's cache. Item clicks open
 * playback, and clicks and exposures are both tracked with the channel and scheme ids.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.SeriesStoreRankChannelPage
import com.tormelin.moboshort.reloadTrailingLoadState
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.trackItemClick
import com.tormelin.moboshort.trackItemExposure
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.util.RecyclerViewExposureHelper

class SeriesStoreRankChannelFragment : BaseBizFragment() {

    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private val rankViewModel: SeriesStoreRankChannelViewModel by lazy {
        getViewModel(SeriesStoreRankChannelViewModel::class.java)
    }
    private var adapterHelper: QuickAdapterHelper? = null
    private var listAdapter: SeriesStoreRankChannelListAdapter? = null

    /**
     * Offset for the next request, taken from skipSeries in the last loaded page.
     */
    private var page: Int = 0
    /**
     * Set by loadData and cleared by the next success or error; it picks submitList over addAll
     * for that result.
     */
    private var refreshPending = false

    private var channelId: Long = 0
    private var rankType: Int = 0
    private var channelName: String = ""
    private var schemeId: Long = 0L

    companion object {
        fun newInstance(channelId: Long, rankType: Int, channelName: String, schemeId: Long): SeriesStoreRankChannelFragment {
            val fragment = SeriesStoreRankChannelFragment()
            val bundle = Bundle()
            bundle.putLong("channelId", channelId)
            bundle.putInt("rankType", rankType)
            bundle.putString("channelName", channelName)
            bundle.putLong("schemeId", schemeId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_series_store_rank_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments fall back to 0 or an empty string.
        channelId = arguments?.getLong("channelId", 0) ?: 0
        rankType = arguments?.getInt("rankType", 0) ?: 0
        channelName = arguments?.getString("channelName", "") ?: ""
        schemeId = arguments?.getLong("schemeId", 0) ?: 0

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        swipeRefreshLayout!!.run {
            setOnRefreshListener {
                loadData(false)
            }
            // The spinner is shown at once because loadData(true) runs at the end of this method.
            setRefreshing(true)
        }

        listAdapter = SeriesStoreRankChannelListAdapter(channelId == 10L).apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position) ?: return@setOnItemClickListener
                PlayVideoActivity.startPlayVideo(context, item.seriesEntity.seriesId, watchSourcePage = SAEvent.playEvent())

                SensorsDataHelper.trackItemClick(item.seriesEntity,
                    pageEvent = SAEvent.pageEvent(),
                    elementEvent = SAEvent.elementEvent(),
                    groupId = channelId.toString(),
                    channelName = channelName,
                    programmeId = schemeId.toString()
                )
            }
        }

        val trailingLoadStateAdapter = CommonRVLoadMoreAdapter().apply {
            setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
                // Retry and normal load-more both request from the current page cursor.
                override fun onFailRetry() {
                    requestPage()
                }

                override fun onLoad() {
                    requestPage()
                }

            })
        }

        adapterHelper = QuickAdapterHelper.Builder(listAdapter!!)
            .setTrailingLoadStateAdapter(trailingLoadStateAdapter)
            .build()
        
        recyclerView!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterHelper!!.adapter
            itemAnimator = null
        }

        RecyclerViewExposureHelper(recyclerView!!, 1, object : RecyclerViewExposureHelper.OnExposureListener {
            override fun onExposure(exposurePositionList: ArrayList<Int>) {
                reportExposure(exposurePositionList)
            }
        }, viewLifecycleOwner)

        observeViewModel()
        loadData(true)
    }

    private fun observeViewModel() {
        rankViewModel.apply {
            // Any result, including Loading, hides the refresh spinner.
            viewResult.observe(viewLifecycleOwner) { result ->
                swipeRefreshLayout?.isRefreshing = false

                when(result) {
                    is ViewResult.Loading -> {}
                    is ViewResult.Success -> {
                        // A success without data only marks the list as finished; the items are
                        // left as they are.
                        val data = result.data ?: return@observe adapterHelper?.showNoMoreDataIdle() ?: Unit
                        onPageLoaded(data)
                    }
                    is ViewResult.Error -> {
                        // A failed refresh leaves the list as it was, so the next page is added
                        // to it.
                        refreshPending = false
                        adapterHelper?.trailingLoadState = LoadState.Error(Exception(result.message))
                    }
                }
            }
        }
    }

    private fun onPageLoaded(data: SeriesStoreRankChannelPage) {
        // The cursor is updated before the empty check, so an empty page still moves it.
        page = data.skipSeries
        var isRefresh = false
        if (refreshPending) {
            refreshPending = false
            isRefresh = true
        }

        val itemList = data.itemList
        // On an empty page the old items stay visible, even on a refresh, and nothing is cached.
        if (itemList.isNullOrEmpty()) {
            adapterHelper?.showNoMoreDataIdle()
            return
        }

        // For example, after a pull-to-refresh the new page replaces all rows, while a load-more
        // page is added after the existing ones.
        if (isRefresh) {
            listAdapter?.submitList(itemList)
        } else {
            listAdapter?.addAll(itemList)
        }

        // -1 marks the last page
        if (data.skipSeries == -1) {
            adapterHelper?.showNoMoreDataIdle()
        } else {
            adapterHelper?.showLoadMoreIdle()
        }
        adapterHelper?.reloadTrailingLoadState()

        if (!data.isCache) {
            // A copy of the full adapter list is cached with the current cursor and isCache true,
            // so showing that cached page does not cache it again. Because it is a copy, later
            // addAll calls leave the cached list unchanged.
            rankViewModel.cachePage(channelId, SeriesStoreRankChannelPage(page, data.desc, ArrayList(listAdapter!!.items), true))
        }
    }

    /**
     * Public so a caller can force a reload; swipe-to-refresh passes false.
     */
    fun loadData(isFirstLoad: Boolean) {
        swipeRefreshLayout?.isRefreshing = true
        refreshPending = true

        // A reload always starts again from offset 0, whatever cursor page holds.
        rankViewModel.loadPage(channelId, 0, isFirstLoad)
    }

    private fun requestPage() {
        rankViewModel.loadPage(channelId, page, false)
    }
    
    /**
     * Positions that have no adapter item are skipped.
     */
    private fun reportExposure(exposurePositionList: ArrayList<Int>) {
        exposurePositionList.forEach {
            val item = listAdapter?.getItem(it) ?: return@forEach

            SensorsDataHelper.trackItemExposure(item.seriesEntity,
                pageEvent = SAEvent.pageEvent(),
                elementEvent = SAEvent.elementEvent(),
                groupId = channelId.toString(),
                channelName = channelName,
                programmeId = schemeId.toString()
            )
        }
    }

}
