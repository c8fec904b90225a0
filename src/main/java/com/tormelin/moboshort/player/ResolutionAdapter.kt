/*
 * Shows resolution choices as 70dp square tiles in a RecyclerView, each a rounded
 * translucent-black box with a centered title, a white oval mark along the bottom for the selected
 * item and a small outlined "A" badge near the top for auto items. onCreateViewHolder builds only
 * the bare FrameLayout, the ViewHolder adds its three child views, and onBindViewHolder shows or
 * hides them from each LocalResolutionItem. Taps become adapter positions passed to
 * onItemClickListener, which is read on each click and so can be set or replaced at any time.
 */
package com.tormelin.moboshort.player

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone

class ResolutionAdapter(
    val dataList: List<LocalResolutionItem>,
) : RecyclerView.Adapter<ResolutionAdapter.ViewHolder>() {

    /**
     * One drawable instance, created per adapter, serves as the background of every tile this
     * adapter creates.
     */
    private val itemBackground: GradientDrawable = ImageUtil.roundedSolid(
        radius = 5.dpToPx(),
        backgroundColor = Color.parseColor("#80000000")
    )

    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(70.dpToPxInt(), 70.dpToPxInt())
                setBackgroundColor(Color.RED)
                background = itemBackground
            }
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside dataList returns early, so the holder keeps whatever it was last
        // bound with.
        val data = dataList.getOrNull(position) ?: return
        if (data.isAuto) {
            holder.autoBadge.makeVisible()
        } else {
            holder.autoBadge.setGone()
        }
        if (data.isSelected) {
            holder.selectedMark.makeVisible()
        } else {
            holder.selectedMark.setGone()
        }
        holder.label.text = data.title
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Declared inner so its click handler can reach the adapter's current onItemClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val label: TextView = TextView(itemView.context).apply {
            this.textSize = 17F
            setTextColor(Color.WHITE)
        }
        val selectedMark: View = View(itemView.context)
        val autoBadge: TextView = TextView(itemView.context).apply {
            text = "A"
            textSize = 8F
            setTextColor(Color.parseColor("#e7e7e7"))
            background = ImageUtil.roundedSolid(
                radius = 3.dpToPx(),
                backgroundColor = Color.TRANSPARENT,
                borderColor = Color.parseColor("#e7e7e7"),
                borderWidth = 1.dpToPx(),
            )
            setPadding(4.dpToPxInt(), 1.dpToPxInt(), 4.dpToPxInt(), 1.dpToPxInt())
        }

        init {

            // The cast depends on onCreateViewHolder passing a FrameLayout. Children added later
            // draw above earlier ones, so the badge sits over the label and the mark.
            val mainView = itemView as FrameLayout
            mainView.addView(label, LayoutHelper.createFrameGravityParams(
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity = Gravity.CENTER
            ))
            selectedMark.background = ImageUtil.createOval(
                fillColor = Color.WHITE,
                width = 5.dpToPxInt(),
                height = 5.dpToPxInt(),
            )
            mainView.addView(selectedMark, LayoutHelper.createFrameGravityParams(
                width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = 5,
                gravity = Gravity.BOTTOM
            ))
            mainView.addView(autoBadge, LayoutHelper.createFrameGravityParams(
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ).apply {
                topMargin = 11.dpToPxInt()
            })
            itemView.setOnClickListener {
                // bindingAdapterPosition is negative (RecyclerView.NO_POSITION) when the holder
                // has no valid binding, for example just after its item was removed, so such taps
                // are dropped.
                val positon = bindingAdapterPosition
                if (positon < 0) {
                    return@setOnClickListener
                }
                onItemClickListener?.onItemClick(positon)
            }
        }
    }


    interface OnItemClickListener {

        fun onItemClick(position: Int)
    }
}
