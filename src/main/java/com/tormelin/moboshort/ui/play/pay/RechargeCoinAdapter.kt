/*
 * RecyclerView adapter that lists coin packages. Each row shows the coin amount, an optional
 * bonus, the price, a percent badge drawn by ExtPercentView, and a selection marker. updateData
 * replaces the list and the payment type info together and rebinds every row. Row clicks reach
 * AdapterListener as adapter positions, which the caller can turn back into items with getItem.
 * isHalf, fixed at construction, picks one row layout for the whole list.
 */
package com.tormelin.moboshort.ui.play.pay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.PaymentTypeInfo

/**
 * isHalf true inflates the night row layout; false inflates the light one.
 */
class RechargeCoinAdapter(val isHalf: Boolean) : RecyclerView.Adapter<RechargeCoinAdapter.ViewHolder>() {

    private var listener: AdapterListener? = null
    private var dataList: ArrayList<CoinShopItemEntity> = arrayListOf()
    /**
     * Holds a default value until updateData runs, and is handed unchanged to every row's
     * ExtPercentView.
     */
    private var paymentTypeInfo: PaymentTypeInfo = PaymentTypeInfo(isDefault = true)

    fun updateData(dataList: ArrayList<CoinShopItemEntity>, paymentTypeInfo: PaymentTypeInfo) {
        this.paymentTypeInfo = paymentTypeInfo
        // The caller's list is kept by reference, so changing it later without calling updateData
        // leaves getItemCount and the bound rows out of step.
        this.dataList = dataList
        // Every row is rebound because paymentTypeInfo affects all rows, not only the items that
        // changed.
        notifyDataSetChanged()
    }

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var coinValueText: TextView
        private var bonusValueText: TextView
        private var priceText: TextView
        private var extPercentView: ExtPercentView
        private var selectViewGroup: ViewGroup

        init {
            coinValueText = itemView.findViewById(R.id.coinValueView)
            bonusValueText = itemView.findViewById(R.id.bonusValueView)
            priceText = itemView.findViewById(R.id.priceView)
            extPercentView = itemView.findViewById(R.id.extPercentView)
            selectViewGroup = itemView.findViewById(R.id.selectViewGroup)
            itemView.setOnClickListener {
                val index = bindingAdapterPosition
                // bindingAdapterPosition is negative while the holder has no adapter position, for
                // example during removal, so such clicks are dropped.
                if (index < 0) return@setOnClickListener
                listener?.onItemClick(index)
            }

        }

        fun bind(data: CoinShopItemEntity) {
            coinValueText.text = data.coinValueStr
            // A null, empty or blank extStr hides the bonus text entirely.
            if (data.extStr.isNullOrBlank()) {
                bonusValueText.setGone()
            } else {
                bonusValueText.makeVisible()
                bonusValueText.text = data.extStr
            }
            priceText.text = data.localePriceText
            extPercentView.bindPercent(
                data.percentage,
                data.oriPercentage,
                "",
                0L,
                paymentTypeInfo
            )
            // The marker comes only from data.isDefault and the adapter keeps no selection state.
            // To mark a tapped row, the caller has to change the items and call updateData.
            if (data.isDefault) {
                selectViewGroup.makeVisible()
            } else {
                selectViewGroup.setGone()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            if (isHalf) {
                R.layout.recharge_coin_list_item_night
            } else {
                R.layout.recharge_coin_list_item_light
            }, parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position skips binding, so the holder keeps its previous contents.
        val data = dataList.getOrNull(position) ?: return
        holder.bind(data)
    }

    /**
     * Returns null for positions outside the list, such as a stale click position after the list
     * shrank.
     */
    fun getItem(position: Int): CoinShopItemEntity? {
        return dataList.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    interface AdapterListener {
        fun onItemClick(position: Int)
    }

}
