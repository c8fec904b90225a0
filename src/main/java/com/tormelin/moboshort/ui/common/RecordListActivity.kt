/*
 * Base screen for a paged record list. A subclass supplies the title, the row adapter, a LiveData
 * of (page index, result) pairs, and loadPage. onCreate, pull-to-refresh and the trailing footer
 * call loadPage: page 1 on the first two, and the page after the last one shown on the footer.
 * Every answer arrives through pageResult and goes to showPage. showPage fills or extends the
 * list, moves page forward, and sets the footer and the empty view.
 */
package com.tormelin.moboshort.ui.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.PageLoadResult
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle

/**
 * One of the account's record lists opened from the wallet (unlocks, bonus), newest first, a page
 * at a time: the title, the rows' adapter and the pages come from the list.
 */
abstract class RecordListActivity<T : Any> : BaseBizActivity(), View.OnClickListener {

    /**
     * The title and the adapter are read in onCreate, so a subclass must have them ready by then.
     */
    protected abstract val titleRes: Int
    protected abstract val recordAdapter: BaseQuickAdapter<T, *>

    /** Each page that arrives, with its index; an error carries the server's message. */
    protected abstract val pageResult: LiveData<Pair<Int, ViewResult<PageLoadResult<T>>>>

    /**
     * The refresh spinner stops only in showPage, so every call must end in a value posted to
     * pageResult.
     */
    protected abstract fun loadPage(pageIndex: Int)

    private lateinit var rootView: View
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var adapterHelper: QuickAdapterHelper

    // The last page shown; 0 before the first
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_list)
        systemBar.setLightSystemBar()
        initViews()
        pageResult.observe(this) { (pageIndex, result) -> showPage(pageIndex, result) }
        refreshLayout.setRefreshing(true)
        loadPage(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        rootView.removeOnApplyWindowInsetsListener()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.backBtn) finish()
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        // Only the top and bottom padding follow the safe insets, so the content clears the system
        // bars while the side padding stays as it was.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.setPadding(rootView.paddingLeft, insets.getTopSafeInsets().top, rootView.paddingRight, insets.getBottomSafeInsets().bottom)
        }
        findViewById<View>(R.id.backBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.titleView).setText(titleRes)
        emptyView = findViewById(R.id.emptyView)

        val trailingLoadStateAdapter = CommonRVLoadMoreAdapter().apply {
            setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
                override fun onFailRetry() {
                    // page moves forward only on success. With page 2 shown and page 3 failed, a
                    // retry asks for page 3 again.
                    loadPage(page + 1)
                }

                override fun onLoad() {
                    loadPage(page + 1)
                }
            })
        }
        // The RecyclerView gets the helper's combined adapter, which places the load-more footer
        // after recordAdapter's rows.
        adapterHelper = QuickAdapterHelper.Builder(recordAdapter)
            .setTrailingLoadStateAdapter(trailingLoadStateAdapter)
            .build()
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@RecordListActivity)
            adapter = adapterHelper.adapter
        }
        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener {
                // page is not reset here; it falls back to 1 only when page 1's answer arrives.
                loadPage(1)
            }
        }
    }

    /** Page 1 replaces the list, later pages are added; more are asked for until all are shown. */
    private fun showPage(pageIndex: Int, result: ViewResult<PageLoadResult<T>>) {
        // A failure keeps the rows already shown and page as it was. It shows the server's message
        // and switches the footer to its error state, so tapping it retries.
        refreshLayout.setRefreshing(false)
        val data = result.data
        if (result !is ViewResult.Success || data == null) {
            result.message?.let { ToastUtil.showToast(it) }
            adapterHelper.trailingLoadState = LoadState.Error(Exception(result.message))
            return
        }
        if (pageIndex == 1) recordAdapter.submitList(data.itemList) else recordAdapter.addAll(data.itemList)
        page = pageIndex
        // With 25 records in pages of 10, after page 3 the list holds 30? No: it holds 25, and 25
        // ≥ 25 ends loading. An empty page also ends loading, even if totalCount claims more
        // records.
        if (data.itemList.isEmpty() || recordAdapter.items.size >= data.totalCount) {
            adapterHelper.showNoMoreDataIdle()
        } else {
            adapterHelper.showLoadMoreIdle()
        }
        // The empty view is updated only after a success, so a failed first load leaves it as it
        // was.
        emptyView.visibility = if (recordAdapter.items.isEmpty()) View.VISIBLE else View.GONE
    }
}
