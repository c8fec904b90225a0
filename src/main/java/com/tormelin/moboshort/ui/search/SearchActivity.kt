/*
 * Swaps three panels over one screen: the home lists, the suggestion list and the result list.
 * SearchViewModel owns the history, the key and the pages, and this activity only renders what its
 * live data posts. The text watcher drives suggestions, and fillingText keeps it quiet while
 * search writes the chosen key into the box. Results arrive as one growing answer, so each Success
 * rebuilds the whole list. The load-more footer asks the view model for the next page.
 */
package com.tormelin.moboshort.ui.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.google.android.flexbox.FlexboxLayoutManager
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.model.SearchKeyAndHotListApiEntity
import com.tormelin.moboshort.model.SearchResultAdapterItem
import com.tormelin.moboshort.model.SearchResultApiEntity
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.hideLoadMoreFooter
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.showLoadMoreIdle
import com.tormelin.moboshort.showNoMoreDataIdle
import com.tormelin.moboshort.ui.common.CommonRVLoadMoreAdapter
import com.tormelin.moboshort.ui.play.PlayVideoActivity

/**
 * The search page. It opens on the search history, the recommended keys and a hot list; typing
 * shows suggestions, and searching a key (typed, or tapped in any of those lists) shows the series
 * whose name holds it and, under a title, those whose lines do, page by page. A tapped series
 * plays; a line's series plays from the episode that speaks it. Searching with nothing typed
 * searches the hint that the search bar showed, when the caller gave one.
 */
class SearchActivity : BaseBizActivity() {

    companion object {
        /**
         * Intent extra that carries the hint from start into onCreate.
         */
        private const val EXTRA_HINT = "hint"

        /**
         * A null context starts nothing. A null hint is put as a null extra, so onCreate reads
         * null and keeps the default hint.
         */
        fun start(context: Context?, hint: String? = null) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, SearchActivity::class.java).putExtra(EXTRA_HINT, hint))
        }

        /** [text] with every occurrence of [key] (ignoring case) in [color]. */
        fun highlight(text: String, key: String, color: Int): CharSequence {
            val spannable = SpannableString(text)
            if (key.isEmpty()) return spannable
            var index = text.indexOf(key, ignoreCase = true)
            while (index >= 0) {
                spannable.setSpan(ForegroundColorSpan(color), index, index + key.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = text.indexOf(key, index + key.length, ignoreCase = true)
            }
            return spannable
        }
    }

    private val viewModel by lazy { getViewModel(SearchViewModel::class.java) }
    /**
     * Used for the highlighted key in suggestions and in result names and descriptions.
     */
    private val highlightColor = Color.parseColor("#ef3555")

    /**
     * Holds the caller's hint. It is null when the hint is blank or equals the bar's default text,
     * so searchInput then needs typed text.
     */
    private var hintKey: String? = null
    // Set while the text is filled in by a search, so no suggestions are asked for it.
    private var fillingText = false

    private lateinit var searchEditText: EditText
    private lateinit var clearInputBtn: View
    private lateinit var homeView: View
    private lateinit var historyGroupView: View
    private lateinit var recommendKeyGroupView: View
    private lateinit var hotListGroupView: View
    private lateinit var hotListTitleView: TextView
    private lateinit var hintRecyclerView: RecyclerView
    private lateinit var resultRecyclerView: RecyclerView
    private lateinit var resultEmptyView: View

    private val historyAdapter = SearchHistoryAdapter()
    private val recommendKeyAdapter = SearchRecommendKeyAdapter()
    private val hotListAdapter = SearchResultAdapter()
    private val hintAdapter = SearchHintAdapter()
    private val resultAdapter = SearchResultAdapter()
    private lateinit var resultAdapterHelper: QuickAdapterHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        systemBar.setLightSystemBar()
        // The bar's default hint is no key to search.
        hintKey = intent.getStringExtra(EXTRA_HINT)?.takeIf { it.isNotBlank() && it != getString(R.string.search_hint) }
        // Views are found before the observers are attached, because every observer touches them.
        initViews()
        observeViewModel()
        viewModel.loadHistory()
        viewModel.loadKeyAndHotList()
    }

    private fun initViews() {
        val toolbarView = findViewById<View>(R.id.toolbarView)
        // Top padding becomes the view's own top padding plus the top safe inset.
        toolbarView.doOnApplyWindowInsets { insets, padding, _ ->
            toolbarView.setPadding(toolbarView.paddingLeft, padding.top + insets.getTopSafeInsets().top, toolbarView.paddingRight, toolbarView.paddingBottom)
        }
        findViewById<View>(R.id.backBtn).setThrottleClickListener({ finish() })
        searchEditText = findViewById(R.id.searchEditText)
        clearInputBtn = findViewById(R.id.clearInputBtn)
        homeView = findViewById(R.id.homeView)
        historyGroupView = findViewById(R.id.historyGroupView)
        recommendKeyGroupView = findViewById(R.id.recommendKeyGroupView)
        hotListGroupView = findViewById(R.id.hotListGroupView)
        hotListTitleView = findViewById(R.id.hotListTitleView)
        hintRecyclerView = findViewById(R.id.hintRecyclerView)
        resultRecyclerView = findViewById(R.id.resultRecyclerView)
        resultEmptyView = findViewById(R.id.resultEmptyView)

        searchEditText.hint = hintKey ?: getString(R.string.search_hint)
        // Only the keyboard's search action is consumed, and it runs the same path as the search
        // button.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchInput()
                true
            } else {
                false
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // The text is trimmed, so typing only spaces counts as empty and brings the home lists
            // back.
            override fun afterTextChanged(s: Editable?) {
                onInputChanged(s?.toString()?.trim().orEmpty())
            }
        })
        // Clearing the text runs the watcher with "", which cancels suggestions and shows the home
        // lists.
        clearInputBtn.setOnClickListener { searchEditText.setText("") }
        findViewById<View>(R.id.searchBtn).setThrottleClickListener({ searchInput() })
        // The view model posts an empty history, which the history observer answers by hiding the
        // group.
        findViewById<View>(R.id.clearHistoryBtn).setThrottleClickListener({ viewModel.clearHistory() })

        findViewById<RecyclerView>(R.id.historyRecyclerView).apply {
            layoutManager = FlexboxLayoutManager(context)
            adapter = historyAdapter
        }
        historyAdapter.setOnItemClickListener { adapter, _, position ->
            adapter.getItem(position)?.let { search(it) }
        }
        findViewById<RecyclerView>(R.id.recommendKeyRecyclerView).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = recommendKeyAdapter
        }
        recommendKeyAdapter.setOnItemClickListener { adapter, _, position ->
            adapter.getItem(position)?.let { search(it) }
        }
        findViewById<RecyclerView>(R.id.hotListRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = hotListAdapter
        }
        // Hot-list items hold a SeriesEntity, which plays with no start episode given.
        hotListAdapter.setOnItemClickListener { adapter, _, position ->
            (adapter.getItem(position)?.data as? SeriesEntity)?.let {
                PlayVideoActivity.startPlayVideo(this, it.seriesId)
            }
        }
        hintRecyclerView.layoutManager = LinearLayoutManager(this)
        hintRecyclerView.adapter = hintAdapter
        // Suggestions are highlighted CharSequences. toString drops the spans and searches the
        // plain name.
        hintAdapter.setOnItemClickListener { adapter, _, position ->
            adapter.getItem(position)?.let { search(it.toString()) }
        }

        resultAdapter.setOnItemClickListener { adapter, _, position ->
            val series = adapter.getItem(position)?.data as? SeriesEntity ?: return@setOnItemClickListener
            // A series found by its lines starts at the episode of the first line.
            val episId = series.subtitlesList.firstOrNull()?.episId?.toLong() ?: -1L
            PlayVideoActivity.startPlayVideo(this, series.seriesId, startPlayEpisId = episId)
        }
        val loadMoreAdapter = CommonRVLoadMoreAdapter()
        // Loading and retrying both call loadMore, which requests the page after the last one that
        // arrived.
        loadMoreAdapter.setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
            override fun onLoad() {
                viewModel.loadMore()
            }

            override fun onFailRetry() {
                viewModel.loadMore()
            }
        })
        // Wraps the result adapter with the trailing footer. The footer's states are set in
        // showResult and on errors.
        resultAdapterHelper = QuickAdapterHelper.Builder(resultAdapter)
            .setTrailingLoadStateAdapter(loadMoreAdapter)
            .build()
        resultRecyclerView.layoutManager = LinearLayoutManager(this)
        resultRecyclerView.adapter = resultAdapterHelper.adapter
    }

    private fun observeViewModel() {
        viewModel.historyLiveData.observe(this) { history ->
            historyAdapter.submitList(history)
            if (history.isEmpty()) historyGroupView.setGone() else historyGroupView.makeVisible()
        }
        viewModel.keyAndHotLiveData.observe(this) { showKeyAndHotList(it) }
        // A late answer for text typed past, or an empty list, hides the suggestions. For example,
        // an answer for "lo" arriving after "love" was typed is not shown.
        viewModel.hintLiveData.observe(this) { (key, names) ->
            // Suggestions only while the text they were asked for is still there.
            if (key != searchEditText.text.toString().trim() || names.isEmpty()) {
                hintRecyclerView.setGone()
                return@observe
            }
            hintAdapter.submitList(names.map { highlight(it, key, highlightColor) })
            hintRecyclerView.makeVisible()
        }
        // Loading empties the list for a new key. Success rebuilds the list from every page so
        // far. An Error shows the empty view when nothing is listed yet, and otherwise puts the
        // footer in its error state so the user can retry.
        viewModel.resultLiveData.observe(this) { result ->
            when (result) {
                is ViewResult.Loading -> {
                    resultAdapter.submitList(emptyList())
                    resultEmptyView.setGone()
                }

                is ViewResult.Success -> result.data?.let { showResult(it) }

                is ViewResult.Error -> {
                    if (resultAdapter.items.isEmpty()) {
                        resultEmptyView.makeVisible()
                    } else {
                        resultAdapterHelper.trailingLoadState = LoadState.Error(Exception(result.message))
                    }
                }
            }
        }
    }

    /**
     * Only the first hot list is shown. Its items get an empty key, so highlight marks nothing.
     */
    private fun showKeyAndHotList(entity: SearchKeyAndHotListApiEntity) {
        recommendKeyAdapter.submitList(entity.keyList)
        if (entity.keyList.isEmpty()) recommendKeyGroupView.setGone() else recommendKeyGroupView.makeVisible()
        val hotList = entity.hotList.firstOrNull()
        if (hotList == null || hotList.series.isEmpty()) {
            hotListGroupView.setGone()
            return
        }
        hotListTitleView.text = hotList.title
        hotListAdapter.submitList(hotList.series.map { seriesItem(it.seriesVO, "", it.seriesVO.description) })
        hotListGroupView.makeVisible()
    }

    private fun onInputChanged(text: String) {
        // The clear button follows the text even while search fills it.
        if (text.isEmpty()) clearInputBtn.setGone() else clearInputBtn.makeVisible()
        // Text written by search keeps the results on screen and asks for no suggestions.
        if (fillingText) {
            return
        }
        // Editing the text leaves the results for the suggestions, or for the home lists once the
        // text is gone.
        resultRecyclerView.setGone()
        resultEmptyView.setGone()
        if (text.isEmpty()) {
            // Pending suggestions are cancelled so a late answer cannot reopen the list over the
            // home lists.
            viewModel.cancelHints()
            hintRecyclerView.setGone()
            homeView.makeVisible()
        } else {
            viewModel.loadHints(text)
        }
    }

    /** The typed key, or with nothing typed the hint the caller gave; nothing without either. */
    private fun searchInput() {
        // The return inside ifEmpty leaves searchInput. If "  " is typed with hint "Ghost", the
        // search is for "Ghost". With nothing typed and no hint, nothing happens.
        val key = searchEditText.text.toString().trim().ifEmpty { hintKey ?: return }
        search(key)
    }

    private fun search(key: String) {
        // setText runs the watcher synchronously, so the flag must be set before it and cleared
        // after it.
        fillingText = true
        searchEditText.setText(key)
        searchEditText.setSelection(key.length)
        fillingText = false
        CommonUtil.hideKeyboard(searchEditText)
        homeView.setGone()
        hintRecyclerView.setGone()
        resultRecyclerView.makeVisible()
        // The view model posts Loading right away, which clears the old results before the first
        // page arrives.
        viewModel.search(key)
    }

    private fun showResult(data: SearchResultApiEntity) {
        // The key comes from the view model, so it is the key the shown pages belong to rather
        // than the current text.
        val key = viewModel.searchKey
        val items = ArrayList<SearchResultAdapterItem>()
        data.mainData.rows.forEach { items.add(seriesItem(it, key, it.description)) }
        // The title row appears only when some series matched by lines. For example, 3 name
        // matches and 2 line matches make 3 series rows, 1 title row and 2 series rows, so 6 items
        // in all.
        if (data.subtitlesData.rows.isNotEmpty()) {
            items.add(SearchResultAdapterItem(SearchResultAdapterItem.TYPE_TITLE, key))
            data.subtitlesData.rows.forEach { series ->
                val line = series.subtitlesList.firstOrNull()
                // A line match's description shows the episode number and the line from the string
                // resource, with the series description used when no line is given.
                val desc = if (line == null) series.description else getString(R.string.search_result_subtitle_line, line.episNum, line.subtitles)
                items.add(seriesItem(series, key, desc))
            }
        }
        resultAdapter.submitList(items)
        // With no items the footer is hidden. Otherwise it offers more while either part has fewer
        // rows than its total, and shows no-more once both are complete.
        if (items.isEmpty()) {
            resultEmptyView.makeVisible()
            resultAdapterHelper.hideLoadMoreFooter()
        } else {
            resultEmptyView.setGone()
            if (viewModel.hasMore()) resultAdapterHelper.showLoadMoreIdle() else resultAdapterHelper.showNoMoreDataIdle()
        }
    }

    /**
     * The tags are copied into a new list. The label is null when the series has none.
     */
    private fun seriesItem(series: SeriesEntity, key: String, desc: String): SearchResultAdapterItem {
        return SearchResultAdapterItem(SearchResultAdapterItem.TYPE_SERIES, series).apply {
            seriesName = highlight(series.seriesName, key, highlightColor)
            seriesDesc = highlight(desc, key, highlightColor)
            seriesTagList = ArrayList(series.types)
            seriesLabel = series.seriesLabel?.label
        }
    }
}
