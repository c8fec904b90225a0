/*
 * Builds the recharge centre from one charge-config request. The balances, payment methods, coin
 * packs and cards all come from one PayApiEntity. The chosen payment method is kept across reloads
 * and passed to both item adapters. A tap on a pack or card goes through pay(), which picks the
 * payment code and fills the recharge event from the current config. A recharge-success bus event
 * or a card countdown ending calls load() again.
 */
package com.tormelin.moboshort.ui.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PayApiEntity
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.repository.PayRepository
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.play.pay.CoinShopPaymentListAdapter
import com.tormelin.moboshort.ui.play.pay.RechargeCardAdapter
import com.tormelin.moboshort.ui.play.pay.RechargeCoinAdapter
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import kotlinx.coroutines.launch

/**
 * The recharge centre: the balance, the coin packs and the cards (VIP, sign-in) of the charge
 * config with the payment methods, priced by the store where it knows them (PayBizManager's sku
 * list, from the goods config). A pack or card tapped is paid through PayBizManager; a recharge
 * reloads the balance.
 */
class RechargeCenterActivity : BaseBizActivity() {

    /**
     * All of these are bound in onCreate, before load() or the insets callback can touch them.
     */
    private lateinit var rootView: View
    private lateinit var balanceCoinView: TextView
    private lateinit var balanceBonusView: TextView
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var cardTitleView: View
    private lateinit var cardRecyclerView: RecyclerView

    private val coinAdapter = RechargeCoinAdapter(false)
    private val cardAdapter = RechargeCardAdapter()
    private val paymentAdapter = CoinShopPaymentListAdapter(false)
    /**
     * The last config that loaded successfully. It starts empty, so bindItems shows empty lists
     * until a load succeeds. pay() takes paySource and the strategy ids from it.
     */
    private var payApi = PayApiEntity()
    /**
     * A placeholder marked isDefault. While it is selected, pay() uses each item's own payment
     * code. load() replaces it whenever the config lists payment methods.
     */
    private var selectedPayment = PaymentTypeInfo(isDefault = true)

    companion object {
        // A null context does nothing.
        fun start(context: Context?) {
            val ctx = context ?: return
            ctx.startActivity(Intent(ctx, RechargeCenterActivity::class.java))
        }

        fun open(activity: Activity?) {
            start(activity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        systemBar.setLightSystemBar()
        setContentView(R.layout.activity_recharge_center)
        rootView = findViewById(R.id.rootView)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        balanceCoinView = findViewById(R.id.balanceCoinView)
        balanceBonusView = findViewById(R.id.balanceBonusView)
        paymentRecyclerView = findViewById(R.id.paymentRecyclerView)
        cardTitleView = findViewById(R.id.cardTitleView)
        cardRecyclerView = findViewById(R.id.cardRecyclerView)

        paymentRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        paymentRecyclerView.addSpaceItemDecoration(10.dpToPxInt(), RecyclerView.HORIZONTAL)
        paymentRecyclerView.adapter = paymentAdapter
        // A position with no item is ignored. Otherwise the method becomes the selection, its row
        // is marked, and both item lists are bound again with it.
        paymentAdapter.setOnItemClickListener { _, _, position ->
            selectedPayment = paymentAdapter.getItem(position) ?: return@setOnItemClickListener
            paymentAdapter.selectedPosition = position
            bindItems()
        }
        findViewById<RecyclerView>(R.id.coinRecyclerView).apply {
            // The coin packs are laid out three to a row.
            layoutManager = GridLayoutManager(context, 3)
            adapter = coinAdapter
        }
        coinAdapter.setListener(object : RechargeCoinAdapter.AdapterListener {
            override fun onItemClick(position: Int) {
                // The item's own payment code is used when it has no toPaymentTypeInfo. Coin packs
                // pass 0 subscription days.
                coinAdapter.getItem(position)?.let { item ->
                    pay(item.toPaymentTypeInfo?.code ?: item.code, item.id, item.itemId, item.shopItemId, item.price,
                        item.payCustomData, item.channelExtInfo, item.cZLX, item.priceMoney, item.bonusNumber, 0, item.codeValue)
                }
            }

        })
        cardRecyclerView.layoutManager = LinearLayoutManager(this)
        cardRecyclerView.adapter = cardAdapter
        cardAdapter.setListener(object : RechargeCardAdapter.AdapterListener {
            override fun onItemClick(position: Int) {
                // Cards go through the same path as coin packs, but pass their subscriptionDay.
                cardAdapter.getItem(position)?.let { card ->
                    pay(card.toPaymentTypeInfo?.code ?: card.code, card.id, card.itemId, card.shopItemId, card.price,
                        card.payCustomData, card.channelExtInfo, card.cZLX, card.priceMoney, card.bonusNumber, card.subscriptionDay, card.codeValue)
                }
            }

            // A card's offer ran out: the charge config is asked again
            override fun onCountdownFinish() {
                load()
            }
        })

        // Pads the root by the top and bottom safe insets so the content clears the system bars.
        // The left and right padding stay as they are.
        rootView.doOnApplyWindowInsets { compat, _, _ ->
            rootView.setPadding(rootView.paddingLeft, compat.getTopSafeInsets().top, rootView.paddingRight, compat.getBottomSafeInsets().bottom)
        }
        // Observed with this activity as owner, so reloads stop when it is destroyed. Each
        // recharge success refreshes the balances and offers.
        LiveEventBus.get<LocalRechargeResult>("rechargeSuccess").observe(this) { load() }
        PayBizManager.updateSkuList()
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the insets listener set in onCreate.
        rootView.removeOnApplyWindowInsetsListener()
    }

    private fun load() {
        // Runs on the main thread in the activity's scope, so the request is cancelled with the
        // activity. The views are set directly.
        lifecycleScope.launch {
            val response = PayRepository.getInstance().getPayChargeConfig()
            val data = response.data
            // On failure the server message is toasted, and the previous config and views stay.
            if (!response.isSuccess || data == null) {
                ToastUtil.showToast(response.message)
                return@launch
            }
            payApi = data
            balanceCoinView.text = data.coinsBalance
            balanceBonusView.text = data.bonusBalance
            if (data.paymentList.isEmpty()) {
                paymentRecyclerView.setGone()
            } else {
                paymentRecyclerView.makeVisible()
                // Keeps the method the user chose when the new list still has its code, otherwise
                // falls back to the first. For example, with code 3 chosen, a list with codes
                // [1,3] gives index 1. A list with codes [1,2] gives -1, which becomes 0.
                val index = data.paymentList.indexOfFirst { it.code == selectedPayment.code }.coerceAtLeast(0)
                selectedPayment = data.paymentList[index]
                paymentAdapter.submitList(data.paymentList)
                // The position is set after submitList so the mark lands on the new list.
                paymentAdapter.selectedPosition = index
            }
            bindItems()
        }
    }

    private fun bindItems() {
        coinAdapter.updateData(payApi.coinShopItemList, selectedPayment)
        // With no cards only the title is hidden; the card adapter still gets the empty list.
        if (payApi.rechargeCardItemList.isEmpty()) {
            cardTitleView.setGone()
        } else {
            cardTitleView.makeVisible()
        }
        cardAdapter.setData(payApi.rechargeCardItemList, selectedPayment)
    }

    private fun pay(
        itemCode: Int, id: Int, itemId: String, shopItemId: Int, price: Double, customData: String,
        channelExtInfo: String?, czlx: String, priceMoney: Double, bonus: Double, days: Int, codeValue: String,
    ) {
        // The payment code comes from the item while the placeholder is selected, else from the
        // chosen method. The price and shop item id go in as strings, so a price of 4.99 is sent
        // as "4.99". The event model takes the current page and element from SAEvent at the time
        // of the tap, and the strategy and group ids from the last loaded config.
        PayBizManager.dispatchPay(
            this,
            398765,
            if (selectedPayment.isDefault) itemCode else selectedPayment.code,
            PayRequestItem(id, itemId, shopItemId.toString(), price.toString(), "", "0", payApi.paySource, customData),
            selectedPayment,
            0,
            localRechargeEventModel = LocalRechargeEventModel(
                pageId = SAEvent.pageInfo().id,
                pageName = SAEvent.pageInfo().name,
                elementId = SAEvent.elementInfo().id,
                elementName = SAEvent.elementInfo().name,
                elementType = 0,
                czlx = czlx,
                rechargeAmount = priceMoney,
                presentGift = bonus,
                subscriptionDays = days,
                realRecharge = price,
                zffs = codeValue,
                activityId = payApi.activityId,
                eventStrategyId = payApi.strategyId,
                groupId = payApi.groupId,
                sfzfStrategyId = payApi.sfStrategyId,
                preZffs = selectedPayment.qtgmChannel,
            ),
            channelExtInfo = channelExtInfo
        )
    }
}
