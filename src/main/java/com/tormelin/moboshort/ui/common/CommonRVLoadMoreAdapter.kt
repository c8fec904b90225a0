/*
 * Footer adapter for the adapter4 trailing load-state slot. It shows a spinner while the next page
 * loads, shows an optional no-more-data label once paging ends, and hides its row in every other
 * state. needShowNoMoreDataView is fixed per instance and is read both when a holder is built and
 * on each bind.
 */
package com.tormelin.moboshort.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.ui.widget.SimpleLoadingView

// 加载更多
class CommonRVLoadMoreAdapter(
    val needShowNoMoreDataView: Boolean = true
) : TrailingLoadStateAdapter<CommonRVLoadMoreAdapter.CommonRVLoadMoreVH>() {
    /**
     * Declared inner so the holder can read the adapter's needShowNoMoreDataView flag.
     */
    inner class CommonRVLoadMoreVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadingView: SimpleLoadingView = itemView.findViewById(R.id.loadingView)
        val noMoreDataView: TextView = itemView.findViewById(R.id.noMoreDataView)

        init {
            // Sets only the label's starting visibility; every bind sets it again for the current
            // state.
            noMoreDataView.isVisible = needShowNoMoreDataView
        }
    }

    /**
     * loadState is not used here: one layout serves all states, and onBindViewHolder switches its
     * parts on and off.
     */
    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): CommonRVLoadMoreVH {
        return CommonRVLoadMoreVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.rv_adapter_load_more,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: CommonRVLoadMoreVH, loadState: LoadState) {
        if (loadState is LoadState.Loading) {
            holder.itemView.makeVisible()
            holder.loadingView.makeVisible()
            holder.noMoreDataView.setGone()
        } else if (loadState is LoadState.NotLoading) {
            // NotLoading with more pages still pending leaves nothing to show, so the whole row is
            // hidden. Only the end of paging keeps it visible.
            if (loadState.endOfPaginationReached) {
                holder.itemView.makeVisible()
                holder.loadingView.setGone()
                // With the flag off, the row stays visible but shows neither the spinner nor the
                // label.
                if (needShowNoMoreDataView) {
                    holder.noMoreDataView.makeVisible()
                } else {
                    holder.noMoreDataView.setGone()
                }
            } else {
                holder.itemView.setGone()
            }
        } else {
            // Any other LoadState hides the whole footer, so this adapter offers no error or retry
            // row.
            holder.itemView.setGone()
        }
    }
}
