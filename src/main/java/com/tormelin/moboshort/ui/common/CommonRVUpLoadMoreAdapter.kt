/*
 * Header adapter for the adapter4 leading load-state slot, used when a list pages upward. It shows
 * a spinner while earlier items load, shows a no-more-data label once the start is reached, and
 * hides its row otherwise. It reuses the footer's layout but, unlike CommonRVLoadMoreAdapter,
 * always shows the label at the end.
 */
package com.tormelin.moboshort.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.leading.LeadingLoadStateAdapter
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.ui.widget.SimpleLoadingView

// 向上加载更多
class CommonRVUpLoadMoreAdapter :
    LeadingLoadStateAdapter<CommonRVUpLoadMoreAdapter.CommonRVUpLoadMoreVH>() {
    /**
     * Not inner, because nothing from the adapter is read; the label's visibility is set only at
     * bind time.
     */
    class CommonRVUpLoadMoreVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadingView: SimpleLoadingView = itemView.findViewById(R.id.loadingView)
        val noMoreDataView: TextView = itemView.findViewById(R.id.noMoreDataView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): CommonRVUpLoadMoreVH {
        return CommonRVUpLoadMoreVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.rv_adapter_load_more,
                parent,
                false
            )
        )
    }

    /**
     * Uses the same state mapping as the trailing footer, applied to the top of the list.
     */
    override fun onBindViewHolder(holder: CommonRVUpLoadMoreVH, loadState: LoadState) {
        if (loadState is LoadState.Loading) {
            holder.itemView.makeVisible()
            holder.loadingView.makeVisible()
            holder.noMoreDataView.setGone()
        } else if (loadState is LoadState.NotLoading) {
            // Only the end of pagination keeps the row shown, with the spinner hidden.
            if (loadState.endOfPaginationReached) {
                holder.itemView.makeVisible()
                holder.loadingView.setGone()
                holder.noMoreDataView.makeVisible()
            } else {
                holder.itemView.setGone()
            }
        } else {
            // Other states hide the header, so a failed upward load shows nothing here.
            holder.itemView.setGone()
        }
    }
}
