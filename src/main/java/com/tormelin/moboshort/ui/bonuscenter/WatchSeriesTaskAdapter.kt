/*
 * Draws a row of reward milestones for watching episodes, with one item for each bonus rule.
 * setData stores the width, the watch detail and its rules, then redraws every item. Each
 * ViewHolder.bind sizes its item with calcItemWidth and colours two progress segments by comparing
 * the user's watched count with the rule's threshold. The first and last items use rounded-corner
 * drawables that are built lazily and shared by all holders, while middle items get plain colours.
 * The claim status picks the bubble, text and state background colours.
 */
package com.tormelin.moboshort.ui.bonuscenter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.model.UserSignInTaskListTaskTVRule
import com.tormelin.moboshort.model.UserSignInTaskListTaskWatchDetail
import com.tormelin.moboshort.ui.widget.BubbleTextView
import com.tormelin.moboshort.util.AppBizUtil

class WatchSeriesTaskAdapter : RecyclerView.Adapter<WatchSeriesTaskAdapter.ViewHolder>() {

    /**
     * Width handed in by setData and split into item widths by calcItemWidth; it stays 0 until
     * setData is called.
     */
    private var recyclerWidth: Double = 0.toDouble()

    /**
     * getItemCount sizes the list from this field, but bind finds the last position from
     * watchDetail.bonusRules.size; setData fills both from the same detail object.
     */
    private var bonusRules = arrayListOf<UserSignInTaskListTaskTVRule>()
    private var watchDetail = UserSignInTaskListTaskWatchDetail()

    // 红色圆角drawable: 上左上右各2dp, 其它都是0dp
    private val redDrawable by lazy {
        createRedDrawable()
    }

    // 灰色圆角drawable: 上左上右各2dp, 其它都是0dp
    private val grayDrawable by lazy {
        createGrayDrawable()
    }

    // 红色圆角drawable: 下左下右各2dp, 其它都是0dp
    private val redFlatDrawable by lazy {
        createRedFlatDrawable()
    }

    // 灰色圆角drawable: 下左下右各2dp, 其它都是0dp
    private val grayFlatDrawable by lazy {
        createGrayFlatDrawable()
    }

    /**
     * notifyDataSetChanged is used because a new width or watched count changes the size and
     * colours of every item, not just a few.
     */
    fun setData(watchCountDetail: UserSignInTaskListTaskWatchDetail, recyclerViewWidth: Double) {
        recyclerWidth = recyclerViewWidth
        watchDetail = watchCountDetail
        bonusRules = watchCountDetail.bonusRules
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.bonus_center_watch_series_task_list_item, parent, false)
        return ViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside the list binds nothing, so the holder keeps whatever it showed
        // before.
        val item = bonusRules.getOrNull(position) ?: return
        holder.bind(item)
    }

    /**
     * The divisor is maxWatchCount, not the number of rules. For example, a width of 1080 with
     * maxWatchCount 2 gives 540 per item, and maxWatchCount 5 gives 1080 / 3.5 ≈ 308.57, so 308
     * after toInt. The zero branch avoids dividing by zero.
     */
    private fun calcItemWidth(): Double {
        return if (watchDetail.maxWatchCount == 0) {
            recyclerWidth
        } else {
            if (watchDetail.maxWatchCount > 3) {
                recyclerWidth / 3.5
            } else recyclerWidth / watchDetail.maxWatchCount
        }
    }

    override fun getItemCount(): Int {
        return bonusRules.size
    }

    /**
     * It is an inner class so bind can read the adapter's watchDetail, calcItemWidth and the lazy
     * drawables.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val progressViewBegin: View = itemView.findViewById(R.id.progressViewBegin)
        private val progressViewCompleted: View = itemView.findViewById(R.id.progressViewCompleted)
        private val bonusValueView: BubbleTextView = itemView.findViewById(R.id.bonusValueView)
        private val stateView: View = itemView.findViewById(R.id.stateView)
        private val taskDetail: TextView = itemView.findViewById(R.id.taskDetail)
        private val rootView: ViewGroup = itemView.findViewById(R.id.rootView)

        @SuppressLint("SetTextI18n")
        fun bind(data: UserSignInTaskListTaskTVRule) {
            // The width is set on every bind because a recycled holder may still carry the width
            // from an earlier setData.
            rootView.updateLayoutParams {
                width = calcItemWidth().toInt()
            }
            bonusValueView.text = "+${data.watchedGetBonus}"
            when {
                // The first segment turns red as soon as any episode is watched, even below the
                // rule's threshold. For example, with watchedCount 1 and a first rule of 3, the
                // begin segment is red while the completed segment stays gray.
                bindingAdapterPosition == 0 -> {
                    if (watchDetail.watchedCount > 0) {
                        progressViewBegin.background = redDrawable
                    } else {
                        progressViewBegin.background = grayDrawable
                    }

                }
                // Later segments turn red only once the watched count reaches this rule's own
                // watchedCount.
                watchDetail.watchedCount >= data.watchedCount -> {
                    progressViewBegin.setBackgroundColor(Color.parseColor("#ef3555"))
                }
                else -> {
                    progressViewBegin.setBackgroundColor(Color.parseColor("#dfdfdf"))
                }
            }

            if (watchDetail.watchedCount >= data.watchedCount) {
                // Only the last position gets the bottom-rounded drawable, which closes the bar.
                // Other positions get a flat colour so neighbouring items join up.
                if (bindingAdapterPosition == watchDetail.bonusRules.size - 1) {
                    progressViewCompleted.background = redFlatDrawable
                } else {
                    progressViewCompleted.setBackgroundColor(Color.parseColor("#ef3555"))
                }
            } else {
                if (bindingAdapterPosition == watchDetail.bonusRules.size - 1) {
                    progressViewCompleted.background = grayFlatDrawable
                } else {
                    progressViewCompleted.setBackgroundColor(Color.parseColor("#dfdfdf"))
                }
            }

            val bubbleColor: Int
            val textColor: Int
            val drawableRes: Int
            // Statuses 2 and 3 share the completed state background and differ only in bubble
            // colour. Any other value, including unknown ones, falls back to the normal style.
            when(data.claimStatus) {
                2 -> {
                    bubbleColor = Color.parseColor("#ef3555")
                    textColor = Color.WHITE
                    drawableRes = R.drawable.bg_bonus_center_watch_series_task_completed_state
                }
                3 -> {
                    bubbleColor = Color.parseColor("#cfcfcf")
                    textColor = Color.WHITE
                    drawableRes = R.drawable.bg_bonus_center_watch_series_task_completed_state
                }
                else -> {
                    bubbleColor = Color.parseColor("#fff0d2")
                    textColor = Color.parseColor("#ef3555")
                    drawableRes = R.drawable.bg_bonus_center_watch_series_task_normal_state
                }
            }
            bonusValueView.setBubbleColor(bubbleColor)
            bonusValueView.setTextColor(textColor)
            stateView.setBackgroundResource(drawableRes)
            // The episode label uses the application context rather than the item view's context,
            // and fills in the rule's threshold count.
            taskDetail.text = AppBizUtil.getFormattedString(
                CDApplication.baseContext,
                R.string.watched_ep,
                data.watchedCount
            )
        }

    }

    /**
     * Each builder runs at most once per adapter through the lazy properties, and its result is
     * reused by every holder. The radii are 2 converted by dpToPx, and the unrounded corners use
     * 0.
     */
    companion object {
        private fun createGrayDrawable(): GradientDrawable {
            val topLeft = 2.dpToPx()
            val topRight = 2.dpToPx()
            val bottomRight = 0.dpToPx()
            val bottomLeft = 0.dpToPx()
            // ImageUtil.roundedSolidCorners takes the corners in the order topLeft, topRight,
            // bottomLeft, bottomRight, not clockwise.
            return ImageUtil.roundedSolidCorners(
                topLeft,
                topRight,
                bottomLeft,
                bottomRight,
                Color.parseColor("#dfdfdf")
            )
        }

        private fun createRedDrawable(): GradientDrawable {
            val topLeft = 2.dpToPx()
            val topRight = 2.dpToPx()
            val bottomRight = 0.dpToPx()
            val bottomLeft = 0.dpToPx()
            return ImageUtil.roundedSolidCorners(
                topLeft,
                topRight,
                bottomLeft,
                bottomRight,
                Color.parseColor("#ef3555")
            )
        }

        /**
         * The flat variants round only the bottom corners, the reverse of the top-rounded
         * drawables used for the first segment.
         */
        private fun createGrayFlatDrawable(): GradientDrawable {
            val topLeft = 0.dpToPx()
            val topRight = 0.dpToPx()
            val bottomRight = 2.dpToPx()
            val bottomLeft = 2.dpToPx()
            return ImageUtil.roundedSolidCorners(
                topLeft,
                topRight,
                bottomLeft,
                bottomRight,
                Color.parseColor("#dfdfdf")
            )
        }

        private fun createRedFlatDrawable(): GradientDrawable {
            val topLeft = 0.dpToPx()
            val topRight = 0.dpToPx()
            val bottomRight = 2.dpToPx()
            val bottomLeft = 2.dpToPx()
            return ImageUtil.roundedSolidCorners(
                topLeft,
                topRight,
                bottomLeft,
                bottomRight,
                Color.parseColor("#ef3555")
            )
        }
    }
}
