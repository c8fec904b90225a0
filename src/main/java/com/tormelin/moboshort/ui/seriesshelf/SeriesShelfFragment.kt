/*
 * Hosts the shelf screen: a toolbar with a tab indicator and an edit button, above a pager of
 * child pages. onViewCreated wires these together. Tapping an indicator tab jumps the pager
 * without animation, and the pager's callbacks are copied into the indicator so the two stay in
 * step. Edit clicks and back presses are not handled here; they go to whichever child fragment is
 * resumed, if it implements the sub-fragment interface. onDestroyView removes the insets listener,
 * the tab click listener and the page callback that onViewCreated set up.
 */
package com.tormelin.moboshort.ui.seriesshelf

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.IFragmentBackPressedListener
import com.tormelin.moboshort.core.util.isActivityAlive
import com.tormelin.moboshort.core.util.setThrottleClickListener
import com.tormelin.moboshort.ui.main.MainPageBaseFragment
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class SeriesShelfFragment : MainPageBaseFragment(), IFragmentBackPressedListener {

    private lateinit var toolbarRootView: View
    private lateinit var pageIndicator: MagicIndicator
    private lateinit var editButton: ImageView
    private lateinit var viewPager: ViewPager2

    /**
     * Created along with the fragment, so it outlives each view; its page count also sets the
     * pager's offscreen limit.
     */
    private val indicatorAdapter = SeriesShelfViewPagerIndicatorAdapter()

    private val mOnTabItemClickListener = object : SeriesShelfViewPagerIndicatorAdapter.OnTabItemClickListener {
        override fun onTabItemClick(v: View, index: Int) {
            // Passing false jumps straight to the page; the page-change callback below then moves
            // the indicator to match.
            viewPager.setCurrentItem(index, false)
        }
    }

    private val mViewPagerPageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            pageIndicator.onPageSelected(position)
            // Also reports a scroll with zero offset at the chosen position, so the indicator
            // rests fully on that tab rather than between two tabs.
            pageIndicator.onPageScrolled(position, 0f, 0)
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageScrollStateChanged(state: Int) {
            pageIndicator.onPageScrollStateChanged(state)
        }
    }

    override fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_series_shelf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbarRootView = view.findViewById(R.id.toolbarRootView)
        pageIndicator = view.findViewById(R.id.viewPagerIndicator)
        editButton = view.findViewById(R.id.editBtn)
        viewPager = view.findViewById(R.id.viewPager)
        // The toolbar's top padding follows the top safe inset (see applyTopInsets) each time
        // insets are applied.
        toolbarRootView.doOnApplyWindowInsets(this::applyTopInsets)
        editButton.setThrottleClickListener(this::onEditButtonClick)
        indicatorAdapter.setOnTabItemClickListener(mOnTabItemClickListener)
        val commonNavigator = CommonNavigator(view.context)
        commonNavigator.adapter = indicatorAdapter
        commonNavigator.isAdjustMode = false
        pageIndicator.navigator = commonNavigator
        // Swiping is turned off, so pages change only through tab taps.
        viewPager.isUserInputEnabled = false
        // Uses the indicator's page count as the offscreen limit, so the pages beside the current
        // one stay built when the user switches tabs.
        viewPager.offscreenPageLimit = indicatorAdapter.getPageCount()
        viewPager.adapter = SeriesShelfPagerAdapter(this)
        viewPager.registerOnPageChangeCallback(mViewPagerPageChangeListener)
    }

    override fun onResume() {
        super.onResume()
        systemBar.setStatusBarTextColorDark(true)
        systemBar.setNavigationBarColor(getNavigationBarColor())
        systemBar.setNavigationBarTextColorDark(true)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears what onViewCreated registered, so the next view does not receive calls meant for
        // the old one.
        toolbarRootView.removeOnApplyWindowInsetsListener()
        indicatorAdapter.setOnTabItemClickListener(null)
        viewPager.unregisterOnPageChangeCallback(mViewPagerPageChangeListener)
    }

    /**
     * Returns true only when the resumed child implements the interface and consumes the press;
     * otherwise false leaves the back press to the caller.
     */
    override fun onBackPressed(): Boolean {
        val resumedChildFragment = getResumedChildFragment()
        val subFragment = resumedChildFragment as? ISeriesShelfSubFragmentInterface
        return subFragment?.consumeBackPressed() ?: false
    }

    /**
     * ViewPager2 holds off-screen pages below RESUMED, so the first resumed child is taken as the
     * visible page; returns null if none is resumed.
     */
    private fun getResumedChildFragment(): Fragment? {
        return childFragmentManager.fragments.find {
            it.isResumed
        }
    }

    /**
     * Only the top padding is set; the initial padding and margin passed in are not used, so the
     * other sides keep their values.
     */
    private fun applyTopInsets(
        compat: WindowInsetsCompat,
        padding: InitialPadding,
        margin: InitialMargin
    ) {
        val topSafeInsets = compat.getTopSafeInsets()
        toolbarRootView.updatePadding(
            top = topSafeInsets.top
        )
    }

    private fun onEditButtonClick(v: View) {
        // Ignores clicks once the activity is null or no longer alive; the resumed child decides
        // what edit mode does.
        if (activity != null && activity?.isActivityAlive() == true) {
            val fragment = getResumedChildFragment()
            val fragmentInterface = fragment as? ISeriesShelfSubFragmentInterface
            fragmentInterface?.toggleEditMode()
        }
    }

    companion object {

        fun newInstance(): SeriesShelfFragment {
            return SeriesShelfFragment()
        }

    }

}
