package com.tormelin.moboshort.ui.search

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.model.SearchKeyAndHotListApiEntity
import com.tormelin.moboshort.model.SearchResultApiEntity
import com.tormelin.moboshort.model.SearchResultDataEntity
import com.tormelin.moboshort.repository.SearchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The search page: the hot and recommended keys, the search history kept on the device,
 * suggestions for the typed text, and the results of a key (series by name and series by subtitle
 * line, paged apart and gathered here page by page).
 */
class SearchViewModel : BaseViewModel() {

    companion object {
        /** pageByEs's searchType: a search of both names and subtitle lines. */
        const val SEARCH_TYPE_ALL = 1

        const val MAX_HISTORY_SIZE = 10

        private const val HISTORY_PREFS_KEY = "searchHistory"

        /** [history] with [key] in front, met once, at most [MAX_HISTORY_SIZE] keys. */
        fun addToHistory(history: List<String>, key: String): ArrayList<String> {
            val result = arrayListOf(key)
            history.filterTo(result) { it != key }
            return ArrayList(result.take(MAX_HISTORY_SIZE))
        }
    }

    private val repository = SearchRepository()
    private val gson = Gson()

    val keyAndHotLiveData = MutableLiveData<SearchKeyAndHotListApiEntity>()

    val historyLiveData = MutableLiveData<ArrayList<String>>()

    /** The suggestions, with the text they were asked for. */
    val hintLiveData = MutableLiveData<Pair<String, ArrayList<String>>>()

    /** Every page of the current key so far, gathered in one answer. */
    val resultLiveData = MutableLiveData<ViewResult<SearchResultApiEntity>>()

    var searchKey: String = ""
        private set

    private var hintKey: String = ""
    private var pageNo = 0
    private var result = SearchResultApiEntity()

    fun loadKeyAndHotList() {
        launchOnIO {
            val response = repository.getSearchKeyAndHotList()
            val data = response?.data
            if (response?.isSuccess == true && data != null) {
                keyAndHotLiveData.postValue(data)
            }
        }
    }

    fun loadHistory() {
        val saved = AppPrefs.settingsPrefs.getString(HISTORY_PREFS_KEY)
        val history: ArrayList<String>? = if (saved.isBlank()) null else try {
            gson.fromJson(saved, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (e: Exception) {
            null
        }
        historyLiveData.value = history ?: arrayListOf()
    }

    fun clearHistory() {
        saveHistory(arrayListOf())
    }

    private fun saveHistory(history: ArrayList<String>) {
        AppPrefs.settingsPrefs.putString(HISTORY_PREFS_KEY, gson.toJson(history))
        historyLiveData.value = history
    }

    /** Suggestions for [key]; an answer for text the user has typed past is dropped. */
    fun loadHints(key: String) {
        hintKey = key
        launchOnIO {
            val response = repository.getSearchHintList(key)
            val names = response?.data
            withContext(Dispatchers.Main) {
                if (response?.isSuccess == true && names != null && key == hintKey) {
                    hintLiveData.value = key to names
                }
            }
        }
    }

    /** Typing stopped asking for suggestions: a late answer is not shown. */
    fun cancelHints() {
        hintKey = ""
    }

    /** The first page of [key]'s results; the key goes to the front of the history. */
    fun search(key: String) {
        cancelHints()
        saveHistory(addToHistory(historyLiveData.value ?: arrayListOf(), key))
        searchKey = key
        pageNo = 0
        result = SearchResultApiEntity()
        resultLiveData.value = ViewResult.Loading()
        loadPage(key, 1)
    }

    /** The next page of both parts; a part that is complete answers no more rows. */
    fun loadMore() {
        if (searchKey.isNotEmpty()) {
            loadPage(searchKey, pageNo + 1)
        }
    }

    fun hasMore(): Boolean = result.mainData.rows.size < result.mainData.total ||
            result.subtitlesData.rows.size < result.subtitlesData.total

    private fun loadPage(key: String, page: Int) {
        launchOnIO {
            val response = repository.searchVideos(key, SEARCH_TYPE_ALL, page, page)
            val data = response?.data
            withContext(Dispatchers.Main) {
                // An answer for a key searched before the current one is dropped.
                if (key != searchKey) return@withContext
                if (response?.isSuccess == true && data != null) {
                    pageNo = page
                    result = SearchResultApiEntity(
                        SearchResultDataEntity(ArrayList(result.mainData.rows + data.mainData.rows), data.mainData.total),
                        SearchResultDataEntity(ArrayList(result.subtitlesData.rows + data.subtitlesData.rows), data.subtitlesData.total),
                    )
                    resultLiveData.value = ViewResult.Success(result)
                } else {
                    resultLiveData.value = ViewResult.Error(message = response?.message)
                }
            }
        }
    }
}
