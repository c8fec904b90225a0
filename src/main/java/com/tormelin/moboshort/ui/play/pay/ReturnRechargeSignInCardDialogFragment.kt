/*
 * Shows a one-off recharge offer card in a dialog, lets the user switch payment channels, and
 * starts payment for the chosen card. newInstance stores the card, channel list and tracking
 * context in plain fields. onViewCreated then wires the views and calls bindPaymentData, which
 * picks a channel, derives displayEntity through updateDisplayEntity, and draws it with
 * renderRechargeView. Tapping a channel repeats that derive-and-render step. originalEntity stays
 * as passed in, while displayEntity and selectedPayment change together. The recharge button pays
 * with displayEntity and reports a click, and exposure is reported once after the first render.
 */
package com.tormelin.moboshort.ui.play.pay

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.widget.RollingTextView
import com.tormelin.moboshort.ui.widget.ShimmerView
import com.tormelin.moboshort.ui.widget.SimpleCountdownView
import com.jeremyliao.liveeventbus.LiveEventBus

class ReturnRechargeSignInCardDialogFragment : ReturnRechargeDialogFragment(), View.OnClickListener {
    var shimmerView: ShimmerView? = null
    var contentView: TextView? = null
    private var bonusTipView: TextView? = null
    var bonusView: TextView? = null
    private var addView: View? = null
    var coinView: TextView? = null
    var percentageView: TextView? = null
    var tipView: TextView? = null
    var countdownView: SimpleCountdownView? = null
    var originPriceView: TextView? = null
    var priceView: RollingTextView? = null
    var rechargeButton: ViewGroup? = null
    var closeButton: View? = null
    var titleView: TextView? = null
    /**
     * When true, a tap on recharge also posts a LocalRechargeResult on the
     * "saveLocalPayResultToVideoActivity" bus key.
     */
    private var fromVideoActivity: Boolean = false
    private var paymentList: ArrayList<PaymentTypeInfo>? = null
    /**
     * The card exactly as passed to newInstance; every channel switch rebuilds displayEntity from
     * this value, so earlier switches never pile up.
     */
    private var originalEntity: RechargeCardItemEntity? = null
    /**
     * The card currently drawn and paid for: originalEntity merged with the SKU of
     * selectedPayment, or originalEntity itself when there is no channel list.
     */
    private var displayEntity: RechargeCardItemEntity? = null
    /**
     * Starts as a default placeholder and is replaced in bindPaymentData; the payment call falls
     * back to it when the card carries no toPaymentTypeInfo.
     */
    private var selectedPayment: PaymentTypeInfo = PaymentTypeInfo(isDefault = true)
    var paymentRecyclerView: RecyclerView? = null
    /**
     * Created on first access, which onViewCreated triggers when it sets the item click listener.
     */
    private val paymentAdapter by lazy { createPaymentAdapter() }
    private var operationItem: OperationItem? = null
    private var paySource: String = ""
    private var title: String? = null
    private var seriesId: Long = 0L

    /**
     * Binds the payment channels and the title, then renders the card.
     */
    private fun bindPaymentData() {
        // Without a card there is nothing to show, so the list, title and views keep their layout
        // state.
        if (originalEntity == null) return

        if (!paymentList.isNullOrEmpty()) {
            // The first channel is the initial choice, and position 0 is marked in the adapter to
            // match, so list and card agree before any tap.
            this.selectedPayment = paymentList!!.first()
            paymentRecyclerView?.makeVisible()
            getPaymentAdapterSafe().submitList(paymentList!!)
            getPaymentAdapterSafe().selectedPosition = 0
            updateDisplayEntity()
        } else {
            paymentRecyclerView?.setGone()
            this.selectedPayment = PaymentTypeInfo(isDefault = true)
            // With no channels the card is shown unmerged and the channel list is hidden.
            displayEntity = originalEntity
        }
        if (!title.isNullOrBlank()) {
            titleView?.makeVisible()
            titleView?.text = title
        } else {
            titleView?.setGone()
        }
        titleView?.text = title

        renderRechargeView()
    }

    // Selects the tapped payment channel and re-renders the card
    private fun onPaymentItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // getItem gives null for a position the adapter no longer holds, and such a tap is
        // ignored.
        val item = getPaymentAdapterSafe().getItem(position)
        if (item != null) {
            getPaymentAdapterSafe().selectedPosition = position
            this.selectedPayment = item
            updateDisplayEntity()
            renderRechargeView()
        }
    }


    private fun createPaymentAdapter() = CoinShopPaymentListAdapter(false)

    private fun toChannelText(info: PaymentTypeInfo): CharSequence {
        // Used as the text of each channel in the exposure report's zffs_list field.
        return info.qtgmChannel
    }

    private fun trackRechargeExposure() {
        // Element type 3 is also used by the click report and the pay event model, so all three
        // events describe the same element.
        val buyType = 3

        // 1. Ensure core data exists
        val entity = originalEntity ?: return

        // 2. Build payment channel list string
        val paymentListStr = paymentList?.joinToString(",") { toChannelText(it) } ?: ""

        // 3. Get page and element info
        val pageInfo = SAEvent.pageInfo()
        val elementInfo = SAEvent.elementInfo()
        val dataMap = HashMap<String, Any>(16)

        // Basic page info
        dataMap["page_id"] = pageInfo.id
        dataMap["page_name"] = pageInfo.name
        dataMap["element_type"] = buyType
        dataMap["element_id"] = elementInfo.id
        dataMap["element_name"] = elementInfo.name

        // Recharge-related business fields
        dataMap["czlx"] = entity.cZLX // Recharge type
        // This card reports no subscription period, so the field is fixed at 0 here, while the pay
        // event model takes entity.subscriptionDay.
        dataMap["subscription_days"] = 0 // Subscription days
        dataMap["recharge_amount"] = entity.priceMoney // Face value
        dataMap["present_gift"] = entity.bonusNumber // Gift amount
        dataMap["real_recharge"] = entity.price // Actual recharge amount

        // Strategy and supplement
        dataMap["event_strategy_id"] = operationItem?.strategyId ?: ""
        dataMap["programme_id"] = entity.goodsOptionId
        dataMap["zffs_list"] = paymentListStr // Supported payment methods

        // 4. Report event
        SensorsDataHelper.reportEvent("rechargeExposure", dataMap)
        SensorsDataHelper.reportOperationPositionExposure(
            pageId = pageInfo.id,
            pageName = pageInfo.name,
            elementId = elementInfo.id,
            elementName = elementInfo.name,
            elementType = buyType,
            operationItem = operationItem,
        )

        // Besides the analytics events, the exposure is also counted in AppBizDataManager, only
        // when an operation item was supplied.
        operationItem?.let {
            AppBizDataManager.recordOperationExposure(it)
        }
    }

    /**
     * Reports the click on the recharge button
     */
    private fun trackDialogExposure() {
        // Page and element info are read again at click time rather than reused from the exposure
        // report.
        SensorsDataHelper.reportOperationPositionClick(
            pageId = SAEvent.pageInfo().id,
            pageName = SAEvent.pageInfo().name,
            elementId = SAEvent.elementInfo().id,
            elementName = SAEvent.elementInfo().name,
            elementType = 3,
            operationItem = operationItem
        )
        // As with exposure, the click is also counted locally whenever an operation item exists.
        operationItem?.let {
            AppBizDataManager.recordOperationClick(it)
        }
    }


    private fun getPaymentAdapterSafe(): CoinShopPaymentListAdapter {
        return paymentAdapter
    }

    // Builds the displayed card from the SKU that matches the selected payment channel
    private fun updateDisplayEntity() {
        val baseEntity = originalEntity ?: return
        // Matching is by channel code; the first SKU whose code equals the selected channel's code
        // wins.
        val matchedItem = baseEntity.correspondingSkuItemList.find { it.code == selectedPayment.code }

        val newEntity = if (matchedItem == null) {
            // No SKU for this channel: only the channel code changes
            baseEntity.copy(
                code = selectedPayment.code,
            )
        } else if (matchedItem.isNP) {
            // NP SKU: keep the base card, only take the title format flag
            baseEntity.copy(
                isHideFormatTitle = matchedItem.isHideFormatTitle,
            )
        } else {
            // Nullable SKU fields fall back to the base card, while code, id, itemId, codeValue,
            // toPaymentTypeInfo and channelExtInfo are taken from the SKU as they are. For
            // example, a SKU with price 4.99 and no title gives price 4.99 with the base title.
            // formatItemId keeps the base card's itemId.
            baseEntity.copy(
                code = matchedItem.code,
                id = matchedItem.id,
                itemId = matchedItem.itemId,
                percentage = matchedItem.percentage ?: baseEntity.percentage,
                codeValue = matchedItem.codeValue,
                payCustomData = matchedItem.payCustomData ?: baseEntity.payCustomData,
                coinInfo = matchedItem.coinInfo ?: baseEntity.coinInfo,
                totalBonusValue = matchedItem.totalBonusValue ?: baseEntity.totalBonusValue,
                formatItemId = baseEntity.itemId,
                toPaymentTypeInfo = matchedItem.toPaymentTypeInfo,
                isHideFormatTitle = matchedItem.isHideFormatTitle,
                paymentImgList = matchedItem.toPaymentTypeInfo?.imgUrls,
                priceMoney = matchedItem.priceMoney ?: baseEntity.priceMoney,
                price = matchedItem.price ?: baseEntity.price,
                oriPrice = matchedItem.oriPrice ?: baseEntity.oriPrice,
                title = matchedItem.title ?: baseEntity.title,
                subTitle  = matchedItem.oriTitle ?: baseEntity.subTitle,
                channelExtInfo = matchedItem.channelExtInfo
            )
        }

        displayEntity = newEntity
    }

    // UI Rendering: coins, prices, and percentages
    private fun renderRechargeView() {
        val entity = displayEntity ?: return
        // 1. Number of coins to recharge
        coinView?.text = entity.coinValue
        if (!entity.totalBonusValue.isNullOrBlank()) {
            addView?.makeVisible()
            bonusView?.makeVisible()
            bonusTipView?.makeVisible()
            bonusView?.text = entity.totalBonusValue
        } else {
            addView?.setGone()
            bonusView?.setGone()
            bonusTipView?.setGone()
        }

        // 2. Content/Description
        contentView?.text = entity.content
        // 3. Countdown management
        val countdownMillis = entity.activityCountdown()

        // A new listener and start replace the earlier ones on each render, so switching channels
        // restarts the countdown from the card's current remaining time.
        if (countdownMillis > 0) {
            countdownView?.visibility = View.VISIBLE
            countdownView?.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
                override fun onCountdownFinished() {
                    // Each step swallows its own failure, so a failed dismiss still lets the
                    // activity finish when needFinishActivity is set.
                    try {
                        dismiss()
                    } catch (e: Throwable) {
                    }
                    if (needFinishActivity) {
                        try {
                            activity?.finish()
                        } catch (e: Throwable) {
                        }
                    }
                }
            })
            // The view takes seconds, so milliseconds are divided by 1000, for example 90000 ms
            // starts a 90 second countdown.
            countdownView?.startCountdown(countdownMillis / 1000)
            countdownView?.makeVisible()
        } else {
            // Hide the whole block directly when there is no countdown
            countdownView?.cancelCountdown()
            countdownView?.setGone()
        }
        val oriLocalePriceText = entity.oriLocalePriceText
        val spannableOriPriceText = SpannableStrUtil.buildSpannable(oriLocalePriceText)
        // The struck-through original price starts hidden and is revealed either after the roll
        // ends or right away below, never before the price is set.
        originPriceView?.setGone()
        originPriceView?.text = spannableOriPriceText
        // The roll plays at most once per dialog: it needs an original price, the feature switch,
        // and the flag that is cleared on the next line. Later re-renders after a channel tap take
        // the plain branch.
        if (!oriLocalePriceText.isNullOrBlank() && AppBizDataManager.isRollingPriceEnabled && shouldPlayRollAnimation) {
            shouldPlayRollAnimation = false
            val spannableFromPriceText =
                SpannableStrUtil.buildSpannable(oriLocalePriceText, isBold = false, sizeDp = 14)
            val spannableToPriceText =
                SpannableStrUtil.buildSpannable(entity.localePriceText, isBold = false, sizeDp = 14)
            // Rolls from the original price to the current one, both 14dp and not bold; the plain
            // branch draws the price bold instead.
            priceView?.setRollingText(spannableFromPriceText,spannableToPriceText)
            priceView?.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                override fun onScrollEnd() {
                    // The original price and the shimmer appear only once the roll has finished,
                    // so they do not compete with the animation.
                    originPriceView?.makeVisible()
                    shimmerView?.setShimmerImage(R.drawable.bg_return_shimmer)
                    shimmerView?.startShimmer()
                }
            })
            priceView?.setAnimated(true)
        } else {
            if (!oriLocalePriceText.isNullOrBlank()) {
                originPriceView?.makeVisible()
            }
            priceView?.text =
                SpannableStrUtil.buildSpannable(entity.localePriceText, isBold = true, sizeDp = 14)
        }
        if (!entity.subscriptContent.isNullOrBlank()) {
            tipView?.makeVisible()
            tipView?.text = entity.subscriptContent
        } else {
            tipView?.setGone()
        }
        if (!entity.percentage.isNullOrBlank()) {
            percentageView?.makeVisible()
            // The percentage is drawn white at 18dp, while the prices use 14dp.
            percentageView?.text =
                SpannableStrUtil.buildSpannable(entity.percentage, Color.WHITE, sizeDp = 18)
        } else {
            percentageView?.setGone()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Views are cleaned up after super.dismiss; when dismiss runs before onViewCreated has
        // found the views, these calls reach null fields and do nothing.
        countdownView?.cancelCountdown()
        shimmerView?.stopShimmer()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_return_recharge_sign_in_card
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeBtn -> {
                closeDialog()
            }
            R.id.rechargeBtn -> {
                // A tap before any card is derived does nothing.
                val entity = displayEntity ?: return
                val pageInfo = SAEvent.pageInfo()
                val elementInfo = SAEvent.elementInfo()
                // preZffs records the channel the user selected, while zffs carries the card's
                // codeValue, which can differ after a SKU merge.
                val localEventModel = LocalRechargeEventModel(
                    pageId = pageInfo.id,
                    pageName = pageInfo.name,
                    elementId = elementInfo.id,
                    elementName = elementInfo.name,
                    elementType = 3,
                    czlx = entity.cZLX,
                    rechargeAmount = entity.priceMoney,
                    presentGift = entity.bonusNumber,
                    subscriptionDays = entity.subscriptionDay,
                    realRecharge = entity.price,
                    zffs = entity.codeValue,
                    activityId = operationItem?.activityId,
                    groupId = operationItem?.groupId,
                    eventStrategyId = operationItem?.strategyId,
                    preZffs = selectedPayment.qtgmChannel
                )
                // Arguments are positional: ids, shop item id and price are passed as strings,
                // followed by an empty field, "0", the pay source and the custom pay data.
                val payRequestItem = PayRequestItem(
                    entity.id,
                    entity.itemId,
                    entity.shopItemId.toString(),
                    entity.price.toString(),
                    "",
                    "0",
                    paySource,
                    entity.payCustomData
                )
                // The SKU's own payment info, when present, decides both the channel code and the
                // payment type; otherwise the card's code and the selected channel are used.
                PayBizManager.dispatchPay(
                    activity,
                    398765,
                    entity.toPaymentTypeInfo?.code ?: entity.code, payRequestItem,
                    entity.toPaymentTypeInfo ?:selectedPayment, 0, localRechargeEventModel = localEventModel,
                    seriesId = seriesId,
                    channelExtInfo = entity.channelExtInfo
                )

                // The result is posted right after dispatchPay returns, with the fixed value 0.
                if (fromVideoActivity) {
                    LiveEventBus.get<LocalRechargeResult>("saveLocalPayResultToVideoActivity")
                        .post(LocalRechargeResult(0))
                }
                trackDialogExposure()
            }
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A dialog recreated by the system has no card, so it is closed instead of shown empty.
        if (originalEntity == null) {
            dismiss()
            return
        }
        titleView = view.findViewById(R.id.titleView)
        closeButton = view.findViewById(R.id.closeBtn)
        closeButton?.setOnClickListener(this)
        rechargeButton = view.findViewById<ViewGroup>(R.id.rechargeBtn)
        rechargeButton?.setOnClickListener(this)
        priceView = view.findViewById<RollingTextView>(R.id.priceView)
        originPriceView = view.findViewById(R.id.originPriceView)
        // Assigning the flags replaces any flags the view already had with strike-through plus
        // anti-aliasing.
        originPriceView?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        countdownView = view.findViewById(R.id.countdownView)
        tipView = view.findViewById(R.id.tipView)
        percentageView = view.findViewById(R.id.percentageView)
        contentView = view.findViewById(R.id.contentView)
        coinView = view.findViewById(R.id.coinView)
        addView = view.findViewById(R.id.addView)
        bonusView = view.findViewById(R.id.bonusView)
        bonusTipView = view.findViewById(R.id.bonusTipView)
        shimmerView = view.findViewById(R.id.shimmerView)
        paymentRecyclerView = view.findViewById(R.id.paymentRecyclerView)
        // The listener is attached to the lazily created adapter before the list is looked up, so
        // it is in place whether or not the list exists.
        getPaymentAdapterSafe().setOnItemClickListener { adapter, cardView, position ->
            onPaymentItemClick(
                adapter,
                cardView,
                position
            )
        }
        // Without the payment list view the method stops here, so no data is bound and no exposure
        // is reported.
        val rv = paymentRecyclerView ?: return
        rv.addSpaceItemDecoration(15.dpToPxInt(), 0)
        val layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
        rv.layoutManager = layoutManager
        rv.adapter = getPaymentAdapterSafe()

        // Binding runs before tracking, since the exposure report reads the channel list and
        // operation item set by newInstance.
        bindPaymentData()
        trackRechargeExposure()
    }

    /**
     * Cleared by the first rolling render, so the price animation plays at most once for this
     * dialog.
     */
    private var shouldPlayRollAnimation: Boolean = true
    companion object {


        /**
         * Writes every value straight into the new instance's fields; a copy rebuilt later by the
         * system gets none of them and closes itself in onViewCreated.
         */
        fun newInstance(
            entity: RechargeCardItemEntity,
            title: String,
            paySource: String,
            seriesId: Long,
            operationItem: OperationItem,
            needFinishActivity: Boolean,
            paymentList: ArrayList<PaymentTypeInfo>,
            fromVideoActivity: Boolean,
        ): ReturnRechargeSignInCardDialogFragment {
            val fragment = ReturnRechargeSignInCardDialogFragment()
            fragment.seriesId = seriesId
            fragment.originalEntity = entity
            fragment.needFinishActivity = needFinishActivity
            fragment.title = title
            fragment.paySource = paySource
            fragment.operationItem = operationItem
            fragment.paymentList = paymentList
            fragment.fromVideoActivity = fromVideoActivity
            return fragment
        }
    }
}
