/*
 * Builds a bottom-sheet dialog that shows a series' cover, name, tags, update notes and level
 * icons, with a two-page pager whose tabs are drawn by a MagicIndicator. All wiring happens in the
 * constructor. Views come from one inflated layout, and tab taps jump the pager without animation.
 * The pager's callbacks are forwarded to the indicator so the tab highlight follows the current
 * page. show() expands the sheet once it is laid out, and dismiss() removes the insets listener
 * that the constructor attached to rootView.
 */
package com.tormelin.moboshort.ui.play.detail

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage as loadImageByLoader
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.ui.widget.FlexboxLayoutWithMaxLines
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class SeriesDetailDialog(
    context: FragmentActivity,
    seriesEntity: SeriesEntity,
    episListApiEntity: EpisListApiEntity,
    initIndex: Int
) : BottomSheetDialog(context, R.style.SeriesDetailDialogWithImmersive) {

    /**
     * Feeds the horizontal level-icon row; it gets items only when the episode data carries a
     * non-empty icon list.
     */
    private var seriesLevelAdapter: SeriesLevelAdapter = SeriesLevelAdapter()

    private val coverView: ImageView
    private val seriesNameView: TextView
    private val closeBtn: View
    private val viewPagerIndicator: MagicIndicator
    /**
     * Declared lateinit because the tab click listener, created before this is assigned, refers to
     * it; taps can only arrive after the constructor has set it.
     */
    private lateinit var viewPager: ViewPager2
    private val rootView: ViewGroup

    private val tagListView: FlexboxLayoutWithMaxLines
    private val ongoingContentView: TextView
    private val ongoingCycleView: TextView
    private val levelRecycleView: RecyclerView

    init {
        // Inflated with no parent; it becomes the dialog's content view only at the end of the
        // constructor, after every child is filled in.
        val layout = layoutInflater.inflate(R.layout.bottom_sheet_dialog_series_detail, null)
        coverView = layout.findViewById(R.id.coverView)
        coverView.loadImage(seriesEntity.coverUrl)
        seriesNameView = layout.findViewById(R.id.seriesNameView)
        seriesNameView.text = seriesEntity.seriesName
        closeBtn = layout.findViewById(R.id.closeBtn)
        closeBtn.setOnClickListener {
            onCloseClick()
        }

        viewPagerIndicator = layout.findViewById(R.id.viewPagerIndicator)
        val adapter = SeriesDetailViewPagerIndicatorAdapter(context).apply {
            setOnTabItemClickListener(object :
                SeriesDetailViewPagerIndicatorAdapter.OnTabItemClickListener {
                override fun onTabItemClick(v: View, index: Int) {
                    // Jumps without a smooth scroll; since swiping is turned off below, tab taps
                    // are the only way the user changes page.
                    viewPager.setCurrentItem(index, false)
                }
            })
        }
        val navigator = CommonNavigator(context).apply {
            this.adapter = adapter
            // With adjust mode off, each tab keeps its own measured width instead of the
            // navigator's width being split evenly between them.
            setAdjustMode(false)
        }
        viewPagerIndicator.navigator = navigator

        viewPager = layout.findViewById(R.id.viewPager)
        viewPager.apply {
            isUserInputEnabled = false
            // With only two pages, a limit of 1 keeps the other page built, so switching tabs does
            // not recreate it.
            offscreenPageLimit = 1
            setAdapter(SeriesDetailDialogViewPagerAdapter(context))
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // A selection is followed by a zero-offset scroll so the indicator settles on
                    // the new page even when the pager jumped without scrolling.
                    viewPagerIndicator.onPageSelected(position)
                    viewPagerIndicator.onPageScrolled(position, 0f, 0)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    viewPagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    viewPagerIndicator.onPageScrollStateChanged(state)
                }
            })
            // The callback is registered before this call, so the indicator also receives the
            // initial page.
            setCurrentItem(initIndex)
        }

        rootView = layout.findViewById(R.id.rootView)
        // Keeps the content's bottom padding equal to the bottom safe inset so the navigation bar
        // does not cover it; the listener is removed in dismiss().
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.run {
                val bottomSafeInsets = insets.getBottomSafeInsets()
                updatePadding(bottom = bottomSafeInsets.bottom)
            }
        }

        // Init Tag List View
        tagListView = layout.findViewById(R.id.tagListView)
        // Restricts the tag row to a single line.
        tagListView.maxLine = 1
        val seriesLabel = seriesEntity.seriesLabel
        // The label chip comes first and is added only when its text is non-blank; its icon loads
        // only when an icon URL is present, otherwise the layout's default stays.
        if (seriesLabel != null && !seriesLabel.label.isNullOrBlank()) {
            val labelView =
                LayoutInflater.from(tagListView.context)
                    .inflate(R.layout.series_detail_dialog_tag_item, tagListView, false)
            labelView.findViewById<TextView>(R.id.labelTextView).text = seriesLabel.label
            if (!seriesLabel.icon.isNullOrBlank()) {
                labelView.findViewById<ImageView>(R.id.labelImgView).loadImageByLoader(seriesLabel.icon)
            }
            tagListView.addView(labelView)
        }
        // One chip is added per type string, in list order, after any label chip.
        for (item in seriesEntity.types) {
            val tagView =
                LayoutInflater.from(tagListView.context)
                    .inflate(R.layout.series_detail_dialog_tag_list_item_tag, tagListView, false)
            tagView.findViewById<TextView>(R.id.contentView).text = item
            tagListView.addView(tagView)
        }

        ongoingContentView = layout.findViewById(R.id.ongoingContentView)
        ongoingCycleView = layout.findViewById(R.id.ongoingCycleView)
        // Null or blank text hides the row; otherwise the update description is shown as a grey
        // styled span.
        if (episListApiEntity.updateDesc.isNullOrBlank()) {
            ongoingContentView.setGone()
        } else {
            ongoingContentView.text = SpannableStrUtil.buildSpannable(
                episListApiEntity.updateDesc, Color.parseColor("#999999"),
                false, false, 13
            )
            ongoingContentView.makeVisible()
        }
        if (episListApiEntity.updateCycleTip.isNullOrBlank()) {
            ongoingCycleView.setGone()
        } else {
            ongoingCycleView.text = episListApiEntity.updateCycleTip
            ongoingCycleView.makeVisible()
        }

        levelRecycleView = layout.findViewById(R.id.levelRecycleView)
        levelRecycleView.run {
            this.adapter = seriesLevelAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        // A missing level entity and an empty icon list both hide the row; the else branch runs
        // only when both exist, which is what the !! below relies on.
        if (episListApiEntity.seriesLevelEntity?.iconList.isNullOrEmpty()) {
            levelRecycleView.setGone()
        } else {
            levelRecycleView.makeVisible()
            seriesLevelAdapter.items = episListApiEntity.seriesLevelEntity!!.iconList
        }

        setContentView(layout)

        // Clears the Material sheet container's background and clipping so the layout's own
        // background and any overhanging children are drawn as they are.
        window?.findViewById<ViewGroup>(com.tormelin.moboshort.R.id.design_bottom_sheet)?.run {
            setBackgroundColor(Color.TRANSPARENT)
            setClipChildren(false)
            setClipToPadding(false)
        }
        window?.findViewById<ViewGroup>(com.tormelin.moboshort.R.id.coordinator)?.run {
            setClipChildren(false)
            setClipToPadding(false)
        }
    }

    /**
     * Detaches the insets listener before the dialog goes away.
     */
    override fun dismiss() {
        rootView.removeOnApplyWindowInsetsListener()
        super.dismiss()
    }

    override fun show() {
        super.show()
        val bottomSheet =
            findViewById<View>(com.tormelin.moboshort.R.id.design_bottom_sheet)
        // Posted so that expansion runs after show() has attached and laid out the sheet.
        bottomSheet?.post {
            expandBottomSheet(bottomSheet)
        }
    }

    private fun onCloseClick() {
        dismiss()
    }

    companion object {
        /**
         * Forces a sheet to its fully expanded state. Every Throwable is caught, including the
         * IllegalArgumentException thrown by BottomSheetBehavior.from, so callers need no guard.
         */
        fun expandBottomSheet(bottomSheet: View) {
            try {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            } catch (e: Throwable) {
                // The view may have no BottomSheetBehavior; leave it as it is
            }
        }

    }
}
