/*
 * Displays the bonus center's task list in a RecyclerView, building a different row holder for
 * each task `styleType` and restyling each row's action button from the task's `claimStatus`. The
 * host supplies the data with `setTasks` and receives taps through `Listener`, set with
 * `setListener`. Each holder registers its click handler once, in `init`. At tap time a private
 * handler finds the task again from the holder's binding position and picks a `Listener` callback,
 * or a toast, by `claimStatus`. Every tap path reports the view to `SensorsDataAutoTrackHelper`
 * exactly once. Attach and detach events are forwarded to the holders, so the ad row's pulsing
 * animation runs only while that row is on screen.
 */
package com.tormelin.moboshort.ui.bonuscenter

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.BonusTaskEntity
import com.tormelin.moboshort.ui.widget.RoundLinearLayout
import com.tormelin.moboshort.ui.widget.RoundTextView
import com.tormelin.moboshort.util.AppBizUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class BonusCenterTaskAdapter : RecyclerView.Adapter<BonusCenterTaskAdapter.TaskViewHolder>() {

    /**
     * Callbacks the host implements. Each gets the adapter position and the tapped task; which one
     * fires depends on the holder kind and, for status 1, on `styleType`.
     */
    interface Listener {
        // 去评论
        fun onGoComment(position: Int, task: BonusTaskEntity)
        // 领取奖励
        fun onClaimReward(position: Int, task: BonusTaskEntity)
        // 去观看
        fun onGoWatch(position: Int, task: BonusTaskEntity)
        // 去登录
        fun onGoLogin(position: Int, task: BonusTaskEntity)
        // 激励视频
        fun onWatchAd(position: Int, task: BonusTaskEntity)
        // 系列短剧观看
        fun onGoWatchSeries(position: Int, task: BonusTaskEntity)
    }

    /**
     * While this is null, taps are only reported to analytics; no callback or toast happens.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * `setTasks` replaces this reference with the caller's own list rather than a copy, so later
     * changes the caller makes to that list are read here but only show after another notify.
     */
    private var tasks = arrayListOf<BonusTaskEntity>()

    fun setTasks(dataList: ArrayList<BonusTaskEntity>) {
        this.tasks = dataList
        // Rebinds every row, because the whole list may have changed.
        notifyDataSetChanged()
    }

    /**
     * Base type that lets the adapter handle all row kinds alike. The hooks do nothing by default,
     * so `EmptyTaskViewHolder` needs no overrides.
     */
    abstract inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun onDetached() {}
        open fun onAttached() {}
        open fun bind(task: BonusTaskEntity) {}
    }

    /**
     * Forwarded so a holder can stop work, such as the ad row's animation, when its view leaves
     * the window.
     */
    override fun onViewDetachedFromWindow(holder: TaskViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    /**
     * Counterpart of detach; the ad row restarts its animation here each time it scrolls back in.
     */
    override fun onViewAttachedToWindow(holder: TaskViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttached()
    }

    /**
     * Maps the type from `getItemViewType` to a layout and holder. For example, styles 2 and 99
     * share the normal holder, style 6 reuses the normal layout but with the comment holder's
     * click routing, and any other value gets a bare `View` that binds nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bonus_center_reward_ad_task_item, parent, false)
                RewardADTaskViewHolder(view)
            }

            2, 99 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bonus_center_reward_normal_task_item, parent, false)
                NormalTaskViewHolder(view)
            }

            3 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bonus_center_watch_series_task_item, parent, false)
                WatchSeriesTaskViewHolder(view)
            }

            6 -> {
                // 去评论
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bonus_center_reward_normal_task_item, parent, false)
                CommentTaskViewHolder(view)
            }

            else -> EmptyTaskViewHolder(View(parent.context))
        }
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        // A position past the end of the list leaves the holder unbound instead of throwing.
        val task = tasks.getOrNull(position) ?: return
        holder.bind(task)
    }

    fun getTask(position: Int): BonusTaskEntity? {
        // Null when the position is outside the current list.
        return tasks.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    override fun getItemViewType(position: Int): Int {
        val task = tasks.getOrNull(position)
        // Falls back to 1, the reward-ad layout, only when no task exists at that position.
        return task?.styleType ?: 1
    }

    // 去评论
    inner class CommentTaskViewHolder(itemView: View) : TaskViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val contentView = itemView.findViewById<TextView>(R.id.contentView)
        val hintView = itemView.findViewById<TextView>(R.id.hintView)
        val goBtn = itemView.findViewById<RoundTextView>(R.id.goBtn)

        init {
            // The listener is set once per holder, not per bind, so the handler must read the
            // position at tap time rather than capture a task.
            itemView.findViewById<RoundTextView>(R.id.goBtn).setOnClickListener {
                this@BonusCenterTaskAdapter.onGoClick(this@BonusCenterTaskAdapter, this, it)
            }
        }

        override fun bind(task: BonusTaskEntity) {
            // Title is the `bonus_suffix` format filled with `maxGetBonus`; the task's own title
            // goes in the second line.
            titleView.text = AppBizUtil.getFormattedString(CDApplication.appContext, R.string.bonus_suffix, task.maxGetBonus)
            contentView.text = task.title

            // Clearing the text as well as hiding the view keeps a recycled row from showing the
            // previous task's hint.
            if (task.description.isNullOrBlank()) {
                hintView.setGone()
                hintView.text = ""
            } else {
                hintView.text = task.description
                hintView.makeVisible()
            }

            // Every branch sets text, colors and alpha. Because holders are recycled, a row that
            // was dimmed to 0.5 for status 3 must be reset to 1. The else branch covers status 1
            // and any unlisted value.
            when(task.claimStatus) {
                // 去领奖
                2 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ffa03c"))
                    itemView.alpha = 1f
                }

                // 已完成
                3 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward_complete)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#bbbbbb"))
                    itemView.alpha = 0.5f
                }

                // 去完成
                else -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_go_to_comment)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ef3555"))
                    itemView.alpha = 1f
                }
            }
        }
    }

    // 去观看，去登陆，领取普通奖励
    inner class NormalTaskViewHolder(itemView: View) : TaskViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val contentView = itemView.findViewById<TextView>(R.id.contentView)
        val hintView = itemView.findViewById<TextView>(R.id.hintView)
        val goBtn = itemView.findViewById<RoundTextView>(R.id.goBtn)

        init {
            // Same one-time registration as the comment row; Kotlin picks the `onGoClick` overload
            // by the holder type passed.
            itemView.findViewById<RoundTextView>(R.id.goBtn).setOnClickListener {
                this@BonusCenterTaskAdapter.onGoClick(this@BonusCenterTaskAdapter, this, it)
            }
        }

        override fun bind(task: BonusTaskEntity) {
            titleView.text = AppBizUtil.getFormattedString(CDApplication.appContext, R.string.bonus_suffix, task.maxGetBonus)
            contentView.text = task.title

            if (task.description.isNullOrBlank()) {
                hintView.setGone()
                hintView.text = ""
            } else {
                hintView.text = task.description
                hintView.makeVisible()
            }

            // Same status styling as the comment row; only the wording of the else branch differs.
            when(task.claimStatus) {
                // 去领奖
                2 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ffa03c"))
                    itemView.alpha = 1f
                }

                // 已完成
                3 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward_complete)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#bbbbbb"))
                    itemView.alpha = 0.5f
                }

                // 去完成
                else -> {
                    // Style 2 always shows the fixed login label, while other styles take the
                    // label from the task's `btnTitle`. This matches the tap handler, which sends
                    // style 2 to `onGoLogin` and the rest to `onGoWatch`.
                    if (task.styleType == 2) {
                        goBtn.text = CDApplication.appContext.getString(R.string.task_go_to_login)
                    } else {
                        goBtn.text = task.btnTitle
                    }
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ef3555"))
                    itemView.alpha = 1f
                }
            }
        }
    }

    // 激励广告
    inner class RewardADTaskViewHolder(itemView: View) : TaskViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val contentView = itemView.findViewById<TextView>(R.id.contentView)
        val hintView = itemView.findViewById<TextView>(R.id.hintView)
        val watchView = itemView.findViewById<ImageView>(R.id.watchView)
        val watchRewardADBtn = itemView.findViewById<RoundLinearLayout>(R.id.watchRewardADBtn)
        val watchRewardADBtnTextView = itemView.findViewById<TextView>(R.id.watchRewardADBtnTextView)
        /**
         * Scales from 0.8 to full size on both axes, pivoting on the view's own center.
         */
        val scaleAnimation = ScaleAnimation(
            0.8f, 1.0f, 0.8f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        init {
            watchRewardADBtn.setOnClickListener {
                this@BonusCenterTaskAdapter.onWatchAdClick(this@BonusCenterTaskAdapter, this, it)
            }

            // 1000 ms per pass with REVERSE and INFINITE, so the icon keeps growing and shrinking
            // back until it is cleared.
            scaleAnimation.duration = 1000
            scaleAnimation.repeatMode = Animation.REVERSE
            scaleAnimation.repeatCount = Animation.INFINITE
        }

        override fun onDetached() {
            // Stops the endless animation once the row is off screen.
            watchView.clearAnimation()
        }

        override fun onAttached() {
            // The one `ScaleAnimation` instance per holder is restarted on every attach.
            watchView.startAnimation(scaleAnimation)
        }

        override fun bind(task: BonusTaskEntity) {
            // The bonus text is built separately so its length can bound the spans below.
            val bonusText = AppBizUtil.getFormattedString(CDApplication.appContext, R.string.bonus_suffix, task.maxGetBonus)
            val content = buildString {
                append(bonusText)
                append(" ")
                append(CDApplication.appContext.getString(R.string.task_watch_video_reward_at_most))
            }
            // The size, color and bold spans cover only the bonus part. For example, if
            // `bonusText` is 4 characters, they span indices 0 to 4, and the space and the
            // appended string keep the TextView's default style. The `true` in `AbsoluteSizeSpan`
            // makes the 14 a dip value.
            val sprStyle = SpannableString(content).also {
                it.setSpan(AbsoluteSizeSpan(14, true), 0,
                    bonusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                it.setSpan(ForegroundColorSpan(Color.parseColor("#ef3555")), 0,
                    bonusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                it.setSpan(StyleSpan(Typeface.BOLD), 0,
                    bonusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            titleView.text = sprStyle
            contentView.text = task.title
            // Unlike the other rows, the hint is set as is and never hidden or shown here.
            hintView.text = task.description

            // The button here is a layout, so each branch swaps its whole background, built by
            // `ImageUtil.roundedSolid` with `5.dpToPx()`, instead of calling `setBackgroundColor`.
            when(task.claimStatus) {
                // 去领奖
                2 -> {
                    watchRewardADBtnTextView.text = CDApplication.appContext.getString(R.string.task_get_reward)
                    watchRewardADBtnTextView.setTextColor(Color.WHITE)
                    watchRewardADBtn.background = ImageUtil.roundedSolid(5.dpToPx(), Color.parseColor("#ffa03c"))
                    itemView.alpha = 1f
                }

                // 已完成
                3 -> {
                    watchRewardADBtnTextView.text = CDApplication.appContext.getString(R.string.task_get_reward_complete)
                    watchRewardADBtnTextView.setTextColor(Color.WHITE)
                    watchRewardADBtn.background = ImageUtil.roundedSolid(5.dpToPx(), Color.parseColor("#bbbbbb"))
                    itemView.alpha = 0.5f
                }

                // 去完成
                else -> {
                    watchRewardADBtnTextView.text = CDApplication.appContext.getString(R.string.task_get_reward_at_now)
                    watchRewardADBtnTextView.setTextColor(Color.WHITE)
                    watchRewardADBtn.background = ImageUtil.roundedSolid(5.dpToPx(), Color.parseColor("#ef3555"))
                    itemView.alpha = 1f
                }
            }
        }
    }

    // 系列短剧任务
    inner class WatchSeriesTaskViewHolder(itemView: View) : TaskViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.titleView)
        val contentView = itemView.findViewById<TextView>(R.id.contentView)
        val hintView = itemView.findViewById<TextView>(R.id.hintView)
        val goBtn = itemView.findViewById<RoundTextView>(R.id.goBtn)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)

        /**
         * Each series row owns its own inner adapter and horizontal layout manager, set up once
         * and reused across binds.
         */
        val seriesAdapter = WatchSeriesTaskAdapter()

        init {
            recyclerView.adapter = seriesAdapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
            // The same one-time click registration as the other rows, routed to the series
            // handler.
            goBtn.setOnClickListener {
                this@BonusCenterTaskAdapter.onGoSeriesClick(this@BonusCenterTaskAdapter, this, it)
            }
        }

        override fun bind(task: BonusTaskEntity) {
            titleView.text = AppBizUtil.getFormattedString(CDApplication.appContext, R.string.bonus_suffix, task.maxGetBonus)
            contentView.text = task.title

            if (task.description.isNullOrBlank()) {
                hintView.setGone()
                hintView.text = ""
            } else {
                hintView.text = task.description
                hintView.makeVisible()
            }

            when(task.claimStatus) {
                // 去领奖
                2 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ffa03c"))
                    itemView.alpha = 1f
                }

                // 已完成
                3 -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_get_reward_complete)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#bbbbbb"))
                    itemView.alpha = 0.5f
                }

                // 去完成
                else -> {
                    goBtn.text = CDApplication.appContext.getString(R.string.task_go_to_watch)
                    goBtn.setTextColor(Color.WHITE)
                    goBtn.setBackgroundColor(Color.parseColor("#ef3555"))
                    itemView.alpha = 1f
                }
            }

            // The inner list is shown only when the task carries `watchCountDetail`; otherwise it
            // is removed from layout.
            if (task.watchCountDetail != null) {
                recyclerView.makeVisible()
                // Posted so the inner RecyclerView has been laid out and reports a real width;
                // called directly, a newly made row could still report 0.
                recyclerView.post { updateSeries(this, task) }
            } else {
                recyclerView.setGone()
            }
        }
    }

    // 系列短剧
    private fun updateSeries(holder: WatchSeriesTaskViewHolder, entity: BonusTaskEntity) {
        // Passes the inner list's measured width, as a Double, along with the detail data. The
        // elvis return covers the detail having become null between posting and running.
        holder.seriesAdapter.setData(entity.watchCountDetail ?: return, holder.recyclerView.width.toDouble())
    }

    // 空布局
    inner class EmptyTaskViewHolder(itemView: View) : TaskViewHolder(itemView)

    /**
     * Guards run in order: no listener, empty list, then the binding position.
     * `getBindingAdapterPosition` is negative when the holder is not bound to a current item; that
     * case skips to the final tracking call. Status 1 opens commenting, 2 claims, 3 shows the
     * no-more-today toast, and any other status does nothing but track.
     */
    private fun onGoClick(adapter: BonusCenterTaskAdapter, holder: CommentTaskViewHolder, view: View) {
        if (adapter.listener == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        if (adapter.tasks.isEmpty()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        val position = holder.getBindingAdapterPosition()
        if (position >= 0) {
            val task = adapter.tasks.getOrNull(position)
            if (task == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return
            }
            when(task.claimStatus) {

                1 -> {
                    // 去完成
                    adapter.listener?.onGoComment(position, task)
                }

                2 -> {
                    // 去领奖励
                    adapter.listener?.onClaimReward(position, task)
                }

                3 -> {
                    // 该任务今天已完成
                    ToastUtil.showToast(R.string.task_get_reward_no_more_today)
                }
            }
        }
        /**
         * Reached by every path that did not return early, so each tap is reported exactly once.
         */
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Same guards as the comment handler. For status 1 it splits by `styleType` to match the label
     * chosen in `bind`: style 2 goes to `onGoLogin`, any other style to `onGoWatch`.
     */
    private fun onGoClick(adapter: BonusCenterTaskAdapter, holder: NormalTaskViewHolder, view: View) {
        if (adapter.listener == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        if (adapter.tasks.isEmpty()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        val position = holder.getBindingAdapterPosition()
        if (position >= 0) {
            val task = adapter.tasks.getOrNull(position)
            if (task == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return
            }
            when(task.claimStatus) {
                1 -> {
                    // 去完成
                    if (task.styleType == 2) {
                        adapter.listener?.onGoLogin(position, task)
                    } else {
                        adapter.listener?.onGoWatch(position, task)
                    }
                }
                2 -> {
                    // 去领奖励
                    adapter.listener?.onClaimReward(position, task)
                }
                3 -> {
                    // 该任务今天已完成
                    ToastUtil.showToast(R.string.task_get_reward_no_more_today)
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onWatchAdClick(adapter: BonusCenterTaskAdapter, holder: RewardADTaskViewHolder, view: View) {
        if (adapter.listener == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        if (adapter.tasks.isEmpty()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        val position = holder.getBindingAdapterPosition()
        if (position >= 0) {
            val task = adapter.tasks.getOrNull(position)
            if (task == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return
            }
            when(task.claimStatus) {
                1 -> {
                    // 去观看激励视频
                    adapter.listener?.onWatchAd(position, task)
                }
                2 -> {
                    // 去领奖励
                    adapter.listener?.onClaimReward(position, task)
                }
                3 -> {
                    // 该任务今天已完成
                    ToastUtil.showToast(R.string.task_get_reward_no_more_today)
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onGoSeriesClick(adapter: BonusCenterTaskAdapter, holder: WatchSeriesTaskViewHolder, view: View) {
        if (adapter.listener == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        if (adapter.tasks.isEmpty()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        val position = holder.getBindingAdapterPosition()
        if (position >= 0) {
            val task = adapter.tasks.getOrNull(position)
            if (task == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return
            }
            when(task.claimStatus) {
                1 -> {
                    // 去系列短剧观看
                    adapter.listener?.onGoWatchSeries(position, task)
                }
                2 -> {
                    // 去领奖励
                    adapter.listener?.onClaimReward(position, task)
                }
                3 -> {
                    // 该任务今天已完成
                    ToastUtil.showToast(R.string.task_get_reward_no_more_today)
                }
            }
        }
        // The final tracking call mirrors the other handlers, so this handler also reports each
        // tap once, whichever branch ran.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
}
