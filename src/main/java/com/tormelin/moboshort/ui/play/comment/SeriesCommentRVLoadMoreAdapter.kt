/*
 * Draws the footer row of the paged comment list according to the library's trailing LoadState.
 * While loading it shows the spinner, at the end of pagination it shows the no-more-data text, and
 * otherwise it collapses the whole row. The two flags can hide the spinner or the end text, and
 * they are read at bind time, so a change applies on the next bind.
 */
package com.tormelin.moboshort.ui.play.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.ui.widget.SimpleLoadingView

class SeriesCommentRVLoadMoreAdapter: TrailingLoadStateAdapter<SeriesCommentRVLoadMoreAdapter.SeriesCommentRVLoadMore>() {

    /**
     * Both flags default to true; they only decide whether a child view is shown, while the footer
     * row itself follows the state.
     */
    private var showLoadingView: Boolean = true
    private var showNoMoreData: Boolean = true
    fun setShowNoMoreData(isShow: Boolean) {
        showNoMoreData = isShow
    }
    fun setShowLoadingView(isShow: Boolean) {
        showLoadingView = isShow
    }

    inner class SeriesCommentRVLoadMore(itemView: View): RecyclerView.ViewHolder(itemView) {
        val loadingView = itemView.findViewById<SimpleLoadingView>(R.id.loadingView)
        val noMoreDataView = itemView.findViewById<TextView>(R.id.noMoreDataView)
    }
    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): SeriesCommentRVLoadMore {
        return SeriesCommentRVLoadMore(
            LayoutInflater.from(parent.context).inflate(
                R.layout.rv_series_comment_adapter_load_more,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SeriesCommentRVLoadMore, loadState: LoadState) {
        when(loadState) {
            is LoadState.Loading -> {
                holder.itemView.makeVisible()
                if (showLoadingView) {
                    holder.loadingView.makeVisible()
                } else {
                    holder.loadingView.setGone()
                }
                holder.noMoreDataView.setGone()
            }
            is LoadState.NotLoading -> {
                // When not loading and more pages remain, the footer is collapsed so it takes no
                // space between pages.
                if (loadState.endOfPaginationReached) {
                    holder.itemView.makeVisible()
                    holder.loadingView.setGone()
                    if (showNoMoreData) {
                        holder.noMoreDataView.makeVisible()
                    } else {
                        holder.noMoreDataView.setGone()
                    }
                } else {
                    holder.itemView.setGone()
                }
            }
            else -> {
                // Any other state, such as an error, collapses the footer, so no error or retry
                // view is shown.
                holder.itemView.setGone()
            }
        }
    }
}
