/*
 * Shows the episode list as a horizontal RecyclerView that snaps one page at a time. Above it sits
 * a tab indicator in which each tab covers a range of episodes. Both read their data from the
 * activity-scoped PlayVideoViewModel. Scroll callbacks are turned into ViewPager-style calls on
 * the indicator, and tab clicks scroll the list the other way. Tapping an episode within the
 * episode count posts the new play index and selects that episode, and changes to the selected
 * index redraw the list.
 */
package com.tormelin.moboshort.ui.play.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.model.EpisItemEntity
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class EpisListFragment : BaseBizFragment() {

    /**
     * Scoped to the activity, so this fragment and the player share one view model instance.
     */
    private val viewModel by lazy { getActivityViewModel(PlayVideoViewModel::class.java) }
    private var indicator: MagicIndicator? = null
    private var pagerAdapter: ViewPagerAdapter? = null
    private val snapHelper by lazy { PagerSnapHelper() }
    private var recyclerView: RecyclerView? = null
    private var initialPosition: Int = 0
    /**
     * Running total of horizontal dx in pixels from onScrolled, used to derive page index and
     * fraction.
     */
    private var scrollOffset = 0

    companion object {
        @JvmStatic
        fun newInstance(initialPosition: Int): EpisListFragment {
            return EpisListFragment().apply {
                this.initialPosition = initialPosition
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(
            R.layout.fragment_epis_list, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        indicator = view.findViewById(R.id.viewPagerIndicator)

        val adapter = EpisListViewPagerIndicatorAdapter(
            viewModel.getEpisListEntity().itemList.size
        )


        // A tab click scrolls the list to the position equal to the tab index and selects that tab
        // at once; until recyclerView is assigned at the end of setup, only the indicator changes.
        adapter.setTabItemClickListener(object :
            EpisListViewPagerIndicatorAdapter.OnTabItemClickListener {
            override fun onTabItemClick(v: View, index: Int) {
                recyclerView?.smoothScrollToPosition(index)
                indicator?.onPageSelected(index)
            }
        })

        indicator?.navigator = CommonNavigator(context).apply {
            this.adapter = adapter
            isAdjustMode = false
        }

        // Falls back to 0 when no episode has been selected yet.
        val index = viewModel.selectedIndexLiveData.value?:0
        pagerAdapter = ViewPagerAdapter(
            viewModel.getEpisListEntity().itemList,
            object : ItemClickCallback {
                override fun onItemClick(
                    position: Int,
                    episItemEntity: EpisItemEntity
                ) {
                    // Rejects positions past the last counted episode: with 10 episodes, position
                    // 10 shows the hint and nothing is posted.
                    if (position > viewModel.getEpisodeCount() - 1) {
                        ToastUtil.showToast(
                            getString(R.string.select_epis_out_of_range_hint)
                        )
                        return
                    }
                    // postValue delivers on the main thread later, so observers see these values
                    // after this callback returns.
                    viewModel.indexLiveData.postValue(-1)
                    viewModel.playIndexLiveData.postValue(position)

                    viewModel.selectEpisode(episItemEntity.episId)
                }
            },
            viewModel.getEpisListEntity().level,
            index
        )


        val pagerList = view.findViewById<RecyclerView>(
            R.id.recyclerView
        )

        pagerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView, newState: Int
            ) {
                super.onScrollStateChanged(
                    recyclerView, newState
                )

                indicator?.onPageScrollStateChanged(
                    newState
                )

                // 0 is RecyclerView's idle state, so once scrolling settles the indicator is told
                // which page the snap helper landed on.
                if (newState == 0) {
                    try {
                        val manager = pagerList.layoutManager
                        val snapView = snapHelper.findSnapView(
                            manager
                        )

                        val curIndex = when {
                            snapView != null && manager != null -> {
                                manager.getPosition(
                                    snapView
                                )
                            }

                            else -> {
                                // Without a snap view the page is estimated from the accumulated
                                // offset; a zero width throws here and the catch swallows it.
                                scrollOffset / recyclerView.width
                            }
                        }

                        (indicator ?: return).onPageSelected(
                            curIndex
                        )
                        (indicator ?: return).onPageScrolled(
                            curIndex, 0f, 0
                        )
                    } catch (_: Exception) {

                    }
                }

            }


            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollOffset += dx
                try {
                    // Example: width 1080 and offset 1620 give page 1, remainder 540 and fraction
                    // 0.5, which the indicator uses to animate between tabs.
                    val pos = scrollOffset / recyclerView.width
                    val posOffset = scrollOffset % recyclerView.width
                    val positionOffset = posOffset / recyclerView.width.toFloat()
                    indicator?.onPageScrolled(pos, positionOffset, posOffset)
                } catch (_: Throwable) {
                }

            }


        })

        // Horizontal, so onScrolled reports movement in dx, which the offset tracking relies on.
        pagerList.layoutManager = LinearLayoutManager(
            pagerList.context, LinearLayoutManager.HORIZONTAL, false
        )

        // Attached after the layout manager is set; findSnapView then uses that manager to pick
        // the child nearest the center.
        snapHelper.attachToRecyclerView(pagerList)
        pagerList.adapter = pagerAdapter
        // Stored only now, so the tab click listener can reach the list from here on.
        recyclerView = pagerList

        // Pushes each new selected index into the adapter and rebinds every item.
        viewModel.selectedIndexLiveData.observe(viewLifecycleOwner) { integer ->
            pagerAdapter?.currentPlayIndex = integer
            pagerAdapter?.notifyDataSetChanged()
        }
    }
}
