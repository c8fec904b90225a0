/*
 * Shows the user's followed series as a paged, pull-to-refresh list with a batch-remove edit mode.
 * onCreate wires the views and subscribes to PlaylistViewModel, and onResume triggers the first
 * load. Each page result arrives through playListObservable into showSeriesList, which replaces or
 * appends depending on the refreshing flag and then advances page. Edit mode is driven by the
 * editMode property, whose setter calls updateEditUi, so every assignment re-syncs the edit icon,
 * the adapter's select mode and the select-all button. Removing selected series goes through
 * removeFollowSeries, and a successful result restarts loading from the first page.
 */
package com.tormelin.moboshort.ui.playlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.FollowSeriesEntity
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity

/**
 * Acts as its own click listener for the back, edit and select-all buttons, and onClick dispatches
 * them by view id.
 */
class PlaylistActivity : BaseBizActivity(), View.OnClickListener {

    private lateinit var backBtn: View
    private lateinit var editBtn: ImageView
    private lateinit var selectAllBtn: ImageView

    /**
     * Assigning this, even to the same value, reruns updateEditUi, so callers never refresh the
     * edit UI themselves.
     */
    private var editMode = false
        set(value) {
            field = value
            updateEditUi()
        }

    /**
     * True when every loaded item is selected; it is recomputed after each single-item toggle and
     * cleared by updateEditUi whenever edit mode is off.
     */
    private var selectAll = false

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterHelper: QuickAdapterHelper

    /**
     * When true, the next result replaces the list instead of appending to it; it starts true so
     * the first page is submitted rather than added.
     */
    private var refreshing = true
    /**
     * Count of pages already received; the next request is page + 1, so requested pages start at
     * 1.
     */
    private var page = 0

    private val playlistViewModel by lazy {
        getViewModel(PlaylistViewModel::class.java)
    }

    companion object {
        /**
         * A null context makes this a no-op.
         */
        fun start(context: Context?) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, PlaylistActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        initViews()
        startObserveViewModel()
    }

    // Reload the list on the first resume and after returning from the player
    private var needsRefresh = true

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only when a reload is pending.
        ADManager.loadAd(ADScene.PLAY_LIST_PAGE)
        if (needsRefresh) {
            needsRefresh = false
            refreshLayout.setRefreshing(true)
            resetAndLoad()
        }
    }

    /**
     * While editing, back only leaves edit mode; a second back press then closes the screen.
     */
    override fun onBackPressed() {
        if (editMode) {
            editMode = false
            return
        }
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.editBtn -> {
                // In edit mode the button shows a clear icon and submits removal of the selected
                // series; edit mode stays on until the list reloads, and nothing is sent when no
                // item is selected.
                if (editMode) {
                    val unwatchSeriesIds = mutableListOf<Long>()
                    playlistAdapter.items.forEach {
                        if (it.isSelected) {
                            unwatchSeriesIds.add(it.seriesId)
                        }
                    }
                    if (unwatchSeriesIds.isNotEmpty()) {
                        playlistViewModel.removeFollowSeries(unwatchSeriesIds)
                    }
                } else {
                    editMode = true
                }
            }

            R.id.backBtn -> {
                if (editMode) {
                    editMode = false
                } else {
                    finish()
                }
            }

            R.id.selectAllBtn -> {
                // Flips the flag, pushes it to every item through the adapter, then swaps the icon
                // to match.
                selectAll = !selectAll
                playlistAdapter.setAllSelected(selectAll)
                selectAllBtn.setImageResource(
                    if (selectAll)
                        R.drawable.ic_watch_history_selected
                    else
                        R.drawable.ic_watch_history_unselected_all
                )
            }
        }
    }

    /*
     * Liên quan đến UI
     * */

    private val playlistAdapter by lazy {
        PlaylistAdapter()
    }

    private fun startObserveViewModel() {
        this.playlistViewModel.playListObservable.observe(this) {
            this.showSeriesList(it)
        }
        // Any result carrying a message is toasted, success or not; only success restarts loading
        // from the first page so removed series drop out of the list.
        this.playlistViewModel.removeFollowSeriesObservable.observe(this) {
            if (it is ViewResult.Success) {
                refreshLayout.setRefreshing(true)
                resetAndLoad()
            }
            it.message?.let { message ->
                ToastUtil.showToast(message)
            }
        }
    }

    private fun initViews() {
        systemBar.setLightSystemBar()
        backBtn = findViewById<View>(R.id.backBtn).apply {
            setOnClickListener(this@PlaylistActivity)
        }

        editBtn = findViewById<ImageView>(R.id.editBtn).apply {
            setOnClickListener(this@PlaylistActivity)
        }

        selectAllBtn = findViewById<ImageView>(R.id.selectAllBtn).apply {
            setOnClickListener(this@PlaylistActivity)
        }

        // Both a retry after a failed page and a normal scroll to the end request the next page.
        val trailingLoadStateAdapter = CommonRVLoadMoreAdapter(false).apply {
            this.setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
                override fun onFailRetry() {
                    loadNextPage()
                }

                override fun onLoad() {
                    loadNextPage()
                }
            })
        }
        playlistAdapter.apply {
            this.setOnItemClickListener { _, _, position ->
                val item = getItem(position) ?: return@setOnItemClickListener
                if (editMode) {
                    item.isSelected = !item.isSelected
                    // Passing a payload lets the adapter rebind only the changed part of the row.
                    notifyItemChanged(position, false)
                    // For example, with three loaded items and all three now selected, selectAll
                    // becomes true and updateEditUi turns the select-all icon on.
                    selectAll = items.size == getSelectedCount()
                    updateEditUi()
                    return@setOnItemClickListener
                }
                // Flagging a reload before opening the player makes onResume fetch the list afresh
                // on return.
                needsRefresh = true
                PlayVideoActivity.startPlayVideo(this@PlaylistActivity, item.seriesId)
            }
            this.addOnItemChildClickListener(R.id.selectBtn) { _, _, position ->
                val seriesEntity = getItem(position) ?: return@addOnItemChildClickListener
                val isSelected = !seriesEntity.isSelected
                seriesEntity.isSelected = isSelected
                notifyItemChanged(position, false)
                selectAll = items.size == getSelectedCount()
                updateEditUi()
            }
        }

        adapterHelper = QuickAdapterHelper.Builder(playlistAdapter)
            .setTrailingLoadStateAdapter(trailingLoadStateAdapter)
            .build().apply {
                // Footer adapter holding a single Unit item so it renders exactly one row after
                // the list; tapping it opens MainActivity on its first tab.
                addAfterAdapter(PlaylistAddSeriesAdapter().apply {
                    addAll(listOf(Unit))
                    setOnItemClickListener { _, _, _ ->
                        MainActivity.launch(this@PlaylistActivity, fragmentIndex = 0)
                    }
                })
            }

        recyclerView = findViewById<RecyclerView>(R.id.watchHistoryRecycleView).apply {
            layoutManager = LinearLayoutManager(this@PlaylistActivity, LinearLayoutManager.VERTICAL, false)
            adapter = adapterHelper.adapter
        }
        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setRefreshing(true)
            setOnRefreshListener {
                refreshLayout.setRefreshing(true)
                resetAndLoad()
            }
        }
    }

    /**
     * Every result, even an empty one, counts as a page: page increments and refreshing is
     * cleared.
     */
    private fun showSeriesList(newList: List<FollowSeriesEntity>) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.setRefreshing(false)
        }
        if (refreshing) {
            playlistAdapter.submitList(newList)
        } else {
            playlistAdapter.addAll(newList)
        }
        refreshing = false
        page++
        if (newList.isNullOrEmpty()) {
            adapterHelper.showNoMoreDataIdle()
        } else {
            adapterHelper.showLoadMoreIdle()
        }
        if (playlistAdapter.items.isNotEmpty()) {
            editBtn.makeVisible()
        } else {
            // With no items left, the edit button is hidden and edit mode is forced off, which
            // also clears select-all through the setter.
            editBtn.setGone()
            editMode = false
        }
    }

    private fun updateEditUi() {
        editBtn.setImageResource(
            if (editMode) R.drawable.ic_clear else R.drawable.ic_edit
        )
        playlistAdapter.setSelectMode(editMode)
        selectAllBtn.visibility = if (editMode) View.VISIBLE else View.GONE
        if (!editMode) {
            selectAll = false
        }
        selectAllBtn.setImageResource(
            if (selectAll)
                R.drawable.ic_watch_history_selected
            else
                R.drawable.ic_watch_history_unselected_all
        )
    }

    /**
     * Example: after three pages page is 3; this resets it to 0 and requests page 1, and that
     * result then replaces the list and sets page to 1.
     */
    private fun resetAndLoad() {
        page = 0
        refreshing = true
        playlistViewModel.getPlaylist(page + 1)
    }

    /**
     * Depends on showSeriesList having already incremented page for the last result received.
     */
    private fun loadNextPage() {
        playlistViewModel.getPlaylist(page + 1)
    }
}
