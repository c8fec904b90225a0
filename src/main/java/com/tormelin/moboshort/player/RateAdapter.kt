/*
 * Builds the play-rate sheet's cells in code: each cell is a 70dp square on a rounded translucent
 * background, with a centred label and a mark along its bottom. A tap passes the cell's adapter
 * position to the listener, and the caller maps that position back to rates. The selected mark is
 * decided only when a cell is bound, so it moves to a new rate only after the cells are bound
 * again.
 */
package com.tormelin.moboshort.player

import android.graphics.Color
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

/**
 * The play-rate sheet's cells, "{rate}X", in the order of [rates]; the rate now playing
 * (PlayManager.playRate) carries the white mark.
 */
class RateAdapter(val rates: List<Float>) : RecyclerView.Adapter<RateAdapter.ViewHolder>() {

    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(70.dpToPxInt(), 70.dpToPxInt())
                // Color.parseColor reads #AARRGGBB, so this is black at about half opacity.
                background = ImageUtil.roundedSolid(radius = 5.dpToPx(), backgroundColor = Color.parseColor("#80000000"))
            }
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position past the end of rates leaves the holder showing its previous text and mark.
        val rate = rates.getOrNull(position) ?: return
        // The label uses Float's own text, so 1.5f shows as "1.5X" and 1f as "1.0X".
        holder.label.text = "${rate}X"
        // Exact float equality holds here because playRate stores the Float's toString and parses
        // it back, so a rate taken from this list compares equal to itself.
        holder.selectedMark.visibility = if (rate == PlayManager.playRate) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = rates.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = TextView(itemView.context).apply {
            textSize = 17F
            setTextColor(Color.WHITE)
        }
        val selectedMark: View = View(itemView.context)

        init {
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
            itemView.setOnClickListener {
                // bindingAdapterPosition is -1 while the holder is being removed or is not bound
                // yet, and a tap at that moment is dropped.
                val position = bindingAdapterPosition
                if (position < 0) return@setOnClickListener
                listener?.onItemClick(position)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
