/*
 * Draws payment method cards in a BaseQuickAdapter list and marks one card as selected. Each card
 * can carry a tilted corner tip whose drawable, text size and margins depend on selection, the
 * item's code and its styleType. selectedPosition drives both the selected state and the tip
 * style, and setting it redraws every item. showBubble is a one-shot flag: the first bound item
 * with non-blank bubble text reports it to listener, and the flag is then cleared. isDark chooses
 * the card background.
 */
package com.tormelin.moboshort.ui.play.pay

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.core.util.dpToPxInt

class CoinShopPaymentListAdapter(private val isDark: Boolean) :
    BaseQuickAdapter<PaymentTypeInfo, QuickViewHolder>() {

    /**
     * Out-of-range values fall back to 0, including any value set while the list is empty. With 3
     * items, setting 5 stores 0.
     */
    var selectedPosition: Int = 0
        set(value) {
            field = value
            if (value < 0 || value >= itemCount) {
                field = 0
            }
            notifyDataSetChanged()
        }

    /**
     * Set this before a refresh to request one bubble callback. onBindViewHolder clears it after
     * it fires.
     */
    var showBubble = false
    var listener: Listener? = null

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder =
        QuickViewHolder(R.layout.coin_shop_payment_list_item, parent)

    override fun onBindViewHolder(
        helper: QuickViewHolder,
        position: Int,
        item: PaymentTypeInfo?
    ) {
        if (item == null) return
        try {
            // The callback fires for whichever item with a bubble is bound first after the flag is
            // set.
            if (showBubble && !item.bubble.isNullOrBlank()) {
                listener?.onBubbleClick(helper.getView(R.id.rootView), item.bubble!!)
                showBubble = false
            }
            val rootView = helper.getView<ViewGroup>(R.id.rootView)
            rootView.isSelected = helper.adapterPosition == selectedPosition
            rootView.background = rootView.context.getDrawable(
                if (isDark) R.drawable.coin_shop_payment_item_bg_dark
                else R.drawable.coin_shop_payment_item_bg_light
            )
            helper.getView<ImageView>(R.id.iconView).loadImage(item.imgUrl)

            val cornerView: TextView = helper.getView(R.id.cornerView)
            // The tip is tilted 10 degrees in right-to-left layouts and -10 degrees otherwise, so
            // the tilt mirrors with the layout direction.
            if (helper.itemView.context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                cornerView.rotation = 10f
            } else {
                cornerView.rotation = -10f
            }
            if (!item.tip.isNullOrBlank()) {
                cornerView.makeVisible()
                cornerView.text = item.tip
                // The tip style follows this order. A selected card whose code is not 12 gets
                // style 3. Otherwise styleType 1 gets style 2, and anything else gets style 1. For
                // example, a selected item with code 12 and styleType 1 gets style 2.
                if (selectedPosition == position && item.code != 12) {
                    cornerView.background =
                        context.resources.getDrawable(R.drawable.coin_shop_payment_item_corner_bg_style_3)
                    cornerView.textSize = 11F
                } else if (item.styleType == 1) {
                    cornerView.background =
                        context.resources.getDrawable(R.drawable.coin_shop_payment_item_corner_bg_style_2)
                    cornerView.textSize = 11F
                } else {
                    cornerView.background =
                        context.resources.getDrawable(R.drawable.coin_shop_payment_item_corner_bg_style_1)
                    cornerView.textSize = 10F
                }
                val layoutParams = cornerView.layoutParams as? FrameLayout.LayoutParams
                layoutParams?.let {
                    // The first bind of each corner view stores that view's original marginStart
                    // as a tag. Later binds can then restore it after a recycled holder was given
                    // a negative margin.
                    val defaultMarginStart = (cornerView.getTag(R.id.cornerView) as? Int)
                        ?: it.marginStart.also { m -> cornerView.setTag(R.id.cornerView, m) }
                    // This uses the same order as the drawable choice. Both highlighted styles
                    // move the tip 5dp past the start edge and 11dp up; the default keeps the
                    // original start margin and moves the tip 7dp up.
                    if (selectedPosition == position && item.code != 12) {
                        it.marginStart = (-5).dpToPxInt()
                        it.topMargin = (-11).dpToPxInt()
                    } else if (item.styleType == 1) {
                        it.marginStart = (-5).dpToPxInt()
                        it.topMargin = (-11).dpToPxInt()
                    } else {
                        it.marginStart = defaultMarginStart
                        it.topMargin = (-7).dpToPxInt()
                    }
                    cornerView.layoutParams = it
                }
            } else {
                // Clearing the text keeps a recycled holder from holding the previous item's tip.
                cornerView.setGone()
                cornerView.text = ""
            }
        } catch (e: Exception) {

        }
    }

    /**
     * onBubbleClick receives the card's rootView and the item's bubble text.
     */
    interface Listener {
        fun onBubbleClick(targetView: View, bubbleText: String)
    }
}
