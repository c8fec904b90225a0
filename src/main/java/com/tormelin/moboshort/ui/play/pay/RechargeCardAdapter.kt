/*
 * Binds a list of recharge cards into a RecyclerView, choosing one of three holder layouts per
 * item from its type field. setData stores the list, picks at most one position whose price should
 * roll from the original to the current price, and rebinds everything; the holder bound at that
 * position clears animPosition so the roll plays once. All holders share the adapter's payment
 * info, border drawable, gradient helper and listener. Sign-in cards rebind their percent badge
 * with a live countdown in onAttached, which RecyclerView calls after bind.
 */
package com.tormelin.moboshort.ui.play.pay

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPxStrict
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.widget.RollingTextView
import com.tormelin.moboshort.ui.widget.ShimmerView
import com.tormelin.moboshort.ui.widget.SimpleCountdownView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class RechargeCardAdapter : RecyclerView.Adapter<RechargeCardAdapter.CardViewHolder>() {




    /**
     * Holds the caller's list itself, not a copy, so later edits to that list show up here only
     * after another setData.
     */
    private var items: ArrayList<RechargeCardItemEntity> = arrayListOf()
    /**
     * Position whose price should roll on its next bind, or -1 for none; the bind at that position
     * resets it to -1, so the animation plays at most once per setData.
     */
    private var animPosition: Int = -1
    /**
     * Cleared after the first setData, so the rolling price can only be chosen on the first load.
     */
    private var firstLoad: Boolean = true
    private var paymentTypeInfo: PaymentTypeInfo = PaymentTypeInfo()
    fun setData(dataList: ArrayList<RechargeCardItemEntity>, paymentTypeInfo: PaymentTypeInfo) {
        // Stored before notifyDataSetChanged so every rebind passes the new payment info to the
        // percent views.
        this.paymentTypeInfo = paymentTypeInfo
        // On the first load, animate the price of the last default card with a subtitle,
        // otherwise of the first card with a subtitle
        animPosition = if (firstLoad && AppBizDataManager.isRollingPriceEnabled) {
            // Example: subtitles on indices 0 and 2, defaults at 1 and 2 gives 2; with no default,
            // it falls back to 0; with no subtitle anywhere it gives -1. Blank subtitles count as
            // missing.
            dataList.indices.lastOrNull { index ->
                !dataList.getOrNull(index)?.subTitle.isNullOrBlank() && dataList[index].isDefault
            } ?: dataList.indices.firstOrNull { index ->
                !dataList.getOrNull(index)?.subTitle.isNullOrBlank()
            } ?: -1
        } else {
            -1
        }
        firstLoad = false
        items = dataList
        // Rebinds every visible holder, and the holder at animPosition starts the roll.
        notifyDataSetChanged()
    }

    /**
     * Created on first use and then set as the border background of every default card, whichever
     * holder type shows it.
     */
    private val gradientDrawable: GradientDrawable by lazy {
        ImageUtil.roundedSolid(
            radius = 5.dpToPxStrict(),
            backgroundColor = 0,
            borderColor = Color.parseColor("#FFCA6F"),
            borderWidth = 2.dpToPxStrict(),
        )
    }

    /**
     * Must run after the view's text is set, because the shader's width comes from the current
     * text. Example: text measuring 120px at a 16px textSize gets a gradient from (0,0) to
     * (120,16), and CLAMP repeats the end colours past those bounds.
     */
    private fun applyGradient(textView: TextView) {
        val width = textView.paint.measureText(textView.text.toString())
        val shader = LinearGradient(
            0f,
            0f,
            width,
            textView.textSize,
            intArrayOf(Color.parseColor("#ffe79b"), Color.parseColor("#f1a953")),
            null,
            Shader.TileMode.CLAMP
        )
        textView.paint.shader = shader
    }

    private var listener: AdapterListener? = null

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    /**
     * Lets holders stop shimmer and countdown work once their view leaves the window.
     */
    override fun onViewDetachedFromWindow(holder: CardViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    override fun onViewAttachedToWindow(holder: CardViewHolder) {
        super.onViewAttachedToWindow(holder)
        // bindingAdapterPosition can be -1 or stale, so getOrNull skips the call instead of
        // throwing.
        items.getOrNull(holder.bindingAdapterPosition)?.let {
            holder.onAttached(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // Type 2 gets the sign-in layout, type 3 the limited-offer layout, and every other value,
        // including the default 1 from getItemViewType, gets the VIP layout.
        return when (viewType) {
            2 -> {
                SignInCardViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_sign_card_list_item_night, parent, false)
                )
            }
            3 -> {
                LimitedCardViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_limited_card_list_item_night, parent, false)
                )
            }
            else -> {
                VIPCardViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_card_list_item_night, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // Out-of-range positions are ignored rather than crashing.
        val item = items.getOrNull(position) ?: return
        holder.bind(item)
    }

    fun getItem(position: Int): RechargeCardItemEntity? {
        return items.getOrNull(position)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Falls back to 1, the VIP layout, when the position is out of range or the item's type is
        // null.
        return items.getOrNull(position)?.type ?: 1
    }

    /**
     * Inner, so subclasses can read and clear the adapter's animPosition and use its listener,
     * payment info and drawable. The attach and detach hooks do nothing by default.
     */
    abstract inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(cardData: RechargeCardItemEntity)
        open fun onDetached() {

        }

        open fun onAttached(data: RechargeCardItemEntity) {

        }
    }

    /**
     * Card with a single price, title, content text and a percent badge or payment-image strip.
     */
    inner class VIPCardViewHolder(itemView: View) : CardViewHolder(itemView) {

        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        private val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)

        private val titleView: TextView = itemView.findViewById(R.id.titleView)
        private val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        private val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        private val borderView: View = itemView.findViewById(R.id.borderView)

        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)

        private val onlyPaymentExtPercentView: OnlyPaymentExtPercentView =
            itemView.findViewById(R.id.onlyPaymentExtPercentView)

        init {
            // During pending layout updates bindingAdapterPosition is -1, so the listener is
            // skipped but the click is still tracked.
            itemView.setOnClickListener { view ->
                val currentPosition = bindingAdapterPosition

                if (currentPosition >= 0) {
                    listener?.onItemClick(currentPosition)
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Stops a shimmer that the roll's end callback may have started.
         */
        override fun onDetached() {
            super.onDetached()
            shimmerView.stopShimmer()
        }

        override fun bind(cardData: RechargeCardItemEntity) {

            // Strike-through is reapplied on each bind because a recycled view may have been bound
            // to a different item.
            originPriceView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            originPriceView.text = SpannableStrUtil.buildSpannable(
                text = cardData.oriLocalPriceTextWithoutFormat
            )
            // Only the single chosen position rolls; resetting animPosition first keeps a later
            // rebind of this or any holder from replaying it.
            if (animPosition == bindingAdapterPosition) {
                animPosition = -1

                priceView.setRollingText(
                    originFrom = SpannableStrUtil.buildSpannable(
                        text = cardData.oriLocalePriceText,
                        isItalic = false,
                        sizeDp = 9
                    ),
                    targetWith = SpannableStrUtil.buildSpannable(
                        text = cardData.localePriceText,
                        isItalic = false,
                        sizeDp = 9
                    )
                )

                // The struck-through original price stays hidden until the roll ends, and only
                // cards with a subtitle then reveal it and start the shimmer.
                priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {

                    override fun onScrollEnd() {
                        if (!cardData.subTitle.isNullOrBlank()) {
                            originPriceView.makeVisible()
                            shimmerView.setShimmerImage(R.drawable.bg_shimmer_night)
                            shimmerView.startShimmer()
                        }
                    }
                })
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                // Without the roll the price is set at once, and the original price shows only
                // when a subtitle exists, matching the state the roll ends in.
                priceView.text = SpannableStrUtil.buildSpannable(
                    text = cardData.localePriceText,
                    isItalic = false,
                    sizeDp = 9
                )
                if (!cardData.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            titleView.text = cardData.mainTitle
            // Called after the title text is assigned so the gradient spans the new text width.
            applyGradient(titleView)
            subTitleView.text = cardData.content
            // A payment-image list replaces the percent badge; otherwise the badge is bound
            // without a countdown (0L).
            if (!cardData.paymentImgList.isNullOrEmpty()) {
                onlyPaymentExtPercentView.makeVisible()
                onlyPaymentExtPercentView.bindPercentAndImages(
                    "",
                    cardData.paymentImgList
                )
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                extPercentView.bindPercent(
                    "",
                    null,
                    cardData.subScript,
                    0L,
                    paymentTypeInfo
                )
            }

            // Both branches set the background and visibility explicitly so recycled views do not
            // keep another item's border.
            if (cardData.isDefault) {
                borderView.background = gradientDrawable
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }

        }

    }

    /**
     * Card showing coins, an optional bonus, a price and a percent badge that can carry a running
     * countdown.
     */
    inner class SignInCardViewHolder(itemView: View) : CardViewHolder(itemView) {

        private val coinView: TextView = itemView.findViewById(R.id.coinView)

        private val addView: View = itemView.findViewById(R.id.addView)
        private val bonusView: TextView = itemView.findViewById(R.id.bonusView)

        private val bonusTipView: TextView = itemView.findViewById(R.id.bonusTipView)
        private val contentView: TextView = itemView.findViewById(R.id.contentView)

        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        private val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)

        private val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)

        private val onlyPaymentExtPercentView: OnlyPaymentExtPercentView =
            itemView.findViewById(R.id.onlyPaymentExtPercentView)
        private val borderView: View = itemView.findViewById(R.id.borderView)
        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)

        init {
            itemView.setOnClickListener { view ->
                val currentPosition = bindingAdapterPosition

                if (currentPosition >= 0) {
                    listener?.onItemClick(currentPosition)
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        /**
         * Resets the badge and stops the shimmer so a detached view leaves no countdown or
         * animation running.
         */
        override fun onDetached() {
            extPercentView.reset()
            shimmerView.stopShimmer()
        }

        /**
         * Runs after bind and replaces the badge's 0L countdown with the remaining activity time.
         */
        override fun onAttached(data: RechargeCardItemEntity) {
            val countdownMillis = data.activityCountdown()
            // Cards with payment images show the image strip instead of the badge, so no countdown
            // is bound; the countdown value is still computed first.
            if (!data.paymentImgList.isNullOrEmpty()) {
                return
            }
            extPercentView.bindPercent(
                data.percentage,
                data.oriPercentage,
                data.subscriptContent,
                countdownMillis,
                paymentTypeInfo
            )

            // A positive remaining time starts the badge's countdown, and the listener hears when
            // it reaches zero.
            if (countdownMillis > 0) {
                extPercentView.startCountdown(
                    countdownMillis,
                    object : SimpleCountdownView.OnCountdownListener {
                        override fun onCountdownFinished() {
                            listener?.onCountdownFinish()
                        }
                    })
            } else {
                // When no time remains but activitySeconds is positive, the badge is reset and the
                // listener is told right away, with no countdown started.
                if (data.activitySeconds > 0) {
                    extPercentView.reset()
                    listener?.onCountdownFinish()
                }
            }

        }

        override fun bind(cardData: RechargeCardItemEntity) {


            coinView.text = cardData.coinValue
            // A blank or null bonus hides the plus sign, the bonus value and its tip together;
            // otherwise all three show.
            if (cardData.totalBonusValue.isNullOrBlank()) {
                addView.setGone()
                bonusView.setGone()
                bonusTipView.setGone()
            } else {
                addView.makeVisible()
                bonusView.makeVisible()
                bonusTipView.makeVisible()
                bonusView.text = cardData.totalBonusValue
            }

            // Both gradients use the text just assigned, so they must come after coinView and
            // bonusView are filled.
            applyGradient(coinView)
            applyGradient(bonusView)
            contentView.text = cardData.content

            originPriceView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            originPriceView.text = SpannableStrUtil.buildSpannable(
                text = cardData.oriLocalPriceTextWithoutFormat
            )
            // Here the image strip also carries the percentage, unlike the VIP card, which passes
            // an empty string.
            if (!cardData.paymentImgList.isNullOrEmpty()) {
                onlyPaymentExtPercentView.makeVisible()
                onlyPaymentExtPercentView.bindPercentAndImages(
                    cardData.percentage,
                    cardData.paymentImgList
                )
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                // Bound with 0L; onAttached then supplies the real countdown.
                extPercentView.bindPercent(
                    cardData.percentage,
                    cardData.oriPercentage,
                    cardData.subScript,
                    0L,
                    paymentTypeInfo
                )

            }

            // Same one-shot roll as the VIP card: the holder at animPosition clears it, animates
            // the price and reveals the original price with shimmer when the roll ends.
            if (animPosition == bindingAdapterPosition) {
                animPosition = -1
                priceView.setRollingText(
                    originFrom = SpannableStrUtil.buildSpannable(
                        text = cardData.oriLocalePriceText,
                        isItalic = false,
                        sizeDp = 9
                    ),
                    targetWith = SpannableStrUtil.buildSpannable(
                        text = cardData.localePriceText,
                        isItalic = false,
                        sizeDp = 9
                    )
                )

                priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {

                    override fun onScrollEnd() {
                        if (!cardData.subTitle.isNullOrBlank()) {
                            originPriceView.makeVisible()
                            shimmerView.setShimmerImage(R.drawable.bg_shimmer_night)
                            shimmerView.startShimmer()
                        }
                    }
                })
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.text = SpannableStrUtil.buildSpannable(
                    text = cardData.localePriceText,
                    isItalic = false,
                    sizeDp = 9
                )
                if (!cardData.subTitle.isNullOrBlank()) {
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            // The border is reset on both branches so recycled views match this card's default
            // flag.
            if (cardData.isDefault) {
                borderView.background = gradientDrawable
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }

        }

    }

    /**
     * Offer card filled from the nested limitCardItem, with title, instruction and the price shown
     * on the buy button.
     */
    inner class LimitedCardViewHolder(itemView: View) : CardViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.titleView)
        private val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        private val buyBtn: TextView = itemView.findViewById(R.id.buyBtn)

        private val borderView: View = itemView.findViewById(R.id.borderView)

        init {
            itemView.setOnClickListener { view ->
                val currentPosition = bindingAdapterPosition

                if (currentPosition >= 0) {
                    listener?.onItemClick(currentPosition)
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        override fun bind(cardData: RechargeCardItemEntity) {
            // When limitCardItem is null the bind returns without touching any view.
            val data = cardData.limitCardItem ?: return
            titleView.text = data.content
            subTitleView.text = data.instruction
            buyBtn.text = data.localePriceText
            // Applied after titleView gets its text so the gradient width matches it.
            applyGradient(titleView)

            if (cardData.isDefault) {
                borderView.background = gradientDrawable
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }

        }

    }

    /**
     * onItemClick receives a position that is never negative, and onCountdownFinish fires from
     * sign-in cards when a countdown ends or is found already over on attach.
     */
    interface AdapterListener {
        fun onItemClick(position: Int)
        fun onCountdownFinish()
    }
}
