/*
 * Keeps the followed-series list in step with PlaylistViewModel. resetAndLoad and loadNextPage ask
 * for a page, and each result comes back through playListObservable to showSeriesList.
 * showSeriesList replaces or appends by the refreshing flag and counts pages. Edit mode changes
 * only through setEditMode, which moves both adapters and the delete strip together, and
 * updateDeleteView matches the strip's labels to the selection. A delete goes to the view model,
 * and its success reloads from page 1; toggleEditMode and consumeBackPressed are the entry points
 * from ISeriesShelfSubFragmentInterface.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.widget.swiperefreshloading.SwipeRefreshLayout
import com.tormelin.moboshort.model.FollowSeriesEntity
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.playlist.PlaylistViewModel

/**
 * The shelf's first page: the followed series, page by page, and after them a row that opens the
 * home tab. In edit mode a tap selects, and a strip at the bottom selects all or removes the
 * selected series from the list.
 */
class SeriesShelfPlaylistFragment : BaseBizFragment(), ISeriesShelfSubFragmentInterface {

    /**
     * Set in onViewCreated; any use before that throws.
     */
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterHelper: QuickAdapterHelper
    private lateinit var deleteView: SeriesShelfEditModeDeleteView
    private lateinit var selectAllBtn: TextView
    private lateinit var deleteBtn: TextView

    /**
     * Created with the fragment, not the view; each onViewCreated attaches them to the new
     * RecyclerView through a new helper.
     */
    private val playlistAdapter = SeriesShelfPlaylistAdapter()
    private val addSeriesAdapter = SeriesShelfPlaylistAddSeriesAdapter()

    /**
     * True while taps select and the delete strip is up; change it only through setEditMode so the
     * adapters and the strip follow.
     */
    private var editMode = false

    // The next result replaces the list; page counts the results delivered since the reset.
    private var refreshing = true
    private var page = 0

    /**
     * Created on first use, which is the observe calls in onViewCreated.
     */
    private val playlistViewModel by lazy {
        getViewModel(PlaylistViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_series_shelf_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshLayout = view.findViewById(R.id.refreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        // A retry after a failed page and reaching the end of the list both ask for page + 1, the
        // page after the last one delivered.
        val trailingLoadStateAdapter = CommonRVLoadMoreAdapter(false).apply {
            setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
                override fun onFailRetry() {
                    loadNextPage()
                }

                override fun onLoad() {
                    loadNextPage()
                }
            })
        }
        // In edit mode a tap flips the item's selection, redraws just that row, relabels the strip
        // and never opens the player.
        playlistAdapter.setOnItemClickListener { _, _, position ->
            val item = playlistAdapter.getItem(position) ?: return@setOnItemClickListener
            if (editMode) {
                item.isSelected = !item.isSelected
                playlistAdapter.notifyItemChanged(position)
                updateDeleteView()
                return@setOnItemClickListener
            }
            // Outside edit mode, an item with publishStatus 2 ignores the tap.
            if (item.publishStatus != 2) {
                PlayVideoActivity.startPlayVideo(context, item.seriesId, watchSourcePage = SAEvent.seriesShelfPage())
            }
        }
        // One placeholder item: the add row shows once, after the list.
        addSeriesAdapter.submitList(listOf(Unit))
        // In edit mode the add row does nothing.
        addSeriesAdapter.setOnItemClickListener { _, _, _ ->
            if (!editMode) {
                MainActivity.launch(context, fragmentIndex = 0)
            }
        }
        // The helper wraps playlistAdapter with the trailing load-state row and the add row, and
        // the RecyclerView gets the helper's combined adapter, not playlistAdapter itself.
        adapterHelper = QuickAdapterHelper.Builder(playlistAdapter)
            .setTrailingLoadStateAdapter(trailingLoadStateAdapter)
            .build()
            .addAfterAdapter(addSeriesAdapter)
        recyclerView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapterHelper.adapter
        // Pulling down starts over from page 1, as onResume and a successful delete do.
        refreshLayout.setOnRefreshListener {
            resetAndLoad()
        }

        // Built once per view; findViewById here searches the strip's own layout for its two
        // buttons.
        deleteView = SeriesShelfEditModeDeleteView(view.context)
        selectAllBtn = deleteView.findViewById(R.id.selectAllBtn)
        deleteBtn = deleteView.findViewById(R.id.deleteBtn)
        // Example: with 3 items and 2 selected, 2 < 3 passes true and selects all; with 3 of 3
        // selected it passes false and clears. An empty list passes false.
        selectAllBtn.setOnClickListener {
            // Selects all unless all are selected already; then it clears the selection.
            playlistAdapter.selectAll(playlistAdapter.getSelectedCount() < playlistAdapter.items.size)
            updateDeleteView()
        }
        // Only the selected seriesIds are sent, and nothing is sent when none are selected;
        // updateDeleteView also disables the button then. The outcome arrives on
        // removeFollowSeriesObservable.
        deleteBtn.setOnClickListener {
            val ids = playlistAdapter.items.filter { it.isSelected }.map { it.seriesId }
            if (ids.isNotEmpty()) {
                playlistViewModel.removeFollowSeries(ids)
            }
        }

        // Every delivered page goes through showSeriesList; the observer ends with the view's
        // lifecycle.
        playlistViewModel.playListObservable.observe(viewLifecycleOwner) {
            showSeriesList(it)
        }
        // On success the list reloads from page 1, so the removed series drop out. On failure the
        // message, if any, is toasted, and edit mode and the selection stay as they were.
        playlistViewModel.removeFollowSeriesObservable.observe(viewLifecycleOwner) {
            if (it is ViewResult.Success) {
                resetAndLoad()
            } else {
                it.message?.let { message -> ToastUtil.showToast(message) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list changes elsewhere (the player follows and unfollows), so each showing reloads.
        resetAndLoad()
    }

    override fun onPause() {
        super.onPause()
        // The delete strip sits on the activity's window, so it can't outlive the page.
        setEditMode(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The strip is made per view, so it is dismissed with the view.
        deleteView.dismiss(activity)
    }

    /**
     * It can always leave edit mode; only entering it is refused for an empty list.
     */
    override fun toggleEditMode() {
        // There is nothing to edit in an empty list.
        if (!editMode && playlistAdapter.items.isEmpty()) {
            return
        }
        setEditMode(!editMode)
    }

    /**
     * Returns true when the back press was used to leave edit mode; otherwise it leaves the press
     * to the caller.
     */
    override fun consumeBackPressed(): Boolean {
        if (editMode) {
            setEditMode(false)
            return true
        }
        return false
    }

    /**
     * The flag is set first, then the adapters rebind in the new mode, the strip is shown or
     * dismissed, and finally its labels are refreshed for the current selection.
     */
    private fun setEditMode(value: Boolean) {
        editMode = value
        playlistAdapter.setEditMode(value)
        addSeriesAdapter.setEditMode(value)
        if (value) {
            deleteView.show(activity)
        } else {
            deleteView.dismiss(activity)
        }
        updateDeleteView()
    }

    /**
     * Example: 4 items with 4 selected show the deselect label, the delete text with 4 and an
     * enabled button. With 0 selected the strip shows select all, the plain delete text and a
     * disabled button. An empty list counts as nothing selected.
     */
    private fun updateDeleteView() {
        val selectedCount = playlistAdapter.getSelectedCount()
        selectAllBtn.setText(
            if (selectedCount > 0 && selectedCount == playlistAdapter.items.size) R.string.series_shelf_deselect_all
            else R.string.series_shelf_select_all
        )
        deleteBtn.text = if (selectedCount > 0) getString(R.string.series_shelf_delete_count, selectedCount)
        else getString(R.string.series_shelf_delete)
        deleteBtn.isEnabled = selectedCount > 0
    }

    /**
     * Worked pages: resetAndLoad sets page 0 and asks for 1. That result replaces the list, and
     * page becomes 1. Scrolling to the end asks for 2, which is appended, and page becomes 2.
     */
    private fun showSeriesList(newList: List<FollowSeriesEntity>) {
        // This also stops the spinner for pages loaded by scrolling, where none was showing.
        refreshLayout.setRefreshing(false)
        if (refreshing) {
            playlistAdapter.submitList(newList)
        } else {
            playlistAdapter.addAll(newList)
        }
        refreshing = false
        page++
        // An empty page is the end of the list.
        if (newList.isEmpty()) {
            adapterHelper.showNoMoreDataIdle()
        } else {
            adapterHelper.showLoadMoreIdle()
        }
        // A list emptied while editing, say by a delete, ends edit mode, since toggleEditMode
        // would not start it on an empty list. Otherwise the labels follow the new list size.
        if (editMode && playlistAdapter.items.isEmpty()) {
            setEditMode(false)
        } else {
            updateDeleteView()
        }
    }

    /**
     * Pages are 1-based: after a reset page 1 is asked for.
     */
    private fun resetAndLoad() {
        // The spinner shows for every reset, including onResume and after a delete, not only for a
        // pull.
        refreshLayout.setRefreshing(true)
        page = 0
        refreshing = true
        playlistViewModel.getPlaylist(page + 1)
    }

    private fun loadNextPage() {
        // page moves only in showSeriesList, so this asks for the page after the last one
        // delivered.
        playlistViewModel.getPlaylist(page + 1)
    }

}
