/*
 * Shows one coin-pack offer from plain properties that newInstance sets before the dialog is
 * shown. These values are not kept in the fragment's arguments, so onViewCreated dismisses at once
 * when entity is null. onViewCreated binds the views, preselects a payment method and starts a
 * countdown that closes the offer. It also reports the exposure once. The recharge button hands
 * the pack, the chosen payment method and an analytics model to PayBizManager.dispatchPay, then
 * records the click. Closing, whether by button or by the countdown ending, goes through
 * closeDialog, which may also finish the host activity.
 */
package com.tormelin.moboshort.ui.play.pay

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.widget.SimpleCountdownView
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration

/**
 * The coin-pack offer: the pack's coins and bonus, its price, a countdown while the offer lasts,
 * the payment methods, and a button that pays for it. Built like the VIP and sign-in card offers.
 */
class ReturnRechargeCoinDialogFragment : ReturnRechargeDialogFragment(), View.OnClickListener {

    private var entity: CoinShopItemEntity? = null
    private var paymentList: List<PaymentTypeInfo>? = null
    private var title: String? = null
    private var paySource = ""
    private var seriesId = 0L
    private var operationItem: OperationItem? = null
    private var fromVideoActivity = false
    /**
     * Stands in for a real choice until a payment list arrives. While isDefault stays true,
     * onClick pays with the pack's own code instead of a method's code.
     */
    private var selectedPayment = PaymentTypeInfo(isDefault = true)

    private lateinit var titleView: TextView
    private lateinit var coinValueView: TextView
    private lateinit var bonusView: TextView
    private lateinit var priceView: TextView
    private lateinit var countdownView: SimpleCountdownView
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var rechargeBtn: ViewGroup

    /**
     * Created lazily, so it is only built when the payment list is non-empty and the row is shown.
     */
    private val paymentAdapter by lazy { CoinShopPaymentListAdapter(false) }

    override fun getLayoutResId(): Int = R.layout.fragment_dialog_return_recharge_coin

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Copies the mutable property into a local value so the null check smart-casts it for the
        // rest of the method.
        val entity = entity
        if (entity == null) {
            dismiss()
            return
        }
        titleView = view.findViewById(R.id.titleView)
        coinValueView = view.findViewById(R.id.coinValueView)
        bonusView = view.findViewById(R.id.bonusView)
        priceView = view.findViewById(R.id.priceView)
        countdownView = view.findViewById(R.id.countdownView)
        paymentRecyclerView = view.findViewById(R.id.paymentRecyclerView)
        rechargeBtn = view.findViewById(R.id.rechargeBtn)
        view.findViewById<View>(R.id.closeBtn).setOnClickListener(this)
        rechargeBtn.setOnClickListener(this)

        // A null or blank title hides the view rather than showing an empty line.
        if (title.isNullOrBlank()) titleView.setGone() else titleView.text = title
        coinValueView.text = entity.coinValueStr
        if (entity.extStr.isBlank()) bonusView.setGone() else bonusView.text = entity.extStr
        priceView.text = entity.localePriceText

        val payments = paymentList
        if (payments.isNullOrEmpty()) {
            paymentRecyclerView.setGone()
        } else {
            // The first method is preselected, so paying without tapping a method uses it and not
            // the default placeholder.
            selectedPayment = payments.first()
            paymentAdapter.setOnItemClickListener { _, _, position ->
                selectedPayment = paymentAdapter.getItem(position) ?: return@setOnItemClickListener
                paymentAdapter.selectedPosition = position
            }
            paymentRecyclerView.addSpaceItemDecoration(15.dpToPxInt(), RecyclerView.HORIZONTAL)
            paymentRecyclerView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            paymentRecyclerView.adapter = paymentAdapter
            paymentAdapter.submitList(payments)
        }

        // The countdown shows only when activitySeconds is not negative and time remains. The
        // value is divided by 1000 for startCountdown, so 90000 starts the view at 90. Reaching
        // zero calls closeDialog.
        val countdown = entity.activityCountdown()
        if (entity.activitySeconds >= 0 && countdown > 0) {
            countdownView.makeVisible()
            countdownView.setOnCountdownListener { closeDialog() }
            countdownView.startCountdown(countdown / 1000)
        } else {
            countdownView.setGone()
        }
        trackExposure(entity)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeBtn -> closeDialog()
            R.id.rechargeBtn -> {
                val entity = entity ?: return
                // A payment method fixed on the pack always wins. Otherwise, with no list the
                // pack's code is sent, and with a list the selected method's code is sent. For
                // example, with no fixed method and a list whose first entry is selected, that
                // entry's code and info are used. preZffs always records the selected method's
                // channel, even when a fixed method overrides it.
                PayBizManager.dispatchPay(
                    activity,
                    398765,
                    entity.toPaymentTypeInfo?.code ?: if (selectedPayment.isDefault) entity.code else selectedPayment.code,
                    PayRequestItem(
                        entity.id, entity.itemId, entity.shopItemId.toString(),
                        entity.price.toString(), "", "0",
                        paySource,
                        entity.payCustomData
                    ),
                    entity.toPaymentTypeInfo ?: selectedPayment,
                    0,
                    localRechargeEventModel = LocalRechargeEventModel(
                        pageId = SAEvent.pageInfo().id,
                        pageName = SAEvent.pageInfo().name,
                        elementId = SAEvent.elementInfo().id,
                        elementName = SAEvent.elementInfo().name,
                        elementType = 3,
                        czlx = entity.cZLX,
                        rechargeAmount = entity.priceMoney,
                        presentGift = entity.bonusNumber,
                        realRecharge = entity.price,
                        zffs = entity.codeValue,
                        seriesId = seriesId,
                        activityId = operationItem?.activityId,
                        eventStrategyId = operationItem?.strategyId,
                        groupId = operationItem?.groupId,
                        preZffs = selectedPayment.qtgmChannel,
                    ),
                    seriesId = seriesId,
                    channelExtInfo = entity.channelExtInfo
                )
                // Posts a result of 0 on this bus key only when the offer was opened from the
                // video screen. The post happens right after dispatchPay is called, not after
                // payment completes.
                if (fromVideoActivity) {
                    LiveEventBus.get<LocalRechargeResult>("saveLocalPayResultToVideoActivity")
                        .post(LocalRechargeResult(0))
                }
                // The click is reported on every press, whether or not the payment later succeeds.
                SensorsDataHelper.reportOperationPositionClick(
                    SAEvent.pageInfo().id, SAEvent.pageInfo().name,
                    SAEvent.elementInfo().id, SAEvent.elementInfo().name,
                    3,
                    operationItem = operationItem
                )
                operationItem?.let { AppBizDataManager.recordOperationClick(it) }
            }
        }
    }

    /**
     * Sends the recharge exposure event and then the operation-position exposure, and records the
     * exposure when an operation item is present. zffs_list joins each method's channel with
     * commas and is empty when no list was given.
     */
    private fun trackExposure(entity: CoinShopItemEntity) {
        SensorsDataHelper.reportEvent(
            "rechargeExposure",
            hashMapOf(
                "page_id" to SAEvent.pageInfo().id,
                "page_name" to SAEvent.pageInfo().name,
                "element_type" to 3,
                "element_id" to SAEvent.elementInfo().id,
                "element_name" to SAEvent.elementInfo().name,
                "czlx" to entity.cZLX,
                "recharge_amount" to entity.priceMoney,
                "present_gift" to entity.bonusNumber,
                "real_recharge" to entity.price,
                "event_strategy_id" to operationItem?.strategyId.orEmpty(),
                "programme_id" to entity.goodsOptionId,
                "zffs_list" to paymentList.orEmpty().joinToString(",") { it.qtgmChannel },
            )
        )
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.pageInfo().id, SAEvent.pageInfo().name,
            SAEvent.elementInfo().id, SAEvent.elementInfo().name,
            3,
            operationItem = operationItem
        )
        operationItem?.let { AppBizDataManager.recordOperationExposure(it) }
    }

    /**
     * countdownView is unassigned when onViewCreated dismissed early for a missing entity, so the
     * isInitialized check prevents an access before initialization.
     */
    override fun dismiss() {
        super.dismiss()
        if (::countdownView.isInitialized) countdownView.cancelCountdown()
    }

    companion object {
        /**
         * Sets the fields on the new instance before returning it. They must be in place before
         * the dialog's view is created.
         */
        fun newInstance(
            coinShopItem: CoinShopItemEntity,
            paymentList: List<PaymentTypeInfo>?,
            title: String,
            paySource: String,
            seriesId: Long,
            operationItem: OperationItem,
            needFinishActivity: Boolean,
            fromVideoActivity: Boolean,
        ): ReturnRechargeCoinDialogFragment = ReturnRechargeCoinDialogFragment().also {
            it.entity = coinShopItem
            it.paymentList = paymentList
            it.title = title
            it.paySource = paySource
            it.seriesId = seriesId
            it.operationItem = operationItem
            it.needFinishActivity = needFinishActivity
            it.fromVideoActivity = fromVideoActivity
        }
    }
}
