/*
 * Shows recharge cards in a vertical list inside a frame and passes taps to the inherited
 * callback. The constructor inflates the layout, sets up the adapter with 11dp row spacing and
 * adds a click and countdown listener. bind must then be called to give the adapter its cards and
 * payment info. A finished countdown calls onMoreClicked. Type 3 cards go to onCoinItemSelected
 * through their limited coin item, and all other cards go to onCardItemSelected.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.HalfPayItem
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.ui.play.pay.RechargeCardAdapter
import com.tormelin.moboshort.ui.widget.recyclerview.LinearSpaceItemDecoration
import com.tormelin.moboshort.util.RecycleViewHelper

class CardGroupView(context: Context) : RechargeGroupView(context) {
    private val cardRecyclerView: RecyclerView
    private val cardAdapter = RechargeCardAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.card_group_view, this)
        cardRecyclerView = findViewById(R.id.cardRecycleView)


        cardRecyclerView.adapter = cardAdapter
        cardRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER

        cardRecyclerView.layoutManager = LinearLayoutManager(cardRecyclerView.context, RecyclerView.VERTICAL, false)
        cardRecyclerView.addItemDecoration(LinearSpaceItemDecoration(11.dpToPxInt(), RecyclerView.VERTICAL))

        // With nested scrolling off, this list sends no nested-scroll events to a scrolling
        // parent.
        cardRecyclerView.isNestedScrollingEnabled = false

        cardAdapter.setListener(object : RechargeCardAdapter.AdapterListener {
            override fun onCountdownFinish() {
                this@CardGroupView.callback?.onMoreClicked()
            }

            override fun onItemClick(position: Int) {
                // If the position has no item, the click is dropped.
                val model = cardAdapter.getItem(position) ?: return

                // Type 3 cards are bought through their limited coin item
                if (model.type == 3) {
                    // A type 3 card whose limitCardItem is null does nothing when tapped.
                    model.limitCardItem?.let {
                        callback?.onCoinItemSelected(it)
                    }
                } else {
                    callback?.onCardItemSelected(model)
                }
            }

        })
    }

    fun bind(halfPayItem: HalfPayItem, payInfo: PaymentTypeInfo) {
        cardAdapter.setData(halfPayItem.cardItemList, payInfo)
    }

    /**
     * This group holds only cards, so it reports no coin items.
     */
    override fun getVisibleRechargeItemDataList(): Nothing? {
        return null
    }

    /**
     * Builds the set from the positions RecycleViewHelper reports as visible, skipping any
     * position the adapter has no item for. The result is empty, not null, when nothing is
     * visible.
     */
    override fun getVisibleSubscriptItemDataList(): MutableSet<RechargeCardItemEntity>? {
        val visibleSet = mutableSetOf<RechargeCardItemEntity>()
        for (position in RecycleViewHelper.getVisibleItemPositions(cardRecyclerView)) {
            cardAdapter.getItem(position)?.let {
                visibleSet.add(it)
            }
        }

        return visibleSet
    }
}
