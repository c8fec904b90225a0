/*
 * Shows a full-screen dialog with a horizontal pager of recommended series, where the selected
 * page is marked as playing and the side pages shrink and fade. Tapping a page opens that series
 * in PlayVideoActivity and closes the dialog. Tapping follow shows a loading dialog and asks the
 * view model to follow the series. The matching "saveFollowSeries" bus event then marks the series
 * as followed. Closing the dialog any other way also finishes the host activity.
 */
package com.tormelin.moboshort.ui.play.widget.returnseriesrecommend

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.model.SeriesDetailApiEntity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.play.PlayVideoViewModel
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlin.math.abs
import kotlin.math.max

class ReturnSeriesRecommendDialog : BaseDialogFragment() {

    companion object {
        fun newInstance(dataList: ArrayList<SeriesDetailApiEntity>): ReturnSeriesRecommendDialog {
            val fragment = ReturnSeriesRecommendDialog()
            // Copies the list so that later changes by the caller do not reach the dialog. It is
            // kept in the arguments, so a dialog that the system recreates shows it again.
            fragment.arguments = Bundle().apply { putSerializable("dataList", ArrayList(dataList)) }
            return fragment
        }
    }

    /**
     * Set only after a tap has started playback of a series; onDismiss reads it to decide whether
     * to finish the host activity.
     */
    private var playJumped = false
    private lateinit var rootView: View
    private lateinit var backButton: View
    private lateinit var viewPager: ViewPager2
    private val adapter = ReturnSeriesRecommendListAdapter()
    private lateinit var loadingDialog: SimpleProgressDialog
    /**
     * Reads the copy stored by newInstance; missing arguments or a value of another type give an
     * empty list, so nothing is shown and no exposure is reported.
     */
    @Suppress("UNCHECKED_CAST")
    private val dataList by lazy {
        arguments?.getSerializable("dataList") as? ArrayList<SeriesDetailApiEntity> ?: arrayListOf()
    }
    private val viewModel by lazy { obtainViewModel() }
    /**
     * Series ids waiting for a follow result; a follow event for any other id is ignored. Tapping
     * follow twice adds the id twice, and each event removes only one copy.
     */
    private val pendingFollowIds = arrayListOf<Long>()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_return_series_recommend
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogWithImmersive)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView = view.findViewById(R.id.rootView)
        // The listener is removed again in onDismiss.
        rootView.doOnApplyWindowInsets { insetsCompat, initialPadding, initialMargin ->
            applyWindowInsets(insetsCompat, initialPadding, initialMargin)
        }
        backButton = view.findViewById(R.id.backBtn)
        loadingDialog = SimpleProgressDialog(view.context)
        backButton.setOnClickListener {
            onBackClick(it)
        }
        viewPager = view.findViewById(R.id.viewPager)
        viewPager.run {
            adapter = this@ReturnSeriesRecommendDialog.adapter

            // 阻止页面内的子视图获取焦点
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            setPageTransformer { page, position -> transformPage(page, position) }
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
            offscreenPageLimit = 1
            // ViewPager2 keeps its pages in an internal RecyclerView as its first child; the safe
            // cast leaves the pager unchanged if that child is something else.
            val recyclerView = getChildAt(0) as? RecyclerView
            recyclerView?.setHasFixedSize(true)

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        // The playing position moves only once scrolling has settled. Both the old
                        // and the new positions are rebound, so the page that was playing updates
                        // as well as the one that now plays.
                        if (currentItem != this@ReturnSeriesRecommendDialog.adapter.getPlayingPosition()) {
                            val playingPosition =
                                this@ReturnSeriesRecommendDialog.adapter.getPlayingPosition()
                            this@ReturnSeriesRecommendDialog.adapter.setPlayingPosition(currentItem)
                            this@ReturnSeriesRecommendDialog.adapter.notifyItemChanged(
                                playingPosition
                            )
                            this@ReturnSeriesRecommendDialog.adapter.notifyItemChanged(this@ReturnSeriesRecommendDialog.adapter.getPlayingPosition())
                        }
                    }
                }

                // Reports an exposure each time a page becomes selected, including on returning to
                // a page seen before.
                override fun onPageSelected(position: Int) {
                    this@ReturnSeriesRecommendDialog.adapter.getItemAt(position)?.let { detail ->
                        trackShow(detail)
                    }
                }
            })
            // Starts far into the position range, for example at 300000 for three items; an empty
            // list gives position 0.
            setCurrentItem(dataList.size * 100000, false)

            this@ReturnSeriesRecommendDialog.adapter.setData(dataList)
            this@ReturnSeriesRecommendDialog.adapter.setOnItemClickListener(object :
                ReturnSeriesRecommendListAdapter.OnItemClickListener {
                override fun onItemClick(
                    adapter: ReturnSeriesRecommendListAdapter, view: View, position: Int
                ) {
                    // This adapter is the one passed to the callback, which here is the same
                    // adapter set on the pager.
                    val item = adapter.getItemAt(position) ?: return
                    this@ReturnSeriesRecommendDialog.activity?.let {
                        PlayVideoActivity.startPlayVideo(
                            it, item.seriesEntity.seriesId,
                            watchSourcePage = SAEvent.pageEvent(), watchSourceWidget = SAEvent.moduleEvent(),
                        )
                        // Must be set before dismiss, because onDismiss checks it to keep the host
                        // activity open.
                        playJumped = true
                        this@ReturnSeriesRecommendDialog.dismiss()
                    }
                    // Reported even when the dialog has no activity and nothing is started.
                    trackClick(item)
                }

                override fun onAddSeriesClick(
                    adapter: ReturnSeriesRecommendListAdapter, view: View, position: Int
                ) {
                    val item = adapter.getItemAt(position) ?: return
                    loadingDialog.show()
                    // The id is recorded before the request, so the result event can be matched to
                    // it.
                    pendingFollowIds.add(item.seriesEntity.seriesId)
                    this@ReturnSeriesRecommendDialog.viewModel.followSeries(
                        item.seriesEntity.seriesId, true
                    )
                }
            })
            // The first page is reported here by hand, since the first selection may take place
            // before the callback is registered.
            dataList.getOrNull(0)?.let {
                this@ReturnSeriesRecommendDialog.trackShow(it)
            }
        }

        observeFollowEvents()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Makes the dialog window fill the screen on each start, in line with the full-screen
            // style set in onCreate.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Detaches the adapter so its pages are released before the dialog goes.
        viewPager.adapter = null
        super.onDismiss(dialog)
        // A back press or the back button leaves playJumped false and closes the host activity
        // too.
        if (!this@ReturnSeriesRecommendDialog.playJumped) {
            activity?.finish()
        }
        rootView.removeOnApplyWindowInsetsListener()
    }

    override fun onPause() {
        super.onPause()
        val playingPosition = adapter.getPlayingPosition()
        // -1 matches no page, so the page that was playing is rebound as not playing while the
        // dialog is paused.
        adapter.setPlayingPosition(-1)
        adapter.notifyItemChanged(playingPosition)
    }

    override fun onResume() {
        super.onResume()
        // Restores the current page as the playing one. No old position needs rebinding, because
        // onPause already cleared it.
        adapter.setPlayingPosition(viewPager.currentItem)
        adapter.notifyItemChanged(adapter.getPlayingPosition())
    }

    private fun observeFollowEvents() {
        // Bound to the view lifecycle, so events stop when the view is destroyed.
        LiveEventBus.get<Long>("saveFollowSeries")
            .observe(viewLifecycleOwner) { seriesId ->
                onSaveFollowSeries(seriesId)
            }
    }

    private fun onSaveFollowSeries(seriesId: Long?) {
        // The loading dialog is closed only for an id that this dialog asked to follow.
        if (seriesId == null || seriesId !in pendingFollowIds) return
        loadingDialog.dismiss()
        pendingFollowIds.remove(seriesId)
        dataList.find { it.seriesEntity.seriesId == seriesId }?.let {
            it.seriesEntity.isFollow = true
            // Only the current page is rebound, which is the page whose follow button was tapped
            // unless the user has moved on.
            this@ReturnSeriesRecommendDialog.adapter.notifyItemChanged(viewPager.currentItem)
        }
    }

    //###################methods###################

    private fun transformPage(page: View, position: Float) {
        // Pages within 0.12 of the centre shrink in step with their offset, and the rest stay at
        // 0.88; for example offset 0.06 gives 0.94 and offset 0.5 gives 0.88.
        val scale = max(0.88, 1 - abs(position.toDouble())).toFloat()
        page.scaleX = scale
        page.scaleY = scale

        // 透明度变化
        val alpha = 0.5f + (scale - 0.88f) / 0.12f * 0.5f
        // Alpha maps a scale of 0.88 to 1.0 onto an alpha of 0.5 to 1.0; a scale of 0.94 gives
        // 0.75.
        page.alpha = alpha
    }

    private fun onBackClick(view: View) {
        dismiss()
    }

    private fun applyWindowInsets(
        insetsCompat: WindowInsetsCompat,
        initialPadding: InitialPadding,
        initialMargin: InitialMargin
    ) {
        rootView.let { view ->
            val topSafeHeight = insetsCompat.getTopSafeInsets().top
            val bottomSafeHeight = insetsCompat.getBottomSafeInsets().bottom
            // Replaces the top and bottom padding with the safe insets rather than adding them to
            // the initial padding, which goes unused.
            view.updatePadding(top = topSafeHeight, bottom = bottomSafeHeight)
        }
    }

    private fun obtainViewModel(): PlayVideoViewModel {
        return getViewModel(PlayVideoViewModel::class.java)
    }

    private fun trackShow(item:SeriesDetailApiEntity) {
        // Exposure and click reports send the same page and module ids and names and the same
        // fixed value, 9, and differ only in the report call.
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.pageEvent().id,
            SAEvent.pageEvent().name,
            SAEvent.moduleEvent().id,
            SAEvent.moduleEvent().name,
            9,
            operationItem = item.getOperationItem()
        )
    }

    private fun trackClick(item:SeriesDetailApiEntity) {
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.pageEvent().id,
            SAEvent.pageEvent().name,
            SAEvent.moduleEvent().id,
            SAEvent.moduleEvent().name,
            9,
            operationItem = item.getOperationItem()
        )
    }
}
