/*
 * Shows a mixed list of coin packs and card offers on a half-page pay screen, and gives each item
 * one of five row layouts. submitData sets a MixPayLocalStyle on each entity and turns the first
 * item of any odd-length run of RECHARGE_65 coin items into RECHARGE_FULL. It also picks at most
 * one card for a price-roll animation, then replaces the list and redraws it. getItemViewType maps
 * each style to a view type, onCreateViewHolder inflates the matching holder, and bind fills it,
 * colouring default items differently from the rest. Attach and detach callbacks let card rows run
 * countdowns and stop shimmer while on screen, and taps and finished countdowns go out through
 * AdapterListener.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.tormelin.moboshort.ui.widget.SimpleCountdownView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import java.util.ArrayList

/**
 * animationEnabled is read only in submitData, where it gates the price-roll animation; false
 * keeps every price static.
 */
class ActivityPayAdapter(private val animationEnabled: Boolean): RecyclerView.Adapter<ActivityPayAdapter.ViewHolder>() {

    /**
     * Stays null until setListener is called; until then, taps and countdown ends are not
     * reported.
     */
    private var listener: AdapterListener? = null

    /**
     * onItemClick receives the adapter position of a tapped row; onCountdownFinished fires when a
     * card's countdown ends, or when the card comes on screen with its countdown already over.
     */
    interface AdapterListener {
        fun onItemClick(position: Int)

        fun onCountdownFinished()
    }

    /**
     * Built once on first use, then shared as the border background by every bound default item.
     */
    private val badgeDrawable by lazy {
        return@lazy ImageUtil.roundedSolid(5.dpToPx(), Color.TRANSPARENT, Color.parseColor("#ef3555"), 1.dpToPx())
    }

    /**
     * submitData swaps this to the caller's list itself, so the adapter reads the same entities
     * whose localStyle submitData rewrote.
     */
    private var items: ArrayList<MixPayItemEntity> = ArrayList()
    //默认选中哪
    private var selectedPosition = -1

    /**
     * Saved by submitData and passed to every ExtPercentView.bindPercent call; the default
     * instance is used until the first submit.
     */
    private var paymentTypeInfo = PaymentTypeInfo(isDefault = true)

    /**
     * Stays true only until the first submitData, which is the only call that can arm the
     * price-roll animation.
     */
    private var firstLoad = true

    /**
     * The shader runs from (0,0) to (text width, text size), with colours clamped beyond that
     * point. For example, a 100 px wide title at 40 px text size gets a diagonal from (0,0) to
     * (100,40). The width is measured from the current text, so the text must be set before this
     * is called.
     */
    private fun applyGoldGradient(textView: TextView) {
        val textWidth = textView.paint.measureText(textView.text.toString())
        val gradient = LinearGradient(
            0f, 0f, textWidth, textView.textSize,
            intArrayOf(Color.parseColor("#ffe79b"), Color.parseColor("#f1a953")),
            null, Shader.TileMode.CLAMP
        )
        textView.paint.shader = gradient
    }


    /**
     * Base for all rows. bind fills views from one entity; onAttached and onDetached are hooks,
     * empty here, that the adapter calls as the row enters and leaves the window.
     */
    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Each holder below sets its own listener in its init, which runs after this one and
            // replaces it.
            itemView.setOnClickListener {
                listener?.onItemClick(bindingAdapterPosition)

                SensorsDataAutoTrackHelper.trackViewOnClick(it)

            }
        }

        abstract fun bind(mixItem: MixPayItemEntity)

        open fun onDetached(){

        }

        open fun onAttached(mixItem: MixPayItemEntity){

        }

    }

    /**
     * Compact coin-pack row, used for RECHARGE_65 and for any view type the factory does not
     * match.
     */
    inner class CoinViewHolder(itemView: View) : ViewHolder(itemView) {
        var rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        var coinValueView: TextView = itemView.findViewById(R.id.coinValueView)
        var bonusValueView: TextView = itemView.findViewById(R.id.bonusValueView)
        var priceView: TextView = itemView.findViewById(R.id.priceView)
        var extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)

        init {
            // bindingAdapterPosition is -1 while a row is being removed or rebound; such taps are
            // not reported to the listener but are still tracked.
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            // An entity without payItem leaves the row showing whatever it held before.
            val coinItem = mixItem.payItem ?: return
            rootView.updateLayoutParams {
                // RECHARGE_85 rows get 85 dp and every other style 64 dp. The height is set on
                // every bind because a recycled row may last have shown the other height.
                height =  (when(mixItem.localStyle){
                    MixPayLocalStyle.RECHARGE_85 -> 85
                    else -> 64
                }).dpToPxInt()
            }

            coinValueView.text = coinItem.coinValueStr

            // Bonus text is hidden when null or blank, so a recycled row does not keep a stale
            // value.
            if(coinItem.extStr.isNullOrBlank()) {
                bonusValueView.setGone()
            }else {
                bonusValueView.makeVisible()
                bonusValueView.text = coinItem.extStr
            }

            priceView.text = coinItem.localePriceText
            // Coin rows pass no subscript and a zero countdown target, so no countdown runs on
            // them.
            extPercentView.bindPercent(coinItem.percentage, coinItem.oriPercentage, "", 0L, paymentTypeInfo)

            // Both branches set every colour and background, because a recycled row may last have
            // shown the other state.
            if(coinItem.isDefault){
                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#ffeed3"), Color.parseColor("#ffbe54"))

                coinValueView.setTextColor(Color.parseColor("#68390d"))
                bonusValueView.setTextColor(Color.parseColor("#a67844"))

                priceView.setTextColor(Color.parseColor("#68390d"))
                priceView.background = ImageUtil.roundedShapeCorners(Color.parseColor("#1a2e2319"), bottomRightRadius = 7.dpToPx(), bottomLeftRadius = 7.dpToPx())
            }else{
                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.TOP_BOTTOM, Color.parseColor("#644f3c"), Color.parseColor("#2b2017"))

                coinValueView.setTextColor(Color.parseColor("#ffc57e"))
                bonusValueView.setTextColor(Color.parseColor("#8cffe2a1"))

                priceView.setTextColor(Color.parseColor("#8cffe2a1"))
                priceView.background = ImageUtil.roundedShapeCorners(Color.parseColor("#2e2319"), bottomRightRadius = 7.dpToPx(), bottomLeftRadius = 7.dpToPx())
            }
        }
    }

    /**
     * Row for items that submitData styled RECHARGE_FULL, which is the first item of an odd-length
     * run of RECHARGE_65 coin items. It binds the same fields as CoinViewHolder and differs only
     * in colours and price background.
     */
    inner class CoinViewFullHolder(itemView: View) : ViewHolder(itemView) {
        var rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        var coinValueView: TextView = itemView.findViewById(R.id.coinValueView)
        var bonusValueView: TextView = itemView.findViewById(R.id.bonusValueView)
        var priceView: TextView = itemView.findViewById(R.id.priceView)
        var extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val coinItem = mixItem.payItem ?: return
            rootView.updateLayoutParams {
                height =  (when(mixItem.localStyle){
                    MixPayLocalStyle.RECHARGE_85 -> 85
                    else -> 64
                }).dpToPxInt()
            }

            coinValueView.text = coinItem.coinValueStr

            if(coinItem.extStr.isNullOrBlank()) {
                bonusValueView.setGone()
            }else {
                bonusValueView.makeVisible()
                bonusValueView.text = coinItem.extStr
            }

            priceView.text = coinItem.localePriceText
            extPercentView.bindPercent(coinItem.percentage, coinItem.oriPercentage, "", 0L, paymentTypeInfo)

            if(coinItem.isDefault){
                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#ffeed3"), Color.parseColor("#ffbe54"))

                coinValueView.setTextColor(Color.parseColor("#68390d"))
                bonusValueView.setTextColor(Color.parseColor("#68390d"))

                // The price sits on a 14 dp rounded solid shape here, not on the bottom-corner
                // strip used by CoinViewHolder.
                priceView.background = ImageUtil.roundedShape(Color.parseColor("#68390d"), 14.dpToPx())
                priceView.setTextColor(Color.parseColor("#ffe5a8"))
            }else{
                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.TOP_BOTTOM, Color.parseColor("#644f3c"), Color.parseColor("#2b2017"))
                coinValueView.setTextColor(Color.parseColor("#ffc57e"))
                bonusValueView.setTextColor(Color.parseColor("#ffc57e"))

                priceView.background = ImageUtil.roundedGradient(14.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#f7daa5"), Color.parseColor("#f5cc70"))
                priceView.setTextColor(Color.parseColor("#4e2800"))
            }
        }
    }

    /**
     * Row for pay items flagged isLimitedCard, which submitData styles LIMITED_CARD.
     */
    inner class LimitedCardViewHolder(itemView: View) : ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.titleView)
        private val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        private val buyBtn: TextView = itemView.findViewById(R.id.buyBtn)
        private val borderView: View = itemView.findViewById(R.id.borderView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val payItem = mixItem.payItem ?: return
            titleView.text = payItem.content
            subTitleView.text = payItem.instruction
            buyBtn.text = payItem.localePriceText
            // Called after titleView.text is set, because the shader width is measured from the
            // text shown at that moment.
            applyGoldGradient(titleView)

            // Default items get the shared border; other items clear it so a recycled row drops
            // it.
            if (payItem.isDefault) {
                borderView.background = badgeDrawable
                borderView.makeVisible()
            } else {
                borderView.background = null
                borderView.setGone()
            }
        }
    }

    /**
     * Card row with a bonus line and a price roll. It shows either a payment-images badge or a
     * percentage badge that can count down while the row is on screen.
     */
    inner class SignInCardViewHolder(itemView: View) : ViewHolder(itemView) {
        private val coinView: TextView = itemView.findViewById(R.id.coinView)
        //add字也绑定下
        private val addView: TextView = itemView.findViewById(R.id.addView)
        private val bonusView: TextView = itemView.findViewById(R.id.bonusView)
        private val bonusTipView: TextView = itemView.findViewById(R.id.bonusTipView)
        private val contentView: TextView = itemView.findViewById(R.id.contentView)
        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        private val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        private val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        private val borderView: View = itemView.findViewById(R.id.borderView)
        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)
        private val rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        private val buyBtn: ViewGroup = itemView.findViewById(R.id.buyBtn)
        private val logoView: ImageView = itemView.findViewById(R.id.logoView)
        private val onlyPaymentExtPercentView: OnlyPaymentExtPercentView = itemView.findViewById(R.id.onlyPaymentExtPercentView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            // Card rows read only cardItem; without one the row keeps its previous content.
            val cardItem = mixItem.cardItem ?: return
            coinView.text = cardItem.coinValue

            // The add label, bonus value and bonus tip show and hide together, driven only by
            // totalBonusValue.
            if(cardItem.totalBonusValue.isNullOrBlank()) {
                bonusView.setGone()
                bonusTipView.setGone()
                addView.setGone()
            }else {
                bonusView.makeVisible()
                bonusTipView.makeVisible()
                addView.makeVisible()

                bonusView.text = cardItem.totalBonusValue
            }

            contentView.text = cardItem.content

            // Assigning the flags replaces any others, leaving only strike-through and
            // anti-aliasing.
            originPriceView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)

            // submitData sets selectedPosition. Resetting it here means the roll plays on this
            // first bind only, and later rebinds of the same row take the static branch.
            if(selectedPosition == bindingAdapterPosition){
                //选中的item首次bind做滚动动画
                selectedPosition = -1

                val oldPriceSpannable = SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9)
                val newPriceSpannable = SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                // The roll runs from the original price text to the current one, both built at 9
                // dp in regular weight.
                priceView.setRollingText(oldPriceSpannable, newPriceSpannable)
                // The struck-through original price stays hidden during the roll. When the roll
                // ends, it is shown only for cards with a non-blank subTitle, together with a
                // shimmer whose image depends on isDefault.
                priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                    override fun onScrollEnd() {
                        if(!cardItem.subTitle.isNullOrBlank()){
                            originPriceView.makeVisible()
                            val shimmerSrc = if(cardItem.isDefault) R.drawable.bg_shimmer_light else R.drawable.bg_shimmer_night
                            originPriceView.makeVisible()
                            shimmerView.setShimmerImage(shimmerSrc)
                            shimmerView.startShimmer()
                        }
                    }
                })
                priceView.setAnimated(true)
                // Hidden here; the scroll-end callback decides whether to show it again.
                originPriceView.setGone()
            } else {
                // Static path: the current price is set directly, and the original price shows
                // only when subTitle is non-blank.
                priceView.text = SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)

                if(!cardItem.subTitle.isNullOrBlank()){
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }

            // Both branches set every colour, background and logo, so a recycled row carries
            // nothing over from the other state.
            if(cardItem.isDefault) {
                borderView.background = badgeDrawable
                borderView.makeVisible()

                val tc = Color.parseColor("#68390d")
                coinView.setTextColor(tc)
                addView.setTextColor(tc)
                bonusView.setTextColor(tc)
                bonusTipView.setTextColor(tc)

                contentView.setTextColor(Color.parseColor("#a67844"))

                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#ffeed3"), Color.parseColor("#ffbe54"))

                buyBtn.background = ImageUtil.roundedShape(Color.parseColor("#68390d"), 14.dpToPx())

                priceView.setTextColor(Color.parseColor("#ffe5a8"))
                originPriceView.setTextColor(Color.parseColor("#4e2800"))

                logoView.setImageResource(R.drawable.bg_recharge_sign_card_list_item_logo_light)
            }else{
                borderView.background = null
                borderView.setGone()

                val c = Color.parseColor("#ffc57e")
                coinView.setTextColor(c)
                addView.setTextColor(c)
                bonusView.setTextColor(c)
                bonusTipView.setTextColor(c)

                contentView.setTextColor(Color.parseColor("#8cffe2a1"))

                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.TOP_BOTTOM, Color.parseColor("#644f3c"), Color.parseColor("#2b2017"))
                buyBtn.background = ImageUtil.roundedGradient(14.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#f7daa5"), Color.parseColor("#f5cc70"))
                priceView.setTextColor(Color.parseColor("#4e2800"))

                originPriceView.setTextColor(Color.parseColor("#9b7b52"))

                borderView.background = null
                borderView.setGone()

                logoView.setImageResource(R.drawable.bg_recharge_sign_card_list_item_logo_night)
            }

            // A non-empty paymentImgList shows the images badge and hides the percentage badge;
            // onAttached then skips the countdown for this card.
            if (!cardItem.paymentImgList.isNullOrEmpty()) {
                onlyPaymentExtPercentView.makeVisible()
                onlyPaymentExtPercentView.bindPercentAndImages(cardItem.percentage, cardItem.paymentImgList)
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                extPercentView.bindPercent(cardItem.percentage, cardItem.oriPercentage, cardItem.subScript, 0L, paymentTypeInfo)
            }
        }

        /**
         * Runs when the row leaves the window: resets the percentage badge and stops the shimmer
         * so it does not run off screen.
         */
        override fun onDetached() {
            extPercentView.reset()
            shimmerView.stopShimmer()
        }

        /**
         * Runs each time the row comes on screen, after bind has set the badge with a zero
         * countdown. Rebinding with the target from activityCountdown lets the badge show the time
         * remaining.
         */
        override fun onAttached(mixItem: MixPayItemEntity) {
            val cardItem = mixItem.cardItem ?: return
            if (!cardItem.paymentImgList.isNullOrEmpty()) {
                return
            }

            val countdownTargetTime = cardItem.activityCountdown()
            extPercentView.bindPercent(cardItem.percentage, cardItem.oriPercentage, cardItem.subscriptContent, countdownTargetTime, paymentTypeInfo)

            // With a positive target, the badge counts down and the end is reported to the
            // listener. With zero or less while activitySeconds is positive, the badge is reset
            // and the end is reported at once; for example, target 0 with activitySeconds 3600
            // reports straight away. Otherwise the badge stays as bound.
            if(countdownTargetTime > 0L) {
                extPercentView.startCountdown(countdownTargetTime, object : SimpleCountdownView.OnCountdownListener {
                    override fun onCountdownFinished() {
                        listener?.onCountdownFinished()
                    }
                })
            } else if (cardItem.activitySeconds > 0L){
                extPercentView.reset()
                listener?.onCountdownFinished()
            }
        }
    }

    /**
     * Card row with a title, price roll and shimmer; its badge never carries percentages or a
     * countdown.
     */
    inner class VIPCardViewHolder(itemView: View) : ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.titleView)
        private val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)
        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)
        private val extPercentView: ExtPercentView = itemView.findViewById(R.id.extPercentView)
        private val originPriceView: TextView = itemView.findViewById(R.id.originPriceView)
        private val borderView: View = itemView.findViewById(R.id.borderView)
        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)
        private val rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        private val buyBtn: ViewGroup = itemView.findViewById(R.id.buyBtn)
        private val logoView: ImageView = itemView.findViewById(R.id.logoView)
        private val onlyPaymentExtPercentView: OnlyPaymentExtPercentView = itemView.findViewById(R.id.onlyPaymentExtPercentView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        override fun bind(mixItem: MixPayItemEntity) {
            val cardItem = mixItem.cardItem ?: return

            originPriceView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            originPriceView.text = SpannableStrUtil.buildSpannable(cardItem.oriLocalPriceTextWithoutFormat)

            // Same one-time roll as SignInCardViewHolder: clearing selectedPosition keeps later
            // rebinds static.
            if(selectedPosition == bindingAdapterPosition){
                //选中的item首次bind做滚动动画
                selectedPosition = -1
                val oldPriceSpannable = SpannableStrUtil.buildSpannable(cardItem.oriLocalePriceText, isBold = false, sizeDp = 9)
                val newPriceSpannable = SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)
                priceView.setRollingText(oldPriceSpannable, newPriceSpannable)
                priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                    override fun onScrollEnd() {
                        if(!cardItem.subTitle.isNullOrBlank()){
                            val shimmerSrc = if(cardItem.isDefault) R.drawable.bg_shimmer_light else R.drawable.bg_shimmer_night
                            originPriceView.makeVisible()
                            shimmerView.setShimmerImage(shimmerSrc)
                            shimmerView.startShimmer()
                        }
                    }
                })
                priceView.setAnimated(true)
                originPriceView.setGone()
            } else {
                priceView.text = SpannableStrUtil.buildSpannable(cardItem.localePriceText, isBold = false, sizeDp = 9)

                if(!cardItem.subTitle.isNullOrBlank()){
                    originPriceView.makeVisible()
                } else {
                    originPriceView.setGone()
                }
            }
            titleView.text = cardItem.mainTitle
            subTitleView.text = cardItem.content

            if (!cardItem.paymentImgList.isNullOrEmpty()) {
                onlyPaymentExtPercentView.makeVisible()
                // Both badge paths pass empty percentage text, so only the payment images or the
                // subscript can show.
                onlyPaymentExtPercentView.bindPercentAndImages("", cardItem.paymentImgList)
                extPercentView.setGone()
            } else {
                onlyPaymentExtPercentView.setGone()
                extPercentView.bindPercent("", "", cardItem.subScript, 0L, paymentTypeInfo)
            }

            // Default cards get the shared border and one colour and logo set. The other branch
            // clears the border and sets the other set, so a recycled row shows no leftovers.
            if(cardItem.isDefault) {
                borderView.background = badgeDrawable
                borderView.makeVisible()

                titleView.setTextColor(Color.parseColor("#4e2800"))
                subTitleView.setTextColor(Color.parseColor("#a67844"))

                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#ffeed3"), Color.parseColor("#ffbe54"))

                buyBtn.background = ImageUtil.roundedShape(Color.parseColor("#68390d"), 14.dpToPx())

                priceView.setTextColor(Color.parseColor("#ffe5a8"))
                originPriceView.setTextColor(Color.parseColor("#4e2800"))

                logoView.setImageResource(R.drawable.bg_recharge_card_list_item_logo_light)
            }else{
                titleView.setTextColor(Color.parseColor("#ffc57e"))
                subTitleView.setTextColor(Color.parseColor("#8cffe2a1"))

                rootView.background = ImageUtil.roundedGradient(7.dpToPx(), GradientDrawable.Orientation.TOP_BOTTOM, Color.parseColor("#644f3c"), Color.parseColor("#2b2017"))

                buyBtn.background = ImageUtil.roundedGradient(14.dpToPx(), GradientDrawable.Orientation.LEFT_RIGHT, Color.parseColor("#f7daa5"), Color.parseColor("#f5cc70"))
                priceView.setTextColor(Color.parseColor("#4e2800"))

                originPriceView.setTextColor(Color.parseColor("#9b7b52"))

                borderView.background = null
                borderView.setGone()

                logoView.setImageResource(R.drawable.bg_recharge_card_list_item_logo_night)
            }
        }

        /**
         * Stops the shimmer that the roll's end callback may have started; unlike
         * SignInCardViewHolder, the badge is not reset.
         */
        override fun onDetached() {
            super.onDetached()
            shimmerView.stopShimmer()
        }
    }

    /**
     * Passing null stops all callbacks.
     */
    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    /**
     * 提交数据：为每项设置样式，CoinShop 连续区块个数为奇数时把区块首项设为整行样式
     */
    fun submitData(dataList: ArrayList<MixPayItemEntity>, paymentTypeInfo: PaymentTypeInfo) {
        // Saved before any rebinding, since every bind triggered by notifyDataSetChanged below
        // reads it.
        this.paymentTypeInfo = paymentTypeInfo
        // targetPos keeps the first non-default card with a non-blank subTitle; defaultPos keeps
        // the last default card with a non-blank subTitle, since each later match overwrites it.
        var targetPos: Int? = null
        var defaultPos: Int? = null
        // First pass: pay items become LIMITED_CARD or RECHARGE_65, and card items become VIP_CARD
        // or SIGN_IN_CARD. payItem is checked first, so an entity holding both gets a pay style,
        // and an entity holding neither keeps its current localStyle.
        for (i in 0 until dataList.size) {
            val current = dataList.getOrNull(i)
            val payItem = current?.payItem
            val cardItem = current?.cardItem

            if (payItem != null) {
                if (payItem.isLimitedCard) {
                    current?.localStyle = MixPayLocalStyle.LIMITED_CARD
                } else {
                    current?.localStyle = MixPayLocalStyle.RECHARGE_65
                }
            } else if (cardItem != null) {
                if (!cardItem.subTitle.isNullOrBlank()) {
                    if(cardItem.isDefault){
                        defaultPos = i
                    } else if (targetPos == null){
                        targetPos = i
                    }
                }

                if(cardItem.isVIP) {
                    current?.localStyle = MixPayLocalStyle.VIP_CARD
                } else {
                    current?.localStyle = MixPayLocalStyle.SIGN_IN_CARD
                }
            }
        }

        // ===== 常规 CoinShop 区块处理 =====
        var coinBlockCount = 0
        // Index of the first item in the open coin run, or -1 when no run is open.
        var lastCoinShopIndex = -1

        // Example with styles [SIGN_IN, R65, R65, R65, VIP]: steps 1 to 3 raise the count to 3
        // with the run starting at 1; at step 4 the count is odd, so item 1 becomes RECHARGE_FULL.
        // The extra step at i equal to size reads null, which is not a coin item, so a run at the
        // very end is closed the same way.
        for (i in 0 until dataList.size + 1) {
            // 循环比 dataList.size 多 1 次，确保最后一组数据能判断
            val current = dataList.getOrNull(i)
            // Only the coin items styled RECHARGE_65 in the first loop count here; a limited card
            // takes a whole row like any other card.
            val isCoinShop = current?.localStyle == MixPayLocalStyle.RECHARGE_65

            // The odd-run case must come before the plain non-coin reset; otherwise odd runs would
            // be reset without being marked.
            when {
                // 遇到非 CoinShop 项且累计的 CoinShop 个数为奇数时，把记录的区块首项标记为 RECHARGE_FULL 并重新计数
                !isCoinShop && lastCoinShopIndex != -1 && coinBlockCount % 2 == 1 -> {
                    // Only the first item changes, which leaves an even number of RECHARGE_65
                    // items in the run. The changed item gets a new view type and is bound by
                    // CoinViewFullHolder.
                    dataList.getOrNull(lastCoinShopIndex)?.localStyle = MixPayLocalStyle.RECHARGE_FULL
                    coinBlockCount = 0
                    lastCoinShopIndex = -1
                }
                // An even run ends without a change, and the count starts again after it.
                !isCoinShop -> {
                    coinBlockCount = 0
                    lastCoinShopIndex = -1
                }
                // 遇到 CoinShop 数据项
                isCoinShop -> {
                    coinBlockCount++
                    if (lastCoinShopIndex == -1) {
                        lastCoinShopIndex = i
                    }
                }
            }
        }

        // The price-roll animation is armed only on the first submit, and only when the
        // constructor flag and AppBizDataManager.isRollingPriceEnabled both allow it. A default card with
        // a non-blank subTitle wins over the first non-default one. If neither exists, -1 means
        // nothing animates.
        selectedPosition = if(animationEnabled && firstLoad && AppBizDataManager.isRollingPriceEnabled) (defaultPos ?: targetPos) ?: -1 else -1

        // Cleared after the first submit, so later submits never arm the roll even when
        // animationEnabled is true.
        firstLoad = false
        items = dataList
        // Every row is rebound and view types are read again, which is needed because submitData
        // may have changed localStyle values.
        notifyDataSetChanged()
    }

    /**
     * 根据数据中的 Style 属性创建不同的 ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view type is the viewType of the style set in submitData. A -1 from getItemViewType,
        // or any value not matched below, falls back to the compact coin row.
        return if(viewType == MixPayLocalStyle.SIGN_IN_CARD.viewType){
            SignInCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_style_3_sign_card_list_item, parent, false))
        } else if (viewType == MixPayLocalStyle.VIP_CARD.viewType){
            VIPCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_style_3_card_list_item, parent, false))
        } else if (viewType == MixPayLocalStyle.LIMITED_CARD.viewType){
            LimitedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_limited_card_list_item_night, parent, false))
        } else if (viewType == MixPayLocalStyle.RECHARGE_65.viewType){
            CoinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_style_3_coin_list_item, parent, false))
        } else if (viewType == MixPayLocalStyle.RECHARGE_FULL.viewType){
            CoinViewFullHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_style_3_coin_list_item_full, parent, false))
        } else {
            CoinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recharge_style_3_coin_list_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position leaves the holder as it was.
        val item = items.getOrNull(position) ?: return
        holder.bind(item)
    }

    /**
     * Returns null for any position outside the current list, such as -1 from a row being removed.
     */
    fun getItem(position: Int): MixPayItemEntity? {
        return items.getOrNull(position)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // An entity without a localStyle reports -1, which onCreateViewHolder maps to
        // CoinViewHolder.
        return items.getOrNull(position)?.localStyle?.viewType ?: -1
    }

    /**
     * Finds the item by the holder's current position; when that is -1 or out of range, onAttached
     * is skipped.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val item = items.getOrNull(holder.bindingAdapterPosition) ?: return
        holder.onAttached(item)
    }

    /**
     * Always forwarded, unlike attach, so every holder gets its cleanup whatever its position.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }
}
