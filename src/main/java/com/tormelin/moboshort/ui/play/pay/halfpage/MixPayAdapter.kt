/*
 * Shows a half-page payment list that mixes coin recharge items and card items in one
 * RecyclerView. setData assigns each entry a MixPayLocalStyle, and that style sets both the view
 * type and the row height. setData can also mark one card position whose price rolls from the
 * original to the current price the first time it is bound. Each view holder fills its layout in
 * bind. Card holders start countdowns and shimmer in onAttach and stop them in onDetach. Clicks
 * and finished countdowns go to AdapterListener.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.MixPayItemEntity
import com.tormelin.moboshort.model.MixPayLocalStyle
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.play.pay.ExtPercentView
import com.tormelin.moboshort.ui.play.pay.OnlyPaymentExtPercentView
import com.tormelin.moboshort.ui.widget.RollingTextView
import com.tormelin.moboshort.ui.widget.ShimmerView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

/**
 * enableAnimation is read only in setData, where it decides whether a rolling-price position may
 * be chosen.
 */
class MixPayAdapter(private val enableAnimation: Boolean) : RecyclerView.Adapter<MixPayAdapter.ViewHolder>() {

    /**
     * onItemClick receives the adapter position of the tapped row. onCountdownFinished fires when
     * a card countdown ends, or when a card is attached after its activity countdown has already
     * run out.
     */
    interface AdapterListener {
        fun onItemClick(position: Int)
        fun onCountdownFinished()
    }

    /**
     * Passed to every ExtPercentView.bindPercent call. setData replaces it before
     * notifyDataSetChanged, so rebound rows see the new value.
     */
    private var paymentTypeInfo: PaymentTypeInfo = PaymentTypeInfo()

    /**
     * setData stores the caller's list itself and writes localStyle into its entries.
     */
    private var dataList: ArrayList<MixPayItemEntity> = arrayListOf()

    internal var adapterListener: AdapterListener? = null
    /**
     * Position whose price should roll once, or -1 for none. The holder that binds at this
     * position resets it to -1 before animating, so a later rebind shows the static price.
     */
    private var selectedPosition = -1 //处理滚动

    /**
     * Starts true and becomes false at the end of the first setData, so a rolling position can
     * only be chosen on that first call.
     */
    private var pendingScroll = true

    @SuppressLint("NotifyDataSetChanged")
    fun setData(dataList: ArrayList<MixPayItemEntity>, paymentTypeInfo: PaymentTypeInfo) {
        this.paymentTypeInfo = paymentTypeInfo

        // False only right after a lone RECHARGE_85 item. A limited item, a card item, or another
        // 85 item sets it back to true. An entry with neither payItem nor cardItem leaves it
        // unchanged.
        var canPairRecharge = true // 当前普通充值项能否与下一项并排
        // Index of a default card with a non-blank subTitle. Each later match overwrites it, so
        // the last such card wins.
        var defaultSelectIndex: Int? = null
        // Index of the first non-default card with a non-blank subTitle. It is used only when no
        // default active card exists.
        var firstActiveCardIndex: Int? = null
        var index = 0
        while (index < dataList.size) {
            val dataItem = dataList.getOrNull(index)
            val payItem = dataItem?.payItem
            val cardItem = dataItem?.cardItem

            if (payItem != null) {
                if (payItem.isLimitedCard) {
                    // 限定卡
                    dataItem?.localStyle = MixPayLocalStyle.LIMITED_CARD
                    canPairRecharge = true
                } else if (canPairRecharge) {
                    // 需要判断下一项是不是普通充值项
                    val nextItem = dataList.getOrNull(index + 1)
                    val nextPayItem = nextItem?.payItem
                    if (nextItem == null || nextPayItem == null || nextPayItem.isLimitedCard) {
                        //只有一项充值
                        dataItem?.localStyle = MixPayLocalStyle.RECHARGE_85
                        canPairRecharge = false
                    } else {
                        //下一项也是正常充值，两项并排并跳过下一项
                        dataItem?.localStyle = MixPayLocalStyle.RECHARGE_65
                        nextItem.localStyle = MixPayLocalStyle.RECHARGE_65
                        // Skips the partner that was just styled. Together with the increment at
                        // the end of the loop, the index advances by two, so the partner is not
                        // classified again.
                        index++
                        canPairRecharge = true
                    }
                } else {
                    // Reached only when pairing is blocked, which follows a lone 85 item and then
                    // an entry that had neither a payItem nor a cardItem.
                    dataItem?.localStyle = MixPayLocalStyle.RECHARGE_85
                    canPairRecharge = true
                }
            } else if (cardItem != null) {
                //筛选处于活动中的卡片 选出正确的卡
                val subTitle = cardItem.subTitle
                if (!subTitle.isNullOrBlank()) {
                    //有活动 且是默认 优先
                    if (cardItem.isDefault) {
                        defaultSelectIndex = index
                    } else {
                        if (firstActiveCardIndex == null) {
                            firstActiveCardIndex = index
                        }
                    }
                }

                // shapeType 2 picks the large card layouts. Any other value picks the cell
                // layouts. isVIP then chooses VIP or sign-in within each group.
                if (cardItem.shapeType == 2) {
                    if (cardItem.isVIP) {
                        //VIP卡
                        dataItem?.localStyle = MixPayLocalStyle.VIP_CARD
                    } else {
                        //签到卡
                        dataItem?.localStyle = MixPayLocalStyle.SIGN_IN_CARD
                    }
                } else {
                    if (cardItem.isVIP) {
                        //VIP长条
                        dataItem?.localStyle = MixPayLocalStyle.VIP_CELL
                    } else {
                        //签到长的
                        dataItem?.localStyle = MixPayLocalStyle.SIGN_IN_CELL
                    }
                }
                // A card breaks any run of recharge items, so the next normal recharge item may
                // pair again.
                canPairRecharge = true
            }
            index++
        }

        // All three flags must hold. Example: a default active card at index 4 and a non-default
        // active card at index 1 give 4. With no active cards the result is -1.
        selectedPosition = if (enableAnimation && pendingScroll && AppBizDataManager.isRollingPriceEnabled) {
            //优先默认的活动卡 其次第一张活动卡
            defaultSelectIndex ?: firstActiveCardIndex ?: -1
        } else {
            -1
        }
        // Cleared even when no position was chosen, so later data refreshes never trigger the
        // roll.
        pendingScroll = false

        this.dataList = dataList
        // A full refresh is used because localStyle, and so the view type, may have changed for
        // any position.
        notifyDataSetChanged()
    }

    fun setAdapterListener(listener: AdapterListener?) {
        this.adapterListener = listener
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Lets the holder stop its countdown and shimmer while the row is off screen.
        holder.onDetach()
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // bindingAdapterPosition can be -1 here, and getItem then returns null, so onAttach is
        // skipped for a holder without a valid position.
        getItem(holder.bindingAdapterPosition)?.let { data ->
            holder.onAttach(data)
        }
    }

    /**
     * Each style maps to its own layout and holder. Both recharge styles share one layout, and
     * CoinViewHolder sets the height from the style.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when(viewType) {
            MixPayLocalStyle.SIGN_IN_CARD.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_sign_card_list_item_night, parent, false)
                return SignInCardViewHolder(view)
            }

            MixPayLocalStyle.VIP_CARD.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_card_list_item_night, parent, false)
                return VIPCardViewHolder(view)
            }

            MixPayLocalStyle.LIMITED_CARD.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_limited_card_list_item_night, parent, false)
                return LimitedCardViewHolder(view)
            }

            MixPayLocalStyle.VIP_CELL.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_card_list_item_short, parent, false)
                return VipCellViewHolder(view)
            }

            MixPayLocalStyle.SIGN_IN_CELL.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_sign_card_list_item_short, parent, false)
                return SignInCellViewHolder(view)
            }

            MixPayLocalStyle.RECHARGE_85.viewType,
            MixPayLocalStyle.RECHARGE_65.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_coin_list_item_night, parent, false)
                return CoinViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recharge_coin_list_item_night, parent, false)
                return CoinViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView calls this before attaching the view, so card holders first bind with no
        // countdown, and onAttach then rebinds the percent view with the live countdown.
        getItem(position)?.let { data ->
            holder.bind(data)
        }
    }

    fun getItem(position: Int): MixPayItemEntity? {
        return dataList.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Returns -1 for a position out of range or an entry without localStyle.
        return getItem(position)?.localStyle?.viewType ?: -1
    }

    /**
     * Base holder for all rows. The default click listener passes bindingAdapterPosition even when
     * it is -1. SignInCellViewHolder and VipCellViewHolder keep this listener, while the other
     * holders replace it with one that skips the callback for negative positions.
     */
    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Click tracking runs after the listener callback, on every click.
            itemView.setOnClickListener {
                adapterListener?.onItemClick(bindingAdapterPosition)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        abstract fun bind(mixItem: MixPayItemEntity)

        open fun onDetach() {
        }

        open fun onAttach(mixItem: MixPayItemEntity) {
        }
    }

    /**
     * 长条签到卡
     */
    inner class SignInCellViewHolder(itemView: View) : ViewHolder(itemView) {
        val coinView: TextView = itemView.findViewById(R.id.coinView)
        val addView: View = itemView.findViewById(R.id.addView)
        val bonusView: TextView = itemView.findViewById(R.id.bonusView)

        val bonusTipView: TextView = itemView.findViewById(R.id.bonusTipView)

        val contentView: TextView = itemView.findViewById(R.id.contentView)
        var originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        var priceView: RollingTextView = itemView.findViewById(R.id.priceView)

        val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)

        val selectViewGroup: View = itemView.findViewById(R.id.selectViewGroup)

        /**
         * Resets the percent view and stops the shimmer that the price-roll callback may have
         * started.
         */
        override fun onDetach() {
            extPercentView.reset()
            shimmerView.stopShimmer()
        }

        /**
         * Rebinds the percent view with the live countdown. If the countdown is over but
         * activitySeconds is positive, it resets the view and reports completion right away, so
         * each attach of an expired card calls onCountdownFinished again.
         */
        override fun onAttach(mixItem: MixPayItemEntity) {
            mixItem.cardItem?.let { cardItem ->

                val countdown = cardItem.activityCountdown()
                extPercentView.bindPercent(
                    cardItem.percentage,
                    cardItem.oriPercentage,
                    cardItem.subscriptContent,
                    countdown,
                    paymentTypeInfo
                )

                if (countdown > 0L) {
                    // The lambda runs when the countdown completes and forwards the event to the
                    // adapter listener.
                    extPercentView.startCountdown(countdown) {
                        adapterListener?.onCountdownFinished()
                    }
                } else if(cardItem.activitySeconds > 0L) { // 有活动但倒计时已结束
                    extPercentView.reset()
                    adapterListener?.onCountdownFinished()
                }
            }
        }

        /**
         * Fills a long sign-in cell from cardItem. An entry without a cardItem leaves the recycled
         * views unchanged.
         */
        override fun bind(mixItem: MixPayItemEntity) {
            val cardItem = mixItem.cardItem ?: return
            coinView.text = cardItem.coinValue

            // The plus sign, bonus value and bonus tip are shown or hidden together, depending on
            // totalBonusValue.
            if (!cardItem.totalBonusValue.isNullOrBlank()) {
                addView.makeVisible()
                bonusView.makeVisible()
                bonusTipView.makeVisible()
                bonusView.text = cardItem.totalBonusValue
            } else {
                addView.setGone()
                bonusView.setGone()
                bonusTipView.setGone()
            }

            contentView.text = cardItem.content
            // Replaces all paint flags with strike-through and anti-alias, so the original price
            // is drawn crossed out.
            originPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)
            // Runs only for the one row setData chose. The original price stays hidden while the
            // price rolls. The scroll-end callback then shows it (when subTitle is present) and
            // starts the shimmer, which the static branch never starts.
            if (selectedPosition == this.bindingAdapterPosition) {
                selectedPosition = -1
                priceView.setRollingText(
                    SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9),
                    SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                )
                priceView.setScrollEndCallBack {
                    if (!cardItem.subTitle.isNullOrBlank()) {
                        originPriceView.makeVisible()
                    }
                    shimmerView.startShimmer()
                }
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.setText(SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9))
                if (!cardItem.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            // selectViewGroup marks the row flagged isDefault.
            if (cardItem.isDefault) {
                selectViewGroup.makeVisible()
            } else {
                selectViewGroup.setGone()
            }
        }
    }

    /**
     * 签到卡
     */
    inner class SignInCardViewHolder(itemView: View) : ViewHolder(itemView) {
        val coinView: TextView = itemView.findViewById(R.id.coinView)
        val addView: View = itemView.findViewById(R.id.addView)
        val bonusView: TextView = itemView.findViewById(R.id.bonusView)
        val bonusTipView: TextView = itemView.findViewById(R.id.bonusTipView)

        val contentView: TextView = itemView.findViewById(R.id.contentView)
        val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        val borderView: View = itemView.findViewById(R.id.borderView)
        val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)
        val onlyPaymentExtPercentView: OnlyPaymentExtPercentView = itemView.findViewById(R.id.onlyPaymentExtPercentView)

        /**
         * Replaces the base listener. A click without a valid position is still tracked but never
         * reaches adapterListener.
         */
        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position < 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@setOnClickListener
                }
                adapterListener?.onItemClick(position)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun onDetach() {
            extPercentView.reset()
            shimmerView.stopShimmer()
        }

        /**
         * Cards that list payment images show OnlyPaymentExtPercentView instead, so no countdown
         * is bound or started for them.
         */
        override fun onAttach(mixItem: MixPayItemEntity) {
            mixItem.cardItem?.let { cardItem ->
                val paymentImgList = cardItem.paymentImgList // 主单子支持的支付方式列表
                if (!paymentImgList.isNullOrEmpty()) {
                    // let is inline, so this return leaves onAttach itself.
                    return
                }

                val countdown = cardItem.activityCountdown()
                extPercentView.bindPercent(
                    cardItem.percentage,
                    cardItem.oriPercentage,
                    cardItem.subscriptContent,
                    countdown,
                    paymentTypeInfo
                )

                if (countdown > 0L) {
                    extPercentView.startCountdown(countdown) {
                        adapterListener?.onCountdownFinished()
                    }
                } else if(cardItem.activitySeconds > 0L) { // 有活动但倒计时已结束
                    extPercentView.reset()
                    adapterListener?.onCountdownFinished()
                }
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val cardItem = mixItem.cardItem ?: return
            coinView.text = cardItem.coinValue

            if (!cardItem.totalBonusValue.isNullOrBlank()) {
                addView.makeVisible()
                bonusView.makeVisible()
                bonusTipView.makeVisible()
                bonusView.text = cardItem.totalBonusValue
            } else {
                addView.setGone()
                bonusView.setGone()
                bonusTipView.setGone()
            }

            // Both calls come after the text is set, because the gradient width is measured from
            // the current text.
            applyTextGradient(coinView)
            applyTextGradient(bonusView)

            contentView.text = cardItem.content
            originPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)
            if (selectedPosition == this.bindingAdapterPosition) {
                selectedPosition = -1
                priceView.setRollingText(
                    SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9),
                    SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                )
                priceView.setScrollEndCallBack {
                    if (!cardItem.subTitle.isNullOrBlank()) {
                        originPriceView.makeVisible()
                    }
                    shimmerView.startShimmer()
                }
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.setText(SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9))
                if (!cardItem.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            if (cardItem.isDefault) {
                // Every default row uses the same lazily created drawable instance. Clearing the
                // background on other rows keeps a recycled view from keeping the outline.
                borderView.background = getGradientDrawable()
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }

            val paymentImgList = cardItem.paymentImgList // 主单子支持的支付方式列表
            // With payment images, only the percent and the images are shown and extPercentView is
            // hidden. Otherwise the regular percent view is bound with a zero countdown, and
            // onAttach replaces it with the live one.
            if (!paymentImgList.isNullOrEmpty()) {
                // 仅展示支付方式
                onlyPaymentExtPercentView.makeVisible()
                onlyPaymentExtPercentView.bindPercentAndImages(
                    cardItem.percentage,
                    cardItem.paymentImgList
                )
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                extPercentView.bindPercent(
                    cardItem.percentage,
                    cardItem.oriPercentage,
                    cardItem.subScript,
                    0L,
                    paymentTypeInfo
                )
            }
        }
    }

    /**
     * VIP卡
     */
    inner class VIPCardViewHolder(itemView: View) : ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleView)
        val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        private val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        val borderView: View = itemView.findViewById(R.id.borderView)
        val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)

        val onlyPaymentExtPercentView: OnlyPaymentExtPercentView = itemView.findViewById(R.id.onlyPaymentExtPercentView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position < 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@setOnClickListener
                }
                adapterListener?.onItemClick(position)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        /**
         * The base onDetach is empty, so only the shimmer from the price-roll callback is stopped
         * here.
         */
        override fun onDetach() {
            super.onDetach()
            shimmerView.stopShimmer()
        }

        override fun bind(data: MixPayItemEntity) {
            val cardItem = data.cardItem ?: return
            originPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)
            // Same one-time price roll as the sign-in holders: the original price appears and the
            // shimmer starts only after the roll ends.
            if (selectedPosition == this.bindingAdapterPosition) {
                selectedPosition = -1
                priceView.setRollingText(
                    SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9),
                    SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                )
                priceView.setScrollEndCallBack {
                    if (!cardItem.subTitle.isNullOrBlank()) {
                        originPriceView.makeVisible()
                    }
                    shimmerView.startShimmer()
                }
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.setText(SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9))
                if (!cardItem.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            titleView.text = cardItem.mainTitle
            applyTextGradient(titleView)
            subTitleView.text = cardItem.content

            val paymentImgList = cardItem.paymentImgList
            if (!paymentImgList.isNullOrEmpty()) {
                // 仅显示支付图标
                onlyPaymentExtPercentView.makeVisible()
                // An empty percentage is passed here and in the other branch, so VIP cards show no
                // percentage figure, only the images or the original percent and subscript.
                onlyPaymentExtPercentView.bindPercentAndImages(
                    "",
                    cardItem.paymentImgList
                )
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                extPercentView.bindPercent(
                    "",
                    cardItem.oriPercentage,
                    cardItem.subScript,
                    0L,
                    paymentTypeInfo
                )
            }

            // The outline uses the shared drawable from getGradientDrawable and is removed on
            // non-default rows so recycled views do not keep it.
            if (cardItem.isDefault) {
                borderView.background = getGradientDrawable()
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }
        }
    }

    /**
     * Limited recharge offer built from payItem rather than cardItem. An entry without a payItem
     * leaves the views as they were.
     */
    inner class LimitedCardViewHolder(itemView: View) : ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleView)
        val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        val buyBtn: TextView = itemView.findViewById(R.id.buyBtn)
        val borderView: View = itemView.findViewById(R.id.borderView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position < 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@setOnClickListener
                }
                adapterListener?.onItemClick(position)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val payItem = mixItem.payItem ?: return

            titleView.text = payItem.content
            subTitleView.text = payItem.instruction
            // The buy button shows the price.
            buyBtn.text = payItem.localePriceText

            // Runs after the title text is set, so the gradient spans the new title.
            applyTextGradient(titleView)

            if (payItem.isDefault) {
                borderView.background = getGradientDrawable()
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }
        }
    }

    //短条Vip卡
    inner class VipCellViewHolder(itemView: View) : ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleView)

        val contentView: TextView = itemView.findViewById(R.id.contentView)
        var originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        var priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)
        val selectViewGroup: View = itemView.findViewById(R.id.selectViewGroup)

        override fun onDetach() {
            super.onDetach()
            shimmerView.stopShimmer()
        }

        override fun bind(data: MixPayItemEntity) {
            val cardItem = data.cardItem ?: return
            contentView.text = cardItem.content
            originPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)
            // Same one-time price roll: the strike-through original price is hidden until the roll
            // ends, and only then does the shimmer start.
            if (selectedPosition == this.bindingAdapterPosition) {
                selectedPosition = -1

                priceView.setRollingText(
                    SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9),
                    SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                )
                priceView.setScrollEndCallBack {
                    if (!cardItem.subTitle.isNullOrBlank()) {
                        originPriceView.makeVisible()
                    }
                    shimmerView.startShimmer()
                }
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.setText(SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9))
                if (!cardItem.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            // A zero countdown and an empty percentage are passed, so this row shows only the
            // original percent and subscript.
            extPercentView.bindPercent("", cardItem.oriPercentage, cardItem.subScript, 0L, paymentTypeInfo)
            applyTextGradient(titleView)
            titleView.text = cardItem.mainTitle

            if (cardItem.isDefault) {
                selectViewGroup.makeVisible()
            } else {
                selectViewGroup.setGone()
            }
        }
    }

    /**
     * Shared by RECHARGE_85 and RECHARGE_65 rows, and by unstyled rows that have a payItem.
     */
    inner class CoinViewHolder(itemView: View) : ViewHolder(itemView) {
        val rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        val coinValueView: TextView = itemView.findViewById(R.id.coinValueView)
        val bonusValueView: TextView = itemView.findViewById(R.id.bonusValueView)
        val priceView: TextView = itemView.findViewById(R.id.priceView)
        val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        val selectViewGroup: ViewGroup = itemView.findViewById(R.id.selectViewGroup)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position < 0) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@setOnClickListener
                }
                adapterListener?.onItemClick(position)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val payItem = mixItem.payItem ?: return
            // 设置高度
            rootView.updateLayoutParams {
                // RECHARGE_85 rows are 85 dp tall and every other style is 64 dp. The height is
                // set on each bind because holders of both styles go through this one class.
                height = (if (mixItem.localStyle == MixPayLocalStyle.RECHARGE_85) 85 else 64).dpToPxInt()
            }

            coinValueView.text = payItem.coinValueStr

            // The bonus line is hidden when extStr is null or blank, so a recycled row does not
            // keep the previous bonus text.
            if (!payItem.extStr.isNullOrBlank()) {
                bonusValueView.makeVisible()
                bonusValueView.text = payItem.extStr
            } else {
                bonusValueView.setGone()
            }

            priceView.text = payItem.localePriceText

            // Coin rows pass an empty subscript and a zero countdown, so no countdown is shown
            // here.
            extPercentView.bindPercent(payItem.percentage, payItem.oriPercentage, "", 0L, paymentTypeInfo)

            if (payItem.isDefault) {
                selectViewGroup.makeVisible()
            } else {
                selectViewGroup.setGone()
            }
        }
    }

    // 选中项的描边背景
    private val gradientLazy = lazy {
        ImageUtil.roundedSolid(5.dpToPx(), 0, Color.parseColor("#FFCA6F"), 2.dpToPx())
    }

    /**
     * Sets a two-color linear gradient on the TextView's paint, running from the origin to (text
     * width, text size). CLAMP repeats the end colors beyond that range. The shader stays on the
     * paint until it is replaced, and the width comes from the text at the time of the call.
     */
    private fun applyTextGradient(textView: TextView) {
        val textWidth = textView.paint.measureText(textView.text.toString())
        val shader = LinearGradient(
            0f, 0f,
            textWidth, textView.textSize,
            intArrayOf(Color.parseColor("#ffe79b"), Color.parseColor("#f1a953")),
            null,
            Shader.TileMode.CLAMP
        )
        textView.paint.shader = shader
    }

    /**
     * Returns the same lazily built instance on every call.
     */
    private fun getGradientDrawable(): GradientDrawable {
        return gradientLazy.value
    }
}
