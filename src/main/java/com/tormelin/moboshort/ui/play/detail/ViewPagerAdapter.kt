/*
 * Splits an episode list into pager pages of 30, each page a FrameLayout that holds a nested
 * five-column grid RecyclerView driven by its own EpisListAdapter. onBindViewHolder gives each
 * page's EpisListAdapter its page index, the currently playing index and that page's slice of
 * episodes. All pages share one RecycledViewPool, so an episode cell created for one page can be
 * reused on another. currentPlayIndex is public and mutable, but a new value only reaches a page
 * when that page is bound again.
 */
package com.tormelin.moboshort.ui.play.detail

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.model.EpisItemEntity
import com.tormelin.moboshort.ui.widget.recyclerview.GridSpaceItemDecoration
import kotlin.math.ceil
import kotlin.math.min
import com.tormelin.moboshort.core.util.dpToPxInt

class ViewPagerAdapter(
    itemList: ArrayList<EpisItemEntity>,
    val itemClickCallback: ItemClickCallback,
    private val level: Int,
    var currentPlayIndex: Int
) : RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {

    private val episodes = itemList
    /**
     * Every page's inner RecyclerView is given this one pool in its ViewHolder.
     */
    private var recycledPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The page view is built in code; the grid RecyclerView is added to it in ViewHolder's
        // init block.
        val view = FrameLayout(parent.context)
        view.layoutParams = LayoutHelper.createFrameGravityParams(
            MATCH_PARENT, MATCH_PARENT, Gravity.CENTER
        )
        return ViewHolder(view.rootView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.episodeAdapter.pageIndex = position
        // The same currentPlayIndex goes to every page, whatever that page's pageIndex is.
        holder.episodeAdapter.selectedPosition = currentPlayIndex
        // Each page shows up to 30 episodes
        holder.episodeAdapter.episList =
            episodes.slice(
                position * 30 until min(
                    (position + 1) * 30,
                    episodes.size
                )
            )
    }

    /**
     * Rounds up so a partial last page still counts. With 65 episodes, ceil(65/30) = 3 pages, and
     * page 2 gets indices 60 until min(90, 65), so five items. An empty list gives 0 pages.
     */
    override fun getItemCount(): Int = ceil(episodes.size.toDouble() / 30).toInt()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Takes the screen width less 28dp and 40dp and divides it by 5, using integer division.
        // On a 1080 px screen at density 3 this is (1080 - 84 - 120) / 5 = 175 px.
        private val itemHeight = (DisplayUtil.screenWidth(itemView.context) - 28.dpToPxInt() - 40.dpToPxInt()) / 5
        // Does not depend on the screen. At density 3 it is (1014 - 120) / 6 = 149 px, with
        // integer division.
        private val itemWidth = (338.dpToPxInt() - 40.dpToPxInt()) / 6
        // Each page holder creates one EpisListAdapter and keeps it across binds. Only its
        // pageIndex, selectedPosition and episList change on each bind.
        val episodeAdapter = EpisListAdapter(itemHeight, itemWidth, level, itemClickCallback)
        val recyclerView = RecyclerView(itemView.context).apply {
            setRecycledViewPool(recycledPool)
            adapter = episodeAdapter
            // The 5 columns must match the divisor in itemHeight and the span passed to
            // GridSpaceItemDecoration.
            layoutManager = GridLayoutManager(itemView.context, 5)
            // Puts 10dp between columns and between rows.
            addItemDecoration(GridSpaceItemDecoration().apply {
                spanCount = 5
                columnSpacing = 10.dpToPxInt()
                rowSpacing = 10.dpToPxInt()
            })
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        // The cast works because, for a view with no parent, rootView is the view itself, so
        // itemView is the FrameLayout built in onCreateViewHolder. The grid is inset 9dp at the
        // start and end.
        init {
            (itemView as FrameLayout).addView(
                recyclerView,
                LayoutHelper.createFrameGravityParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER).apply {
                    marginStart = 9.dpToPxInt()
                    marginEnd = 9.dpToPxInt()
                }
            )
        }
    }

}
