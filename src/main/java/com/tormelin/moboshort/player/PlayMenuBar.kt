/*
 * Builds a black bottom control bar for a TXVodPlayer video. It has a seek slider on top and a row
 * showing elapsed and total time, an "A" auto-resolution badge, the current resolution and the
 * play rate. As the player's listener, onPlayEvent moves the slider and time text, and onNetStatus
 * updates the resolution label. Tapping the resolution or rate opens a four-column bottom-sheet
 * grid. While a sheet is open the bar hides itself and tells playCallback; dismissing the sheet
 * shows the bar again. release() removes the insets listener and closes any open sheet.
 */
package com.tormelin.moboshort.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.util.AppBizUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.litao.slider.NiftySlider
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayer
import java.util.Locale

/**
 * Takes the player and episode data as constructor arguments instead of XML attributes, so it can
 * only be created from code.
 */
@SuppressLint("ViewConstructor")
class PlayMenuBar @JvmOverloads constructor(
    context: Context,
    val player: TXVodPlayer,
    val episDetailEntity: EpisDetailEntity,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), ITXVodPlayListener {
    private val progressSlider: NiftySlider
    private val timeText: TextView
    private val resolutionText: TextView
    private val rateText: TextView
    private val subtitleButton: TextView

    /**
     * Set when the user picks a resolution and cleared by the next event-2009 branch in
     * onPlayEvent, so the confirmation toast appears once per pick.
     */
    private var isResolutionChanging = false
    /**
     * Each dialog reference is kept so item clicks and release() can dismiss it; the dismiss
     * callbacks set it back to null.
     */
    private var rateDialog: Dialog? = null
    private var resolutionDialog: Dialog? = null
    /**
     * Told false when a sheet hides the bar and true when dismissal shows it again.
     */
    var playCallback: VideoFrameLayout.PlayCallback? = null

    private fun onRateClick(v: View) {
        showSelectRateDialog()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    init {
        subtitleButton = TextView(context).apply {
            text = "A"
            textSize = 8f
            setTextColor(Color.parseColor("#e7e7e7"))
            val cornerRadius = 3.dpToPx()
            val strokeW  = 1.dpToPx()
            background = ImageUtil.roundedSolid(
                radius = cornerRadius,
                backgroundColor = Color.TRANSPARENT,
                borderColor = Color.parseColor("#e7e7e7"),
                borderWidth = strokeW
            )
            val hPad = 5.dpToPxInt()
            val vPad = 1.dpToPxInt()
            setPadding(hPad, vPad, hPad, vPad)
            // The badge starts visible only when the saved resolution is 0, the value stored for
            // the automatic choice.
            visibility = if (AppPrefs.playResolution == 0) View.VISIBLE else View.GONE
        }

        orientation = VERTICAL
        setBackgroundColor(Color.BLACK)
        clipChildren = false
        clipToPadding = false

        progressSlider = NiftySlider(context).apply {
            setPadding(0, 0, 0, 0)
            thumbElevation = 0F
            trackInactiveTintList = ColorStateList.valueOf(Color.parseColor("#333333"))
            trackTintList = ColorStateList.valueOf(Color.WHITE)
            setTrackInnerHPadding(14.dpToPxInt())
            setTrackInnerVPadding(5.dpToPxInt())
            trackHeight = 3.dpToPxInt()
            thumbRadius = 7.dpToPxInt()
            onRtlPropertiesChanged(context.resources.configuration.layoutDirection)
        }

        timeText = TextView(context).apply {
            text = "00:00/00:00"
            textSize = 12f
            setTextColor(Color.WHITE)
        }

        resolutionText = TextView(context).apply {
            // This first label comes from player.width; onNetStatus and the event-2009 branch
            // replace it later.
            text = "${player.width}P"
            textSize = 12f
            setTextColor(Color.WHITE)
            setOnClickListener(::onResolutionClick)
        }

        rateText = TextView(context).apply {
            text = "1.0X"
            textSize = 12f
            setTextColor(Color.WHITE)
            setOnClickListener(::onRateClick)
        }

        // Reapplied on every insets change, so the bottom padding and height follow the current
        // navigation area.
        doOnApplyWindowInsets { compat, padding, margin ->
            applyBottomInsets(compat, padding, margin)
        }

        progressSlider.setOnSliderTouchListener(object : NiftySlider.OnSliderTouchListener {
            // Playback stays paused for the whole drag and resumes only after the seek in
            // onStopTracking.
            override fun onStartTracking(slider: NiftySlider) {
                player.pause()
            }

            override fun onStopTracking(slider: NiftySlider) {
                // The slider value is the 0–1 fraction set in onPlayEvent, so it is scaled by
                // duration; with duration 120 and value 0.25 the seek goes to 30.
                player.seek(player.duration * progressSlider.value)
                player.resume()
            }
        })
        addView(progressSlider, LayoutHelper.createLinearGravityParams(-1, 3.dpToPxInt(), Gravity.CENTER))

        val bottomLay = LinearLayout(context).apply {
            orientation = HORIZONTAL
            weightSum = 1f
            setPadding(14.dpToPxInt(), 0, 14.dpToPxInt(), 0)
        }
        addView(bottomLay, LayoutHelper.createLinearSizeParams(-1, -2))

        bottomLay.addView(timeText, LayoutHelper.createLinearSizeParams(-2, -2))
        // This empty weighted view takes all the spare width, which pushes the badge, resolution
        // and rate to the end of the row.
        bottomLay.addView(View(context), LayoutHelper.createLinearWeightParams(0, 1, 1f))
        val resolutionParam = LayoutHelper.createLinearGravityParams(-2, -2, Gravity.CENTER)
        resolutionParam.marginEnd = 3.dpToPxInt()
        bottomLay.addView(subtitleButton, resolutionParam)
        bottomLay.addView(resolutionText, LayoutHelper.createLinearSizeParams(-2, -2))
        bottomLay.addView(
            rateText,
            LayoutHelper.createLinearMarginParams(-2, -2, startMargin = 20f)
        )
    }

    private fun applyBottomInsets(
        compat: WindowInsetsCompat,
        initialPadding: InitialPadding,
        initialMargin: InitialMargin
    ) {
        // The padding and the extra height use the same inset, so the 50dp of controls stay above
        // the system bar.
        val safeBottomInsets = compat.getBottomSafeInsets().bottom

        setPadding(
            paddingLeft, paddingTop, paddingRight, safeBottomInsets
        )

        val params = layoutParams
        // With an inset of 48px the bar becomes 50dp in pixels plus 48, and the added padding
        // keeps the controls in the upper 50dp.
        params.height = 50.dpToPxInt() + safeBottomInsets
        layoutParams = params
    }

    private fun onResolutionClick(v: View) {
        showSelectResolutionDialog()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    private fun onResolutionDialogDismissed() {
        // Both dismiss handlers undo what the show methods did before show(): they make the bar
        // visible, notify the callback and drop the dialog reference.
        visibility = View.VISIBLE
        playCallback?.onControlsVisibilityChanged(true)
        resolutionDialog = null
    }

    private fun onRateDialogDismissed() {
        visibility = View.VISIBLE
        playCallback?.onControlsVisibilityChanged(true)
        rateDialog = null
    }

    fun showSelectResolutionDialog() {
        var dialog = BottomSheetDialog(context, R.style.TramsParentBottomSheetDialogStyle)
        resolutionDialog = dialog


        var playResolution = AppPrefs.playResolution
        // Auto (0) is kept as it is. Any fixed saved choice is replaced by the width actually
        // playing, so the highlighted item matches the video: saved 1080 while playing 720
        // highlights 720.
        if (playResolution != 0) playResolution = player.width

        val itemList = mutableListOf<LocalResolutionItem>()
        if (episDetailEntity.isSupportMP4) {
            // MP4 entries use the map keys as widths, and index is the position in map iteration
            // order, set before sorting.
            episDetailEntity.mp4EpisMediumMap.forEach { (width, _) ->
                itemList += LocalResolutionItem(
                    "${width}P",
                    width = width,
                    index = itemList.size,
                    isSelected = playResolution == width
                )
            }
        } else {
            // Only bitrates with widths from 480 to 1080 inclusive are offered, and each keeps the
            // player's own bitrate index.
            player.supportedBitrates.forEach { bitrateItem ->
                if (bitrateItem.width in 480..1080) {
                    itemList += LocalResolutionItem(
                        title = "${bitrateItem.width}P",
                        width = bitrateItem.width,
                        index = bitrateItem.index,
                        isSelected = playResolution == bitrateItem.width
                    )
                }
            }
        }

        if (itemList.size > 1) {

            // Highest width first, so the grid reads for example 1080P, 720P, 480P.
            itemList.sortByDescending { it.width }
        }

        // Auto is inserted after the sort so it always sits first. Its width of 0 is the value
        // saved to AppPrefs and posted on the bus when it is chosen.
        itemList.add(
            0, LocalResolutionItem(
                title = context.getString(R.string.auto_play_resolution),
                index = -1,
                width = 0,
                isAuto = true,
                isSelected = playResolution == 0
            )
        )

        val adapter = ResolutionAdapter(itemList)
        adapter.onItemClickListener = object : ResolutionAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // A position outside the list is ignored.
                val item = adapter.dataList.getOrNull(position) ?: return
                AppPrefs.playResolution = item.width
                isResolutionChanging = true

                // The badge follows the choice: shown for auto, hidden for a fixed width. The bus
                // carries 0 for auto and the width otherwise.
                if (item.isAuto) {
                    subtitleButton.makeVisible()
                    LiveEventBus
                        .get<Int>("playResolutionChange")
                        .post(0)
                    ToastUtil.showToast(context.getString(R.string.changing_play_resolution) + context.getString(R.string.auto_play_resolution))
                } else {
                    subtitleButton.setGone()
                    LiveEventBus
                        .get<Int>("playResolutionChange")
                        .post(item.width)
                    ToastUtil.showToast(context.getString(R.string.changing_play_resolution) + item.width + "P")
                }

                // Dismissing here fires the dismiss listener, which shows the bar again.
                resolutionDialog?.dismiss()
                resolutionDialog = null
            }
        }
        val rv = RecyclerView(context)
        rv.layoutManager = GridLayoutManager(rv.context, 4, RecyclerView.VERTICAL, false)

        rv.adapter = adapter

        // A new RecyclerView has no decorations, so the spacing decoration for the four-column
        // grid is added here.
        if (rv.itemDecorationCount < 1) {
            rv.addItemDecoration(
                ResolutionGridSpaceDecoration(
                    gridSize = 4,
                    itemWidth = 70.dpToPxInt(),
                    gridPaddingWidth = 28.dpToPxInt()
                )
            )
        }

        // The RecyclerView has no parent yet, so rootView is the RecyclerView itself.
        dialog.setContentView(rv.rootView)


        // Clears the material sheet container's background so only the list content shows.
        dialog.window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)
            ?.setBackgroundColor(Color.TRANSPARENT)


        dialog.setOnDismissListener {
            onResolutionDialogDismissed()
        }


        // The bar hides before the sheet opens and returns through onResolutionDialogDismissed.
        visibility = GONE
        playCallback?.onControlsVisibilityChanged(false)


        val p = 14.dpToPxInt()
        // The bottom padding is larger than the other sides: 73dp instead of 14dp.
        rv.setPadding(p, p, p, 73.dpToPxInt())

        dialog.show()
    }

    fun showSelectRateDialog() {
        var dialog = BottomSheetDialog(context, R.style.TramsParentBottomSheetDialogStyle)
        rateDialog = dialog

        // These seven rates fill two rows of the four-column grid.
        val itemList = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)

        val adapter = RateAdapter(itemList)
        adapter.setListener(object : RateAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val item = adapter.rates.getOrNull(position)
                item?.let {
                    // The rate is applied to the player and stored in PlayManager.playRate;
                    // rateText changes only when updateRateText is called.
                    player.setRate(it)
                    PlayManager.playRate = it

                    rateDialog?.dismiss()
                    rateDialog = null

                    ToastUtil.showToast(AppBizUtil.getFormattedString(context, R.string.speed_switch, it))
                }
            }
        })
        val rv = RecyclerView(context)
        rv.layoutManager = GridLayoutManager(rv.context, 4, RecyclerView.VERTICAL, false)

        rv.adapter = adapter

        if (rv.itemDecorationCount < 1) {
            rv.addItemDecoration(
                ResolutionGridSpaceDecoration(
                    gridSize = 4,
                    itemWidth = 70.dpToPxInt(),
                    gridPaddingWidth = 28.dpToPxInt()
                )
            )
        }

        dialog.setContentView(rv.rootView)


        dialog.window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)
            ?.setBackgroundColor(Color.TRANSPARENT)


        dialog.setOnDismissListener {
            onRateDialogDismissed()
        }


        visibility = GONE
        playCallback?.onControlsVisibilityChanged(false)


        val p = 14.dpToPxInt()
        rv.setPadding(p, p, p, 73.dpToPxInt())

        dialog.show()
    }

    /**
     * Shows the "A" badge only while the preferred resolution is automatic.
     */
    fun updateSubtitleVisibility(width: Int) {
        subtitleButton.visibility = if (AppPrefs.playResolution == 0) View.VISIBLE else View.GONE
    }

    /**
     * Shows the current play rate as "{rate}X".
     */
    fun updateRateText() {
        rateText.text = "${PlayManager.playRate}X"
    }

    fun release() {
        // Detaches the insets listener set up in init and closes whichever sheet is open.
        removeOnApplyWindowInsetsListener()

        resolutionDialog?.dismiss()
        resolutionDialog = null
        rateDialog?.dismiss()
        rateDialog = null
    }

    override fun onNetStatus(player: TXVodPlayer?, param: Bundle?) {
        // A null bundle shows "0P".
        val width = param?.getInt("VIDEO_WIDTH") ?: 0
        resolutionText.text = "${width}P"
    }

    override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?) {
        when (event) {
            2005 -> {
                val progress = param!!.getInt("EVT_PLAY_PROGRESS_MS")
                val duration = param.getInt("EVT_PLAY_DURATION_MS")
                // A zero duration gives 0 instead of dividing by zero; otherwise 30000 of 120000
                // ms gives 0.25.
                val pos = if (duration == 0) 0.toDouble() else progress.toDouble() / duration
                // 125000 ms of 600000 ms formats as "02:05/10:00". Minutes are not wrapped into
                // hours, so 6000000 ms shows as "100:00".
                val text = String.format(
                    Locale.US,
                    "%02d:%02d/%02d:%02d",
                    progress / 60000,
                    (progress / 1000) % 60,
                    duration / 60000,
                    (duration / 1000) % 60
                )
                timeText.text = text
                progressSlider.setValue(pos.toFloat())
            }

            2009 -> {
                // Reads the bar's own player, not the listener argument, to refresh the label.
                resolutionText.text = "${this.player.width}P"
                if (isResolutionChanging) {
                    isResolutionChanging = false
                    ToastUtil.showToast(R.string.changed_play_resolution)
                }
            }
        }
    }
}
