/*
 * Shows a VIP recharge offer dialog on top of ReturnRechargeDialogFragment. newInstance stores the
 * card, title, pay source, series id, operation item and payment list in fields. onViewCreated
 * then looks up the views, fills a horizontal payment-method strip, and calls updateContent and
 * trackRechargeExposure. Picking a payment method rebuilds displayEntity from the matching SKU in
 * the card's correspondingSkuItemList and rebinds the title, price, countdown, tip and percentage
 * views. The recharge button passes displayEntity to PayBizManager.dispatchPay with tracking data.
 * dismiss stops the countdown and shimmer.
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
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.widget.RollingTextView
import com.tormelin.moboshort.ui.widget.ShimmerView
import com.tormelin.moboshort.ui.widget.SimpleCountdownView
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * The fragment is its own click listener, so the close and recharge buttons share one onClick that
 * branches on view id.
 */
class ReturnRechargeVIPDialogFragment : ReturnRechargeDialogFragment(), View.OnClickListener {

    private var seriesId: Long = 0
    private var fromVideoActivity = false
    /**
     * The card as passed in. applySelectedPayment always copies from this value, so switching
     * methods never stacks one SKU's overrides on another's.
     */
    private var entity: RechargeCardItemEntity? = null
    /**
     * The copy that is actually shown and paid for. It stays null until updateContent runs, and
     * the recharge click does nothing while it is null.
     */
    private var displayEntity: RechargeCardItemEntity? = null
    /**
     * Used as is when there is no payment list. Its qtgmChannel is sent as preZffs on recharge.
     */
    private var selectedPaymentType = PaymentTypeInfo(isDefault = true)
    private var title: String? = null
    private var paySource: String = ""
    private var operationItem: OperationItem? = null
    /**
     * One-shot flag. bindCardViews runs again on every method pick, so the rolling price animation
     * plays at most once per fragment instance; later binds set the price text directly.
     */
    private var shouldAnimatePrice = true

    private var paymentList: ArrayList<PaymentTypeInfo>? = null

    /**
     * These lateinit views are assigned only in onViewCreated after the entity check, and
     * bindCardViews and dismiss read them.
     */
    private lateinit var titleView: TextView
    private lateinit var closeBtn: View
    private lateinit var rechargeBtn: ViewGroup
    private lateinit var priceView: RollingTextView
    private lateinit var originPriceView: TextView
    private lateinit var countdownView: SimpleCountdownView
    private lateinit var tipView: TextView
    private lateinit var percentageView: TextView
    private lateinit var contentView: TextView
    private lateinit var vipTitleView: TextView
    private lateinit var shimmerView: ShimmerView
    private lateinit var paymentRecyclerView: RecyclerView

    /**
     * Created on first use in onViewCreated and kept afterwards, so selectedPosition survives
     * rebinds.
     */
    private val paymentAdapter by lazy {
        createPaymentAdapter()
    }

    companion object {

        /**
         * needFinishActivity is a base-class field. It is read only when the countdown finishes,
         * to decide whether to finish the host activity.
         */
        fun newInstance(
            entity: RechargeCardItemEntity,
            title: String,
            paySource: String,
            seriesId: Long,
            operationItem: OperationItem,
            needFinishActivity: Boolean,
            paymentList: ArrayList<PaymentTypeInfo>,
            fromVideoActivity: Boolean
        ): ReturnRechargeVIPDialogFragment {
            return ReturnRechargeVIPDialogFragment().apply {
                this.seriesId = seriesId
                this.entity = entity
                this.needFinishActivity = needFinishActivity
                this.title = title
                this.paySource = paySource
                this.operationItem = operationItem
                this.paymentList = paymentList
                this.fromVideoActivity = fromVideoActivity
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_dialog_return_recharge_vip

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeBtn -> closeDialog()
            R.id.rechargeBtn -> {
                // Nothing can be paid before updateContent has set displayEntity.
                val entity = displayEntity ?: return

                // The server code and payment type come from the card's toPaymentTypeInfo when
                // present. Otherwise they fall back to entity.code and selectedPaymentType; for an
                // unmatched method, applySelectedPayment has already set that code to the selected
                // one.
                PayBizManager.dispatchPay(
                    activity = activity,
                    requestCode = 398765,
                    payServerCode = entity.toPaymentTypeInfo?.code ?: entity.code,
                    payRequestItem = PayRequestItem(
                        productType = entity.id,
                        itemId = entity.itemId,
                        shopItemId = entity.shopItemId.toString(),
                        orderPrice = entity.price.toString(),
                        hwItemId = "",
                        couponId = "0",
                        paySource = paySource,
                        payCustomData = entity.payCustomData
                    ),
                    paymentTypeInfo = entity.toPaymentTypeInfo ?: selectedPaymentType,
                    rechargeTarget = 1,
                    localRechargeEventModel = LocalRechargeEventModel(
                        pageId = SAEvent.pageInfo().id,
                        pageName = SAEvent.pageInfo().name,
                        elementId = SAEvent.elementInfo().id,
                        elementName = SAEvent.elementInfo().name,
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
                        preZffs = selectedPaymentType.qtgmChannel
                    ),
                    seriesId = seriesId,
                    channelExtInfo = entity.channelExtInfo
                )
                // Posts LocalRechargeResult(1) right after dispatching, before this class sees any
                // payment outcome.
                if (fromVideoActivity) {
                    LiveEventBus.get<LocalRechargeResult>("saveLocalPayResultToVideoActivity")
                        .post(LocalRechargeResult(1))
                }
                // Reports an operation position click and records the click in AppBizDataManager;
                // the dialog stays open.
                trackDialogExposure()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A dialog recreated by the system has no card, so it is closed instead of shown empty.
        // Its countdown and shimmer views are not looked up yet, so the base dismiss closes it.
        if (entity == null) {
            super.dismiss()
            return
        }
        titleView = view.findViewById(R.id.titleView)
        closeBtn = view.findViewById(R.id.closeBtn)
        rechargeBtn = view.findViewById(R.id.rechargeBtn)
        priceView = view.findViewById(R.id.priceView)
        originPriceView = view.findViewById(R.id.originPriceView)
        // Replaces any existing paint flags with anti-alias plus strike-through for the original
        // price.
        originPriceView.paintFlags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
        countdownView = view.findViewById(R.id.countdownView)
        tipView = view.findViewById(R.id.tipView)
        percentageView = view.findViewById(R.id.percentageView)
        contentView = view.findViewById(R.id.contentView)
        vipTitleView = view.findViewById(R.id.vipTitleView)
        shimmerView = view.findViewById(R.id.shimmerView)
        paymentRecyclerView = view.findViewById(R.id.paymentRecyclerView)

        closeBtn.setOnClickListener(this)
        rechargeBtn.setOnClickListener(this)

        // Order matters. selectedPaymentType must change before applySelectedPayment, which
        // matches SKUs by its code, and bindCardViews must come after, since it reads the new
        // displayEntity. A position with no item is ignored.
        paymentAdapter.setOnItemClickListener { _, _, position ->
            val typeInfo = paymentAdapter.getItem(position) ?: return@setOnItemClickListener
            paymentAdapter.selectedPosition = position
            selectedPaymentType = typeInfo
            applySelectedPayment()
            bindCardViews()
        }
        paymentRecyclerView.apply {
            // Adds 15dp between payment method items in the horizontal list.
            addSpaceItemDecoration(15.dpToPxInt(), 0)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = paymentAdapter
        }

        // The exposure event reports the original card's amounts, not those of the preselected
        // method's SKU.
        updateContent()
        trackRechargeExposure()
    }

    private fun createPaymentAdapter(): CoinShopPaymentListAdapter {
        return CoinShopPaymentListAdapter(isDark = false)
    }

    private fun updateContent() {
        val entity = entity ?: return
        val paymentList = paymentList
        // A null or empty list hides the strip, resets to the default type and shows the card
        // unchanged.
        if (paymentList.isNullOrEmpty()) {
            paymentRecyclerView.setGone()
            selectedPaymentType = PaymentTypeInfo(isDefault = true)
            displayEntity = entity
        } else {
            // The first method is preselected, and adapter position 0 is kept in step with
            // selectedPaymentType.
            val firstItem = paymentList.first()
            selectedPaymentType = firstItem
            paymentRecyclerView.makeVisible()
            paymentAdapter.submitList(paymentList)
            paymentAdapter.selectedPosition = 0
            applySelectedPayment()
        }
        if (title.isNullOrBlank()) {
            titleView.setGone()
        } else {
            titleView.makeVisible()
            titleView.text = title
        }
        titleView.text = title
        bindCardViews()
    }

    /**
     * Three cases, keyed on the selected code. With no matching SKU, only code is replaced. With
     * an isNP SKU, only isHideFormatTitle is taken, so price and titles stay the card's. Otherwise
     * the SKU's nullable price and text fields override the card's where non-null; codeValue,
     * channelExtInfo and toPaymentTypeInfo are taken from the SKU even when null; formatItemId
     * keeps the card's itemId.
     */
    private fun applySelectedPayment() {
        val entity = entity ?: return
        val sku = entity.correspondingSkuItemList.firstOrNull { it.code == selectedPaymentType.code }
        displayEntity = when {
            sku == null -> entity.copy(code = selectedPaymentType.code)
            sku.isNP -> entity.copy(
                isHideFormatTitle = sku.isHideFormatTitle
            )

            else -> {
                val skuPaymentInfo = sku.toPaymentTypeInfo
                entity.copy(
                    code = sku.code,
                    id = sku.id,
                    itemId = sku.itemId,
                    priceMoney = sku.priceMoney ?: entity.priceMoney,
                    price = sku.price ?: entity.price,
                    oriPrice = sku.oriPrice ?: entity.oriPrice,
                    title = sku.title ?: entity.title,
                    subTitle = sku.oriTitle ?: entity.subTitle,
                    percentage = sku.percentage ?: entity.percentage,
                    coinInfo = sku.coinInfo ?: entity.coinInfo,
                    payCustomData = sku.payCustomData ?: entity.payCustomData,
                    totalBonusValue = sku.totalBonusValue ?: entity.totalBonusValue,
                    codeValue = sku.codeValue,
                    channelExtInfo = sku.channelExtInfo,
                    formatItemId = entity.itemId,
                    toPaymentTypeInfo = sku.toPaymentTypeInfo,
                    isHideFormatTitle = sku.isHideFormatTitle,
                    paymentImgList = skuPaymentInfo?.imgUrls
                )
            }
        }
    }

    /**
     * Provides the label each payment type contributes to zffs_list.
     */
    private fun getChannelLabel(paymentType: PaymentTypeInfo): CharSequence = paymentType.qtgmChannel


    private fun bindCardViews() {
        // Runs on first show and on each method pick, so every view is set in both branches.
        val entity = displayEntity ?: return

        vipTitleView.text = entity.mainTitle
        contentView.text = entity.content

        // The value is passed to startCountdown divided by 1000 with truncation, so 90500 becomes
        // 90.
        val activityCountdown = entity.activityCountdown()
        if (activityCountdown > 0L) {
            countdownView.visibility = View.VISIBLE
            // The listener is replaced on each bind. When time runs out the dialog is dismissed,
            // and the host activity is finished only if needFinishActivity is set.
            countdownView.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
                override fun onCountdownFinished() {
                    // Any exception from dismiss is swallowed so the activity finish below still
                    // runs.
                    kotlin.runCatching {
                        dismiss()
                    }
                    if (needFinishActivity) {
                        kotlin.runCatching {
                            activity?.finish()
                        }
                    }
                }
            })
            countdownView.startCountdown(activityCountdown / 1000)
            countdownView.makeVisible()
        } else {
            // Cancelling here stops a countdown started by an earlier bind from closing the dialog
            // after switching to a card without one.
            countdownView.cancelCountdown()
            countdownView.setGone()
        }

        val oriPrice = entity.oriLocalePriceText
        // The original price starts hidden. It appears once the roll ends, or right away on the
        // static path when it is not blank.
        originPriceView.setGone()
        originPriceView.text =
            SpannableStrUtil.buildSpannable(text = oriPrice)
        // Rolls from the original price text to the locale price, only when an original price
        // exists, the feature is on and no roll has played yet.
        if (!oriPrice.isNullOrBlank() && AppBizDataManager.isRollingPriceEnabled && shouldAnimatePrice) {
            shouldAnimatePrice = false
            priceView.setRollingText(
                SpannableStrUtil.buildSpannable(text = oriPrice, isBold = false, sizeDp = 14),
                SpannableStrUtil.buildSpannable(
                    text = entity.localePriceText,
                    isBold = false,
                    sizeDp = 14
                )
            )
            // The strike-through price and the shimmer appear only after the roll finishes.
            priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                override fun onScrollEnd() {
                    originPriceView.makeVisible()
                    shimmerView.setShimmerImage(R.drawable.bg_return_shimmer)
                    shimmerView.startShimmer()
                }
            })
            priceView.setAnimated(true)
        } else {
            // Static path: the price is set bold without animation.
            if (!oriPrice.isNullOrBlank()) {
                originPriceView.makeVisible()
            }
            priceView.text =
                SpannableStrUtil.buildSpannable(text = entity.localePriceText, isBold = true, sizeDp = 14)
        }

        // The tip shows only for non-blank subscriptContent.
        if (entity.subscriptContent.isNullOrBlank().not()) {
            tipView.makeVisible()
            tipView.text = entity.subscriptContent
        } else {
            tipView.setGone()
        }

        // The percentage is shown in white at 18dp and hidden when blank.
        if (entity.percentage.isNullOrBlank().not()) {
            percentageView.makeVisible()
            percentageView.text =
                SpannableStrUtil.buildSpannable(entity.percentage, Color.WHITE, sizeDp = 18)
        } else {
            percentageView.setGone()
        }
    }

    private fun trackRechargeExposure() {
        val entity = entity ?: return
        // zffs_list is the qtgmChannel of each payment type joined with commas, such as "a,b". A
        // null or empty list gives "".
        val GradationString: String?
        if (paymentList != null) {
            GradationString = paymentList?.joinToString(separator = ",") { paymentType ->
                getChannelLabel(paymentType)
            }
        } else {
            GradationString = null
        }
        SensorsDataHelper.reportEvent(
            "rechargeExposure",
            hashMapOf(
                "page_id" to SAEvent.pageInfo().id,
                "page_name" to SAEvent.pageInfo().name,
                "element_type" to 3,
                "element_id" to SAEvent.elementInfo().id,
                "element_name" to SAEvent.elementInfo().name,
                "czlx" to entity.cZLX,
                "subscription_days" to 0,
                "recharge_amount" to entity.priceMoney,
                "present_gift" to entity.bonusNumber,
                "real_recharge" to entity.price,
                "event_strategy_id" to operationItem?.strategyId.orEmpty(),
                "programme_id" to entity.goodsOptionId,
                "zffs_list" to GradationString.orEmpty(),
            )
        )

        // Reports the operation position exposure with element type 3, then records the exposure
        // locally when an operation item exists.
        SensorsDataHelper.reportOperationPositionExposure(
            SAEvent.pageInfo().id,
            SAEvent.pageInfo().name,
            SAEvent.elementInfo().id,
            SAEvent.elementInfo().name,
            3,
            operationItem = operationItem
        )

        operationItem?.let {
            AppBizDataManager.recordOperationExposure(it)
        }
    }

    /**
     * Despite the name, it reports an operation position click and records the click, not an
     * exposure.
     */
    private fun trackDialogExposure() {
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.pageInfo().id,
            SAEvent.pageInfo().name,
            SAEvent.elementInfo().id,
            SAEvent.elementInfo().name,
            3,
            operationItem = operationItem
        )
        operationItem?.let {
            AppBizDataManager.recordOperationClick(it)
        }
    }


    override fun dismiss() {
        // The base dismiss runs first. The two stops below read lateinit views, so calling this
        // before onViewCreated assigns them throws UninitializedPropertyAccessException.
        super.dismiss()
        countdownView.cancelCountdown()
        shimmerView.stopShimmer()
    }
}
