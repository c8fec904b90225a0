/*
 * Shows coin shop items in a two-column grid with 10dp between rows and no space between columns.
 * Each tapped item is passed to the inherited callback's onCoinItemSelected. bind gives the
 * adapter the pay item list and payment info through updateData. Only coin items are reported as
 * visible, so the subscription query returns null.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.content.Context
import android.view.LayoutInflater

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.HalfPayItem
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.ui.play.pay.RechargeCoinAdapter
import com.tormelin.moboshort.ui.widget.recyclerview.GridSpaceItemDecoration
import com.tormelin.moboshort.util.RecycleViewHelper

class CoinGroupView(context: Context) : RechargeGroupView(context) {
    private val coinRecyclerView: RecyclerView
    private val coinAdapter = RechargeCoinAdapter(true)

    init {
        LayoutInflater.from(context).inflate(R.layout.coin_group_view, this)
        coinRecyclerView = findViewById(R.id.coinRecycleView)

        coinRecyclerView.adapter = coinAdapter


        // Two columns. Keep this in step with the span count given to GridSpaceItemDecoration below.
        coinRecyclerView.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        // With nested scrolling off, the grid sends no nested-scroll events to a scrolling parent.
        coinRecyclerView.isNestedScrollingEnabled = false

        // The span count must equal the grid's 2 columns, or spacing is computed per wrong column.
        coinRecyclerView.addItemDecoration(
            GridSpaceItemDecoration().apply {
                spanCount = 2
                columnSpacing = 0
                rowSpacing = 10.dpToPxInt()
            }
        )

        coinAdapter.setListener(object : RechargeCoinAdapter.AdapterListener {
            override fun onItemClick(position: Int) {
                // If the position has no item, the tap is ignored and the callback is not called.
                val model = coinAdapter.getItem(position) ?: return
                callback?.onCoinItemSelected(model)
            }
        })
    }

    fun bind(halfPayItem: HalfPayItem, payInfo: PaymentTypeInfo) {
        coinAdapter.updateData(halfPayItem.payItemList, payInfo)
    }

    /**
     * Collects the items at the positions RecycleViewHelper reports as visible and skips any
     * position the adapter has no item for. A set removes repeats, and the result is empty, not
     * null, when nothing is visible.
     */
    override fun getVisibleRechargeItemDataList(): MutableSet<CoinShopItemEntity> {
        val visibleSet = mutableSetOf<CoinShopItemEntity>()
        for (position in RecycleViewHelper.getVisibleItemPositions(coinRecyclerView)) {
            coinAdapter.getItem(position)?.let {
                visibleSet.add(it)
            }
        }

        return visibleSet
    }

    /**
     * This group holds no cards, so it has no subscription items to report.
     */
    override fun getVisibleSubscriptItemDataList(): Nothing? {
        return null
    }
}
