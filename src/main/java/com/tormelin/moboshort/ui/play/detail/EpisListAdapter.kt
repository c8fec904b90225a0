/*
 * Shows a grid of episode cells, each sized to the itemWidth by itemHeight given to the
 * constructor, marking the selected episode with an animation and locked or tagged ones with icons
 * and backgrounds. Cell positions are local to one page, and pageIndex * 30 + position turns them
 * into the absolute index used both to match selectedPosition and to report clicks. Assigning
 * episList redraws everything. Changing selectedPosition or pageIndex redraws nothing on its own,
 * so a notify call must follow.
 */
package com.tormelin.moboshort.ui.play.detail

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.isVisible
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.EpisItemEntity
import com.tormelin.moboshort.ui.widget.RoundFrameLayout

class EpisListAdapter(
    private val itemWidth: Int,
    private val itemHeight: Int,
    private val lockType: Int, // 2-VIP 3-时限
    private val clickCallback: ItemClickCallback,
) : RecyclerView.Adapter<EpisListAdapter.ViewHolder>() {

    /**
     * Absolute episode index, compared with pageIndex * 30 + position and not with the local
     * position.
     */
    var selectedPosition: Int = 0
    var pageIndex: Int = 0

    var episList: List<EpisItemEntity> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops the selection animation when a cell leaves the window, so an off-screen cell does
        // not keep it running.
        holder.lottieView.cancelAnimation()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.epis_list_item, parent, false).apply {
                    layoutParams = FrameLayout.LayoutParams(itemWidth, itemHeight, Gravity.CENTER)
                }
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside episList binds nothing.
        val data = episList.getOrNull(position) ?: return
        holder.episNumView.text = data.episNum.toString()
        // For example, pageIndex 2 and position 5 give 65, so this cell is drawn as selected only
        // when selectedPosition is 65.
        val realPosition = pageIndex * 30 + position
        // Both branches set the number, the animation and the background, so a recycled holder
        // never keeps a stale selected look.
        if (realPosition == selectedPosition) {
            holder.episNumView.setGone()
            holder.lottieView.makeVisible()
            holder.lottieView.playAnimation()
            holder.rootView.setBackgroundColor(Color.parseColor("#33ef3555"))
        } else {
            holder.episNumView.makeVisible()
            holder.lottieView.setGone()
            holder.lottieView.cancelAnimation()
            holder.rootView.setBackgroundColor(Color.parseColor("#1a1a1a"))
        }

        if (data.episTip.isNullOrBlank()) {
            holder.episTipView.setGone()
        } else {
            holder.episTipView.text = data.episTip
            holder.episTipView.makeVisible()
        }

        // A play-ahead episode takes precedence over lockType when picking the icon and
        // background.
        if (data.isLock) {
            holder.lockTipView.makeVisible()
            if (data.isPlayAhead) {
                holder.lockTipView.setImageResource(R.drawable.ic_play_ahead)
                holder.rootView.setBackgroundResource(
                    if (holder.episTipView.isVisible()) {
                        R.drawable.bg_epis_list_play_ahead_with_new_tag
                    } else {
                        R.drawable.bg_epis_list_play_ahead_tag
                    }
                )
            } else {
                // Any lockType other than 2 or 3 falls back to the generic lock icon and
                // background.
                when (lockType) {
                    2 -> {
                        holder.lockTipView.setImageResource(R.drawable.ic_vip_10x7)
                        holder.rootView.setBackgroundResource(
                            if (holder.episTipView.isVisible()) {
                                R.drawable.bg_epis_list_vip_with_new_tag
                            } else {
                                R.drawable.bg_epis_list_vip_tag
                            }
                        )
                    }

                    3 -> {
                        holder.lockTipView.setImageResource(R.drawable.ic_limited_card_10x7)
                        holder.rootView.setBackgroundResource(
                            if (holder.episTipView.isVisible()) {
                                R.drawable.bg_epis_list_limit_with_new_tag
                            } else {
                                R.drawable.bg_epis_list_limit_tag
                            }
                        )
                    }

                    else -> {
                        holder.rootView.setBackgroundResource(
                            if (holder.episTipView.isVisible()) {
                                R.drawable.bg_epis_list_lock_with_new_tag
                            } else {
                                R.drawable.bg_epis_list_lock_tag
                            }
                        )
                        holder.lockTipView.setImageResource(R.drawable.ic_lock_9x9)
                    }
                }
            }
        } else {
            holder.lockTipView.setGone()
        }

        // This runs last, so when the tip is visible its background replaces every background set
        // above. Each later background call overwrites the earlier one, including the selection
        // colour.
        if (holder.episTipView.visibility == View.VISIBLE) {
            if (holder.lockTipView.visibility == View.VISIBLE) {
                holder.rootView.setBackgroundResource(R.drawable.bg_epis_list_new_with_other_tag)
            } else {
                holder.rootView.setBackgroundResource(R.drawable.bg_epis_list_new_tag)
            }
        }
    }

    override fun getItemCount(): Int {
        return episList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: RoundFrameLayout = itemView.findViewById(R.id.rootView)
        val episNumView: TextView = itemView.findViewById(R.id.episNumView)
        val lockTipView: ImageView = itemView.findViewById(R.id.lockTipView)
        val lottieView: LottieAnimationView = itemView.findViewById(R.id.lottieView)
        val episTipView: TextView = itemView.findViewById(R.id.episTipView)

        init {
            rootView.setOnClickListener {
                // Clicks on an empty list are ignored.
                if (episList.isEmpty()) return@setOnClickListener

                // bindingAdapterPosition is negative when the holder is not tied to a valid
                // position, such as during removal, so those clicks are dropped.
                val position = bindingAdapterPosition
                if (position < 0) return@setOnClickListener

                // The callback gets the same absolute index used for selection, for example 65 for
                // position 5 on page 2.
                episList.getOrNull(position)?.also { episItem ->
                    clickCallback.onItemClick(pageIndex * 30 + position, episItem)
                }
            }
        }
    }
}
