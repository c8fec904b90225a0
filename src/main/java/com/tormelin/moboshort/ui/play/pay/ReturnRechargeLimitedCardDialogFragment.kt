/*
 * Shows a limited-card offer for one coin shop item, reports its exposure when shown, and starts a
 * payment when the recharge button is tapped. Callers create it through newInstance, which fills
 * the public fields. onViewCreated then checks entity, binds the views and reports exposure. Taps
 * go to onClick, which either calls the inherited closeDialog or passes a PayRequestItem and a
 * LocalRechargeEventModel to PayBizManager.dispatchPay and then reports the click. Exposure, click
 * and payment reporting all read the same operationItem, and each of them accepts a null one.
 */
package com.tormelin.moboshort.ui.play.pay

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager

class ReturnRechargeLimitedCardDialogFragment : ReturnRechargeDialogFragment(),
    View.OnClickListener {

    /**
     * These views are assigned only in onViewCreated, after the entity check, so reading them
     * earlier, or after an early dismiss, throws.
     */
    lateinit var rechargeButton: TextView
    lateinit var closeButton: View
    lateinit var contentView: TextView
    lateinit var titleView: TextView

    /**
     * When this is null, the exposure map gets an empty strategy id, and the payment event model
     * gets null activity, strategy and group ids.
     */
    var operationItem: OperationItem? = null
    var paySource = ""
    var title: String? = null
    /**
     * This is the item being offered. If it is missing when the view is created, the dialog
     * dismisses itself.
     */
    var entity: CoinShopItemEntity? = null
    var seriesId = 0L

    override fun getLayoutResId() = R.layout.fragment_dialog_return_recharge_limited_card

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A local copy lets the compiler smart-cast this mutable property after the null check.
        val entity = entity

        // Returning here skips the view lookups and exposure tracking, so no click listeners are
        // ever set.
        if (entity == null) {
            dismiss()
            return
        }

        titleView = view.findViewById(R.id.titleView)
        contentView = view.findViewById(R.id.contentView)
        closeButton = view.findViewById(R.id.closeBtn)
        closeButton.setOnClickListener(this)
        rechargeButton = view.findViewById(R.id.rechargeBtn)
        rechargeButton.setOnClickListener(this)
        bindTexts()
        trackExposure()
    }

    private fun bindTexts() {
        val entity = entity ?: return
        titleView.text = entity.content + " "
        contentView.text = entity.instruction
        rechargeButton.text = entity.localePriceText
    }

    private fun trackExposure() {
        val entity = entity
        // The same element type 3 is hard-coded in trackRechargeClick and in the payment event
        // model, so all three events carry one value.
        val elementType = 3

        if (entity != null) {
            // A missing operation item or strategy id is sent as an empty string, not null.
            val strategyId: String = operationItem?.strategyId ?: ""
            val map = HashMap<String, Any>()
            map["page_id"] = SAEvent.page().id
            map["page_name"] = SAEvent.page().name
            map["element_type"] = elementType
            map["element_id"] = SAEvent.element().id
            map["element_name"] = SAEvent.element().name
            map["czlx"] = entity.cZLX
            // This card always reports zero subscription days.
            map["subscription_days"] = 0
            map["recharge_amount"] = entity.priceMoney
            map["present_gift"] = entity.bonusNumber
            map["real_recharge"] = entity.price
            map["event_strategy_id"] = strategyId
            map["programme_id"] = entity.goodsOptionId

            SensorsDataHelper.reportEvent("rechargeExposure", map)

            //上报据点曝光
            SensorsDataHelper.reportOperationPositionExposure(
                SAEvent.page().id,
                SAEvent.page().name,
                SAEvent.element().id,
                SAEvent.element().name,
                elementType,
                operationItem = operationItem
            )

            // The exposure is recorded in AppBizDataManager only when an operation item exists,
            // while the two reports above are always sent.
            operationItem?.also {
                AppBizDataManager.recordOperationExposure(it)
            }
        }
    }

    private fun trackRechargeClick() {
        //上报据点点击
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.page().id,
            SAEvent.page().name,
            SAEvent.element().id,
            SAEvent.element().name,
            3,
            operationItem = operationItem
        )

        operationItem?.also {
            AppBizDataManager.recordOperationClick(it)
        }
    }

    companion object {
        fun newInstance(
            entity: CoinShopItemEntity,
            title: String,
            paySource: String,
            seriesId: Long,
            operationItem: OperationItem,
            needFinishActivity: Boolean
        ): ReturnRechargeLimitedCardDialogFragment {
            // Values are set directly on the new instance's fields before it is shown.
            return ReturnRechargeLimitedCardDialogFragment().also {
                it.seriesId = seriesId
                it.entity = entity
                it.needFinishActivity = needFinishActivity
                it.title = title
                it.paySource = paySource
                it.operationItem = operationItem
            }
        }
    }

    override fun onClick(v: View?) {

        // A null view or any other id falls through without doing anything.
        when (v?.id) {
            R.id.closeBtn -> {
                closeDialog()
            }

            R.id.rechargeBtn -> {
                // If the entity is missing, the tap is ignored and no click is reported.
                val entity = entity ?: return

                // The price goes in twice: as a string inside PayRequestItem and as realRecharge
                // in the event model. codeValue is passed as zffs, and seriesId and channelExtInfo
                // are passed along unchanged.
                PayBizManager.dispatchPay(
                    activity,
                    398765,
                    entity.code,
                    PayRequestItem(
                        entity.id, entity.itemId, entity.shopItemId.toString(),
                        entity.price.toString(), "", "0",
                        paySource,
                        entity.payCustomData
                    ),
                    PaymentTypeInfo(isDefault = true),
                    1,
                    localRechargeEventModel = LocalRechargeEventModel(
                        SAEvent.page().id,
                        SAEvent.page().name,
                        SAEvent.element().id,
                        SAEvent.element().name,
                        3,
                        entity.cZLX,
                        entity.priceMoney,
                        entity.bonusNumber,
                        realRecharge = entity.price,
                        zffs = entity.codeValue,
                        activityId = operationItem?.activityId,
                        eventStrategyId = operationItem?.strategyId,
                        groupId = operationItem?.groupId,
                    ),
                    seriesId = seriesId,
                    channelExtInfo = entity.channelExtInfo
                )

                // The click is reported once dispatchPay returns, whatever the payment's outcome.
                trackRechargeClick()
            }
        }
    }
}
