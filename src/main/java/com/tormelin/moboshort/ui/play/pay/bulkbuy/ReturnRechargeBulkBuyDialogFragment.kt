/*
 * Builds the bulk-buy dialog from a BulkBuyEntity and a series id that newInstance stores in plain
 * fields, which are not saved in the arguments bundle, so a fragment rebuilt any other way has no
 * entity and closes as soon as its view is made. onViewCreated fills the title and the pack list,
 * runs or hides the countdown, and reports plus records an exposure of the entity's operation
 * item. A tap on a pack comes back through the adapter's listener to onItemClick, which dispatches
 * the payment and then reports plus records a click of the same item. Both reports use the same
 * page and element ids as the payment's event model.
 */
package com.tormelin.moboshort.ui.play.pay.bulkbuy

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.BulkBuyEntity
import com.tormelin.moboshort.model.BulkBuyItemEntity
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.play.pay.ReturnRechargeDialogFragment
import com.tormelin.moboshort.ui.widget.SimpleCountdownView

/**
 * The bulk-buy offer on leaving a locked episode: packs of the next episodes (BulkBuyAdapter), a
 * tap pays for one.
 */
class ReturnRechargeBulkBuyDialogFragment : ReturnRechargeDialogFragment(), BulkBuyAdapter.Listener {

    /**
     * Set only by newInstance. While it is null, onViewCreated dismisses the dialog and
     * onItemClick does nothing.
     */
    private var entity: BulkBuyEntity? = null
    /**
     * Passed to the payment twice, once as its own argument and once inside the recharge event
     * model. It stays 0 unless newInstance sets it.
     */
    private var seriesId = 0L

    override fun getLayoutResId(): Int = R.layout.fragment_dialog_return_recharge_bulk_buy

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A local copy, because Kotlin cannot smart-cast a mutable property to non-null.
        val entity = entity
        if (entity == null) {
            // Nothing is bound and no exposure is reported for a dialog without an entity.
            dismiss()
            return
        }
        view.findViewById<TextView>(R.id.titleView).text = entity.title
        view.findViewById<View>(R.id.closeBtn).setOnClickListener { closeDialog() }
        view.findViewById<RecyclerView>(R.id.bulkBuyRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // The fragment is the adapter's listener, so a tap on any pack arrives at onItemClick.
            adapter = BulkBuyAdapter().also {
                it.listener = this@ReturnRechargeBulkBuyDialogFragment
                it.itemList = entity.itemList
            }
        }
        val countdownView = view.findViewById<SimpleCountdownView>(R.id.countdownView)
        // An expireTime of 0 or less hides the countdown. Otherwise the countdown's end closes the
        // dialog the same way the close button does.
        if (entity.expireTime > 0) {
            countdownView.makeVisible()
            countdownView.setOnCountdownListener { closeDialog() }
            countdownView.startCountdown(entity.expireTime)
        } else {
            countdownView.setGone()
        }
        // Reported each time the view is created, so a recreated view reports the exposure again.
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.pageInfo().id, SAEvent.pageInfo().name,
            SAEvent.elementInfo().id, SAEvent.elementInfo().name,
            3,
            operationItem = entity.operationItem
        )
        AppBizDataManager.recordOperationExposure(entity.operationItem)
    }

    /**
     * Pack fields go into PayRequestItem (ids, shop item id and price as strings), while the pay
     * source and the activity, strategy and group ids come from the entity. The event model
     * carries the pack's recharge amount, bonus and real price.
     */
    override fun onItemClick(data: BulkBuyItemEntity) {
        val entity = entity ?: return
        PayBizManager.dispatchPay(
            activity,
            398765,
            data.code,
            PayRequestItem(
                data.id, data.itemId, data.shopItemId.toString(),
                data.price.toString(), "", "0",
                entity.paySource,
                data.payCustomData
            ),
            PaymentTypeInfo(isDefault = true),
            2, // a pack of episodes: the player rechecks the whole list (an episode group)
            localRechargeEventModel = LocalRechargeEventModel(
                pageId = SAEvent.pageInfo().id,
                pageName = SAEvent.pageInfo().name,
                elementId = SAEvent.elementInfo().id,
                elementName = SAEvent.elementInfo().name,
                elementType = 3,
                czlx = data.cZLX,
                rechargeAmount = data.priceMoney,
                presentGift = data.bonusNumber,
                realRecharge = data.price,
                zffs = data.codeValue,
                seriesId = seriesId,
                activityId = entity.activityId,
                eventStrategyId = entity.strategyId,
                groupId = entity.groupId,
            ),
            seriesId = seriesId,
            channelExtInfo = null
        )
        // Reported right after dispatchPay returns, whatever the payment turns out to be.
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.pageInfo().id, SAEvent.pageInfo().name,
            SAEvent.elementInfo().id, SAEvent.elementInfo().name,
            3,
            operationItem = entity.operationItem
        )
        AppBizDataManager.recordOperationClick(entity.operationItem)
    }

    /**
     * The countdown is cancelled after the base dismiss. The safe calls cover a dialog whose view
     * was never created.
     */
    override fun dismiss() {
        super.dismiss()
        view?.findViewById<SimpleCountdownView>(R.id.countdownView)?.cancelCountdown()
    }

    companion object {
        /**
         * Sets entity, seriesId and the inherited needFinishActivity flag, all of which the dialog
         * needs before its view is created.
         */
        fun newInstance(
            returnRecommend: BulkBuyEntity,
            seriesId: Long,
            needFinishActivity: Boolean,
        ): ReturnRechargeBulkBuyDialogFragment = ReturnRechargeBulkBuyDialogFragment().also {
            it.entity = returnRecommend
            it.seriesId = seriesId
            it.needFinishActivity = needFinishActivity
        }
    }
}
