/*
 * Presents a recharge panel that slides up from the bottom of the screen with the coin and bonus
 * balance, a horizontal list of payment methods, grouped recharge offers, and at most one of an ad
 * or link unlock entry, a welfare guide entry or a play-ahead countdown. Data comes in through the
 * constructor, setPayApi and updateEpisDetail. updateBalanceAndPayments picks the selected
 * payment, buildHalfPayItems filters every offer against it, and rebuildGroupViews turns the
 * filtered groups into child views. Those views call back into onCoinItemSelected and
 * onCardItemSelected, which package a pay request for the host Listener, while trackExposure
 * reports offers newly scrolled into view. dismiss must be called when the panel goes away so the
 * countdown, tooltip, callbacks and insets listener are released.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.util.DisplayUtil
import com.tormelin.moboshort.core.util.RoundedBackgroundSpan
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.spToPx
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.HalfPayApiEntity
import com.tormelin.moboshort.model.HalfPayItem
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalRechargeEventModel
import com.tormelin.moboshort.model.MixPayItemEntity
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.model.VideoPagePayRequestItem
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.ui.play.pay.CoinShopPaymentListAdapter
import com.tormelin.moboshort.ui.widget.ObservableScrollView
import com.tormelin.moboshort.ui.widget.RoundConstraintLayout
import com.tormelin.moboshort.ui.widget.SmartTooltipView
import com.tormelin.moboshort.ui.widget.recyclerview.addSpaceItemDecoration
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.CountDownTimerGTX
import com.tormelin.moboshort.util.DateTimeUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import java.util.ArrayList
import java.util.HashMap

/**
 * The constructor needs the series id, episode detail, pay data and a bubble flag, so this view
 * can only be created from code. seriesId is attached to each rechargeExposure event and to each
 * LocalRechargeEventModel built here.
 */
@SuppressLint("ViewConstructor")
class RechargeDialog(
    context: Context,
    private val seriesId: Long,
    private var episDetail: EpisDetailEntity,
    private var payApi: HalfPayApiEntity,
    private val canShowBubble: Boolean
) : FrameLayout(context, null), View.OnClickListener, RechargeGroupView.Callback {

    /**
     * Host callbacks. The panel never starts a payment or unlock and never removes itself from the
     * screen; it hands each request to this interface through a nullable field, so anything raised
     * before setListener or after dismiss is dropped.
     */
    interface Listener {
        fun onWelfareGuideClick()
        fun onRechargeMoreClick()
        fun onClose()
        fun onPayRequest(requestItem: VideoPagePayRequestItem)
        /**
         * Receives only the cards that became visible since the previous exposure pass, and is
         * called even when that set is empty.
         */
        fun onRechargeCardsExposed(cardItems: Set<RechargeCardItemEntity>)
        fun onLinkUnlock(href: String, taskSeconds: Int)
        fun onAdUnlockRequest(
            platformADConfig: ArrayList<ADItemEntity>?,
            localADEventModel: LocalADEventModel
        )
    }

    /**
     * Starts from the rolling-price flag and decides whether filtered cards carry their base
     * percentage in oriPercentage. buildHalfPayItems can turn it off and nothing here turns it
     * back on, so once false it stays false for this instance.
     */
    private var showPercentage = AppBizDataManager.isRollingPriceEnabled

    /**
     * Property initializers and init blocks run in declaration order, so the layout must be
     * inflated here, before the findViewById fields below, or those lookups would find no views.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.recharge_dialog, this)
    }

    private val rootView = findViewById<ViewGroup>(R.id.rootView)
    private val closeBtn = findViewById<View>(R.id.closeBtn)
    private val adUnlockViewGroup = findViewById<RoundConstraintLayout>(R.id.adUnlockViewGroup)
    /**
     * The layout's background state is captured before anything replaces it. The disabled unlock
     * state overwrites the background with a plain color, and the enabled state rebuilds the
     * original from this snapshot with newDrawable.
     */
    private val adUnlockDefaultBackground = adUnlockViewGroup.background?.constantState
    private val adUnlockPlayView = findViewById<ImageView>(R.id.adUnlockPlayView)
    private val adUnlockTextView = findViewById<TextView>(R.id.adUnlockTextView)
    private val adUnlockTipView = findViewById<TextView>(R.id.adUnlockTipView)
    private val adUnlockBackArrowView = findViewById<ImageView>(R.id.adUnlockBackArrowView)
    private val titleView = findViewById<TextView>(R.id.titleView)
    private val balanceCoinView = findViewById<TextView>(R.id.balanceCoinView)
    private val balanceBonusView = findViewById<TextView>(R.id.balanceBonusView)
    private val paymentRecyclerView = findViewById<RecyclerView>(R.id.paymentRecyclerView)
    /**
     * Created on first access in the second init block. Its selectedPosition is the value
     * updateBalanceAndPayments tries to keep across refreshes.
     */
    private val paymentListAdapter by lazy { CoinShopPaymentListAdapter(true) }

    private var welfareGuideView = findViewById<ViewGroup>(R.id.welfareGuideView)
    private var welfareGuideTitleView = findViewById<TextView>(R.id.welfareGuideTitleView)
    private var welfareGuideSubTitleView = findViewById<TextView>(R.id.welfareGuideSubTitleView)

    private var playAheadCountDownView = findViewById<ViewGroup>(R.id.playAheadCountDownView)
    private var playAheadCountDownTextView = findViewById<TextView>(R.id.playAheadCountDownTextView)

    private val rechargeListView = findViewById<LinearLayout>(R.id.rechargeListView)
    private val scrollView = findViewById<ObservableScrollView>(R.id.scrollView)

    private var paymentTypeList = arrayListOf<PaymentTypeInfo>()
    /**
     * Used as-is when the server sends no payment list; otherwise it is replaced by the chosen
     * entry, whose minMoney and code drive filtering and which pay requests fall back to when an
     * item has no toPaymentTypeInfo.
     */
    private var selectedPayment = PaymentTypeInfo(isDefault = true)
    /**
     * Child group views currently in rechargeListView, in display order, so exposure tracking can
     * ask each one for its visible items.
     */
    private val groupViews = arrayListOf<RechargeGroupView>()
    /**
     * Groups as shown: filtered for selectedPayment, or copied unfiltered when there are no
     * payment methods.
     */
    private val halfPayItems = arrayListOf<HalfPayItem>()
    /**
     * Items reported in the last exposure pass. trackExposure replaces this set each time, so an
     * item reported once is reported again only after it leaves view and comes back.
     */
    private var exposedCoinItems = mutableSetOf<CoinShopItemEntity>()
    private var exposedCardItems = mutableSetOf<RechargeCardItemEntity>()
    /**
     * Passed to the first activity or mix group view created and then cleared. Nothing sets it
     * back to true, so later rebuilds create every such view with false.
     */
    private var firstGroup = true
    /**
     * Set by filterRechargeCardItems when a kept card has a non-blank oriPercentage, and reset at
     * the start of each buildHalfPayItems.
     */
    private var hasOriPercentage = false

    private var playAheadCountDownTimer: CountDownTimerGTX<TextView>? = null
    /**
     * Bubble tooltip from the payment list, kept so that the next touch on the panel, or dismiss,
     * can close it.
     */
    private var tooltipWindow: PopupWindow? = null
    private var welfareGuide: WelfareGuideEntity? = null
    /**
     * Checked by the delayed tooltip runnable so a bubble tapped just before dismiss does not open
     * over a closed panel.
     */
    private var dismissed = false

    init {
        findViewById<ViewGroup>(R.id.maskView).setOnClickListener(this)
        rootView.setOnClickListener(this)
        // Bottom padding becomes the bottom safe inset plus 22dp so content clears the navigation
        // area. For example, a 48px inset at 3x density gives 48 + 66 = 114px.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.setPadding(
                rootView.paddingLeft, rootView.paddingTop,
                rootView.paddingRight, insets.getBottomSafeInsets().bottom + 22.dpToPxInt()
            )
            // Top margin becomes the top safe inset plus 50dp, leaving a gap under the status bar.
            // Left, right and bottom margins are copied from this view's own margin params, or 0
            // when it has none.
            rootView.layoutParams = (rootView.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                setMargins(
                    (this@RechargeDialog.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                    insets.getTopSafeInsets().top + 50.dpToPxInt(),
                    (this@RechargeDialog.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                    (this@RechargeDialog.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                )
            }
        }
        closeBtn.setOnClickListener(this)

        // Choosing a payment method re-filters every offer for that method and rebuilds the group
        // views. A tap on a position with no item does nothing.
        paymentListAdapter.setOnItemClickListener { _, _, position ->
            paymentListAdapter.getItem(position)?.let { item ->
                paymentListAdapter.selectedPosition = position
                selectedPayment = item
                buildHalfPayItems()
                rebuildGroupViews()
            }
        }
        paymentListAdapter.showBubble = canShowBubble
        paymentListAdapter.listener = object : CoinShopPaymentListAdapter.Listener {
            override fun onBubbleClick(targetView: View, bubbleText: String) {
                // The tooltip is shown 100 ms later, and only if dismiss has not run in the
                // meantime. ServerConfigManager is told each time a bubble actually appears.
                targetView.postDelayed({
                    if (!dismissed) {
                        tooltipWindow = SmartTooltipView.show(targetView, bubbleText)
                        ServerConfigManager.onBubbleShown()
                    }
                }, 100)
            }
        }
        paymentRecyclerView.addSpaceItemDecoration(15.dpToPxInt(), 0)
        paymentRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        paymentRecyclerView.adapter = paymentListAdapter

        welfareGuideView.setOnClickListener(this)
        playAheadCountDownView.setOnClickListener(this)

        scrollView.setOnScrollListener(object : ObservableScrollView.OnScrollListener {
            override fun onScrolled(
                view: ObservableScrollView?,
                isTouchScroll: Boolean,
                l: Int,
                t: Int,
                oldl: Int,
                oldt: Int
            ) {
            }

            override fun onScrollStateChanged(view: ObservableScrollView?, scrollState: Int) {
                // 0: 滚动停止
                if (scrollState == 0) {
                    // Exposure is recomputed only when scrolling settles, not on every offset
                    // change, so items passed over during a fling but not visible at rest are not
                    // reported.
                    trackExposure()
                }
            }
        })

        // Populates balances, payment list, unlock section and offer groups once during
        // construction.
        updateBalanceAndPayments()

        // Slides the whole panel up over 400 ms from one screen height below its resting place;
        // fillAfter keeps it at the end position once the animation finishes.
        val fromYDelta = DisplayUtil.screenHeight(context).toFloat()
        val translateAnimation = TranslateAnimation(0f, 0f, fromYDelta, 0f).apply {
            fillAfter = true
            duration = 400
        }
        startAnimation(translateAnimation)

        // The operation position is reported as exposed once per panel instance. Later setPayApi
        // calls refresh the content without reporting again.
        SAEvent.run {
            SensorsDataHelper.reportOperationPositionExposure(
                page.id,
                page.name,
                element.id,
                element.name,
                0,
                operationItem = payApi.operationItem
            )
        }
    }

    /**
     * Replaces the pay data and reruns the full refresh. The selected payment position survives
     * only if the new list has as many entries as the adapter currently holds.
     */
    fun setPayApi(payApiEntity: HalfPayApiEntity) {
        this.payApi = payApiEntity
        updateBalanceAndPayments()
    }

    /**
     * Discards all group views and recreates them from halfPayItems in order. Callbacks are
     * cleared first so detached views cannot call back into this panel.
     */
    fun rebuildGroupViews() {
        rechargeListView.removeAllViews()
        groupViews.forEach { groupView ->
            groupView.clearCallback()
        }
        groupViews.clear()

        halfPayItems.forEach { halfPayItem ->
            when (halfPayItem.style) {
                0 -> if (!halfPayItem.payItemList.isNullOrEmpty()) {
                    val coinGroupView = CoinGroupView(rechargeListView.context).also {
                        groupViews.add(it)
                    }
                    rechargeListView.addView(coinGroupView)
                    coinGroupView.callback = this@RechargeDialog
                    coinGroupView.bind(halfPayItem, selectedPayment)
                }

                2 -> if (!halfPayItem.cardItemList.isNullOrEmpty()) {
                    val rechargeGroupView = CardGroupView(rechargeListView.context).also {
                        groupViews.add(it)
                    }
                    rechargeListView.addView(rechargeGroupView)
                    rechargeGroupView.callback = this@RechargeDialog
                    rechargeGroupView.bind(halfPayItem, selectedPayment)
                }

                3 -> if (!halfPayItem.mixItemList.isNullOrEmpty()) {
                    // Only the first activity or mix group this panel ever creates gets firstGroup
                    // true; the also block flips the flag as soon as one is built.
                    val activityPayGroupView =
                        ActivityPayGroupView(
                            rechargeListView.context, firstGroup
                        ).also {
                            groupViews.add(it)
                            firstGroup = false
                        }
                    rechargeListView.addView(activityPayGroupView)
                    activityPayGroupView.callback = this@RechargeDialog
                    activityPayGroupView.bind(halfPayItem, selectedPayment)
                }

                4 -> if (!halfPayItem.mixItemList.isNullOrEmpty()) {
                    val mixPayGroupView = MixPayGroupView(rechargeListView.context, firstGroup).also {
                        groupViews.add(it)
                        firstGroup = false
                    }
                    rechargeListView.addView(mixPayGroupView)
                    mixPayGroupView.callback = this@RechargeDialog
                    mixPayGroupView.bind(halfPayItem, selectedPayment)
                }
            }
        }

        // Exposure is measured after the next layout pass, when the new children have sizes and
        // positions to check visibility against.
        rechargeListView.post {
            trackExposure()
        }
    }

    /**
     * Stores the new episode, then refreshes the unlock section before the countdown button,
     * because setupPlayAheadCountDownBtn decides by whether the unlock or welfare views ended up
     * visible.
     */
    fun updateEpisDetail(episDetailEntity: EpisDetailEntity) {
        episDetail = episDetailEntity
        updateAdUnlockView(episDetailEntity)
        setupPlayAheadCountDownBtn(episDetailEntity)
    }

    /**
     * Shows the unlock entry only when the episode has unlock data with showFreeUnlock; otherwise
     * it hides the entry and reapplies the stored welfare guide.
     */
    fun updateAdUnlockView(episDetailEntity: EpisDetailEntity) {
        episDetailEntity.unlock?.takeIf {
            it.showFreeUnlock
        }?.let { unlockEntity ->
            if (unlockEntity.canFreeUnlock) {
                // Enabled state: rebuild the original background and route taps to onClick. When
                // canFreeUnlock is false, the view gets a flat background and a click listener
                // that only records the tap.
                adUnlockViewGroup.background = adUnlockDefaultBackground?.newDrawable()
                adUnlockViewGroup.setOnClickListener(this@RechargeDialog)
                if (unlockEntity.resourceType == 3) {
                    adUnlockPlayView.setImageResource(R.drawable.ic_link_unlock_play_enabled)
                } else {
                    adUnlockPlayView.setImageResource(R.drawable.ic_ad_unlock_play_enabled)
                }
                adUnlockTextView.setTextColor(Color.parseColor("#f7ff80"))
                adUnlockTipView.setTextColor(Color.parseColor("#ffffff"))
                adUnlockBackArrowView.setImageResource(R.drawable.ic_ad_unlock_back_arrow_enabled)
            } else {
                adUnlockViewGroup.setBackgroundColor(Color.parseColor("#444444"))
                adUnlockViewGroup.setOnClickListener {
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }

                if (unlockEntity.resourceType == 3) {
                    adUnlockPlayView.setImageResource(R.drawable.ic_link_unlock_play_enabled)
                } else {
                    adUnlockPlayView.setImageResource(R.drawable.ic_ad_unlock_play_disenabled)
                }
                adUnlockTextView.setTextColor(Color.parseColor("#777777"))
                adUnlockTipView.setTextColor(Color.parseColor("#777777"))
                adUnlockBackArrowView.setImageResource(R.drawable.ic_ad_unlock_back_arrow_disenabled)
            }

            // Whenever the unlock entry is shown, the welfare guide is hidden, so the two never
            // appear together.
            adUnlockTextView.text = unlockEntity.watchCountDesc
            adUnlockTipView.text = unlockEntity.unlockCountDesc
            adUnlockViewGroup.makeVisible()
            welfareGuideView.setGone()

            // An ad position exposure is reported on every call that shows the entry, including
            // each updateBalanceAndPayments refresh, with the ad type chosen from resourceType.
            SAEvent.run {
                SensorsDataHelper.reportADPositionExposure(
                    page.id,
                    page.name,
                    element.id,
                    element.name,
                    positionId = unlockEntity.positionId,
                    adType = if (unlockEntity.resourceType == 3) {
                        6
                    } else {
                        3
                    },
                    eventStrategyId = payApi.strategyId,
                    mainStrategyId = unlockEntity.adsStrategyId
                )
            }
        } ?: run {
            // The unlock view is hidden before setWelfareGuideView runs, because that method shows
            // the guide only while the unlock view is not visible.
            adUnlockViewGroup.setGone()
            setWelfareGuideView(welfareGuide)
        }
    }

    /**
     * Shows the rule text in a popup next to targetView. A null or blank rule shows nothing, and
     * any failure while inflating or showing is swallowed by runCatching.
     */
    fun showRulePopup(targetView: View, rule: String?) {
        if (!rule.isNullOrBlank()) {
            runCatching {
                val location = IntArray(2)
                targetView.getLocationInWindow(location)
                val popupView = LayoutInflater.from(targetView.context).inflate(
                    R.layout.pop_window_play_ahead_rule, null, false
                )
                val popupWindow = PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                )
                val ruleTextView = popupView.findViewById<TextView>(R.id.ruleView)
                ruleTextView.background =
                    ruleTextView.context.getDrawable(R.drawable.bg_play_ahead_vip_release_rule)
                ruleTextView.text = rule

                Paint().textSize = 10.spToPx()

                // RTL 时弹窗靠左对齐目标视图，否则靠右对齐
                val isRtl = targetView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // The horizontal offset is measured from the matching screen edge, minus a 12dp
                // inset. LTR example: screen 1080px, target at x 800 with width 200, 12dp = 36px,
                // gives 1080 - 1000 - 36 = 44px from the right edge, so the popup reaches 12dp
                // past the target's right side.
                val offsetX = if (isRtl) {
                    location[0] - 12.dpToPxInt()
                } else {
                    DisplayUtil.screenWidth(context) - (location[0] + targetView.width) - 12.dpToPxInt()
                }

                // With BOTTOM gravity the y offset counts up from the bottom. Panel height minus
                // the target's top y therefore puts the popup's bottom at the target's top when
                // the panel fills the window height.
                popupWindow.showAtLocation(
                    targetView, (if (isRtl) Gravity.START else Gravity.END) or Gravity.BOTTOM,
                    offsetX,
                    height - location[1]
                )
            }
        }
    }

    /**
     * @param contentToBeMeasured 其宽度用于计算弹窗相对目标视图起始位置的横向偏移
     */
    fun showRuleTipAt(targetView: View, contentToBeMeasured: String, rule: String?) {
        // Works like showRulePopup but starts after some leading text. The popup's x is the
        // target's left plus the width contentToBeMeasured takes at 10sp; a target at x 16 with
        // text measuring 40px gives x 56.
        if (!rule.isNullOrBlank()) {
            runCatching {
                val location = IntArray(2)
                targetView.getLocationInWindow(location)
                val popupView = LayoutInflater.from(targetView.context).inflate(
                    R.layout.pop_window_play_ahead_rule, null, false
                )
                val popupWindow = PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                )
                val titleTextView = popupView.findViewById<TextView>(R.id.ruleView)
                titleTextView.text = rule

                val paint = Paint()
                paint.textSize = 10.spToPx()
                val textWidth = paint.measureText(contentToBeMeasured)

                popupWindow.showAtLocation(
                    targetView, Gravity.BOTTOM or Gravity.START,
                    location[0] + textWidth.toInt(),
                    height - location[1]
                )
            }
        }
    }

    /**
     * Full refresh in a fixed order: episode sections, balances, title, payment list and
     * selection, offer filtering, then group views.
     */
    fun updateBalanceAndPayments() {
        updateEpisDetail(episDetail)

        balanceCoinView.text = context.getString(R.string.coins_suffix).format(payApi.coinsBalance)
        balanceBonusView.text =
            context.getString(R.string.bonus_suffix).format(payApi.bonusBalance)

        paymentTypeList = payApi.paymentList
        // A null or blank balancePrompt hides the title. Otherwise the prompt is styled, and for
        // play-ahead episodes the play_ahead_icon text is put in front of it and decorated.
        payApi.balancePrompt?.takeIf {
            it.isNotBlank()
        }?.let { _ ->
            titleView.makeVisible()
            // The spans cover only the icon characters, from 0 to the icon's length. They draw
            // those characters as a rounded gradient badge with a trailing question icon, while
            // the prompt after the space keeps the base style.
            episDetail.unlock?.takeIf { it.isPlayAhead }?.let {
                val playAheadIcon = context.getString(R.string.play_ahead_icon)
                SpannableStrUtil.buildSpannable(
                    "$playAheadIcon ${payApi.balancePrompt}",
                    Color.parseColor("#fff121"),
                    isItalic = true, isBold = true, sizeDp = 16
                ).also { spannableString ->
                    spannableString.setSpan(
                        RoundedBackgroundSpan(
                            cornerRadius = 2.dpToPx(),
                            backgroundColor = Color.WHITE,
                            textColor = Color.WHITE,
                            gradientColors = intArrayOf(
                                Color.parseColor("#f83b5b"),
                                Color.parseColor("#ff9544")
                            ),
                            paddingHorizontal = 12.spToPx(), paddingVertical = 4.dpToPx(),
                            trailingDrawable = context.getDrawable(R.drawable.ic_play_ahead_question),
                            drawablePadding = 3.dpToPx()
                        ), 0, playAheadIcon.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Tapping the badge opens the play-ahead tip, offset from the title's left by
                    // the icon text's width measured at 10sp.
                    spannableString.setSpan(object : ClickableSpan() {
                        @SensorsDataInstrumented
                        override fun onClick(widget: View) {
                            showRuleTipAt(
                                widget, playAheadIcon, context.getString(R.string.play_ahead_tip)
                            )
                            SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                        }
                    }, 0, playAheadIcon.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // A ClickableSpan receives taps only when its TextView uses
                    // LinkMovementMethod.
                    titleView.movementMethod = LinkMovementMethod.getInstance()
                    titleView.text = spannableString
                }
            } ?: run {
                titleView.text = SpannableStrUtil.buildSpannable(
                    payApi.balancePrompt,
                    Color.parseColor("#fff121"),
                    isItalic = true, isBold = true, sizeDp = 16
                )
            }
        } ?: run {
            titleView.setGone()
        }
        if (paymentTypeList.isNotEmpty()) {
            paymentRecyclerView.makeVisible()
            // Keeps the previous selection only when the new list has as many entries as the
            // adapter holds; otherwise it falls back to the first entry. A selection of 2 survives
            // a refresh from 4 methods to 4, but a refresh from 4 to 3 resets it to 0, as does the
            // first fill.
            val currentPosition =
                paymentListAdapter.selectedPosition.takeIf { paymentTypeList.size == paymentListAdapter.itemCount }
                    ?: 0
            selectedPayment = paymentTypeList[currentPosition]
            paymentListAdapter.submitList(paymentTypeList)
            paymentListAdapter.selectedPosition = currentPosition
            buildHalfPayItems()
        } else {
            // With no payment methods, the picker is hidden, the default payment is restored and
            // the server groups are shown unfiltered.
            paymentRecyclerView.setGone()
            selectedPayment = PaymentTypeInfo(isDefault = true)
            halfPayItems.clear()
            halfPayItems.addAll(payApi.halfPayItemList)
        }
        rebuildGroupViews()
    }

    /**
     * Keeps each coin item priced at least the selected payment's minMoney that also has a SKU
     * variant for the selected payment code, and returns a copy carrying that variant's ids, code,
     * pay data and images. For example, with minMoney 5 an item priced 4 is dropped even if a
     * variant matches.
     */
    fun filterCoinShopItems(coinShopItemList: ArrayList<CoinShopItemEntity>) =
        arrayListOf<CoinShopItemEntity>().apply {
            coinShopItemList.forEach { coinShopItem ->
                if (selectedPayment.minMoney <= coinShopItem.price) {
                    // firstOrNull means only the first variant with a matching code is used when
                    // several share it.
                    val selectedCorrespondingSkuItem = coinShopItem.correspondingSkuItemList
                        .firstOrNull { it.code == selectedPayment.code }
                    selectedCorrespondingSkuItem?.let {
                        // percentage and payCustomData fall back to the base item when the variant
                        // leaves them null; the other copied fields take the variant's value even
                        // when it is null.
                        add(
                            coinShopItem.copy(
                                id = it.id,
                                code = it.code,
                                itemId = it.itemId,
                                shopPayType = it.shopPayType,
                                extStr = it.extStr,
                                percentage = it.percentage ?: coinShopItem.percentage,
                                channelExtInfo = it.channelExtInfo,
                                payCustomData = it.payCustomData ?: coinShopItem.payCustomData,
                                toPaymentTypeInfo = it.toPaymentTypeInfo,
                                isHideFormatTitle = it.isHideFormatTitle,
                                paymentImgList = it.toPaymentTypeInfo?.imgUrls
                            )
                        )
                    }
                }
            }
        }

    /**
     * Applies the same price and code filter to cards, building the kept copy in one of two ways.
     */
    fun filterRechargeCardItems(rechargeCardItemList: ArrayList<RechargeCardItemEntity>) =
        arrayListOf<RechargeCardItemEntity>().apply {
            rechargeCardItemList.forEach { rechargeCardItem ->
                if (selectedPayment.minMoney <= rechargeCardItem.price) {
                    val selectedCorrespondingSkuItem = rechargeCardItem.correspondingSkuItemList
                        .firstOrNull { it.code == selectedPayment.code }
                    selectedCorrespondingSkuItem?.let {
                        // For an isNP variant the card keeps all its own data and takes only
                        // isHideFormatTitle from the variant. Otherwise the variant's fields
                        // override, and nullable ones fall back to the card's values.
                        val filteredItem = if (it.isNP) {
                            rechargeCardItem.copy(
                                isHideFormatTitle = it.isHideFormatTitle
                            )
                        } else {
                            // formatItemId keeps the base card's itemId while itemId takes the
                            // variant's, and subTitle comes from the variant's oriTitle.
                            rechargeCardItem.copy(
                                id = it.id,
                                code = it.code,
                                itemId = it.itemId,
                                percentage = it.percentage ?: rechargeCardItem.percentage,
                                priceMoney = it.priceMoney ?: rechargeCardItem.priceMoney,
                                codeValue = it.codeValue,
                                channelExtInfo = it.channelExtInfo,
                                payCustomData = it.payCustomData ?: rechargeCardItem.payCustomData,
                                price = it.price ?: rechargeCardItem.price,
                                title = it.title ?: rechargeCardItem.title,
                                subTitle = it.oriTitle ?: rechargeCardItem.subTitle,
                                coinInfo = it.coinInfo ?: rechargeCardItem.coinInfo,
                                totalBonusValue = it.totalBonusValue
                                    ?: rechargeCardItem.totalBonusValue,
                                formatItemId = rechargeCardItem.itemId,
                                toPaymentTypeInfo = it.toPaymentTypeInfo,
                                isHideFormatTitle = it.isHideFormatTitle,
                                paymentImgList = it.toPaymentTypeInfo?.imgUrls,
                                oriPrice = it.oriPrice ?: rechargeCardItem.oriPrice,
                                oriPercentage = if (showPercentage)
                                    rechargeCardItem.percentage else ""
                            )
                        }
                        add(filteredItem)
                        // A non-blank oriPercentage on any kept card, NP copies included, sets
                        // hasOriPercentage for buildHalfPayItems to read.
                        if (!filteredItem.oriPercentage.isNullOrBlank()) {
                            hasOriPercentage = true
                        }
                    }
                }
            }
        }

    /**
     * Releases everything that could outlive the panel. dismissed is set first so a tooltip still
     * waiting in postDelayed is not shown afterwards. The view itself is not removed here.
     */
    fun dismiss() {
        dismissed = true
        groupViews.forEach { view -> view.clearCallback() }
        groupViews.clear()
        tooltipWindow?.dismiss()
        tooltipWindow = null
        playAheadCountDownTimer?.cancel()
        playAheadCountDownTimer = null
        listener = null
        rootView.removeOnApplyWindowInsetsListener()
    }

    /**
     * Collects the items each group reports as visible, reports only those missing from the
     * previous pass, then remembers the current set. Example: last pass {A, B}, now {B, C}; only C
     * is reported and the stored set becomes {B, C}, so A is reported again if it returns.
     */
    fun trackExposure() {
        val curCoinItems = mutableSetOf<CoinShopItemEntity>()
        val curCardItems = mutableSetOf<RechargeCardItemEntity>()

        groupViews.forEach { groupView ->
            groupView.getVisibleRechargeItemDataList()?.let {
                if (it.isNotEmpty()) {
                    curCoinItems.addAll(it)
                }
            }

            groupView.getVisibleSubscriptItemDataList()?.let {
                if (it.isNotEmpty()) {
                    curCardItems.addAll(it)
                }
            }
        }

        // 一次性金币项曝光埋点
        val newCoinItems = curCoinItems - exposedCoinItems
        exposedCoinItems = curCoinItems
        newCoinItems.forEach { coinItem ->
            SAEvent.run {
                // zffs_list carries payApi's payment list rendered as a string, alongside the coin
                // item's type, prices, bonus and option id.
                SensorsDataHelper.reportEvent(
                    "rechargeExposure",
                    hashMapOf(
                        "page_id" to page.id,
                        "page_name" to page.name,
                        "element_id" to element.id,
                        "element_name" to element.name,
                        "element_type" to 0,
                        "czlx" to coinItem.cZLX,
                        "subscription_days" to 0,
                        "recharge_amount" to coinItem.priceMoney,
                        "present_gift" to coinItem.bonusNumber,
                        "real_recharge" to coinItem.price,
                        "shortplay_id" to seriesId,
                        "episode_id" to episDetail.episId,
                        "event_strategy_id" to payApi.strategyId,
                        "programme_id" to coinItem.goodsOptionId,
                        "zffs_list" to payApi.getPaymentListStr()
                    )
                )
            }
        }

        // 一次性会员卡项曝光埋点
        val newCardItems = curCardItems - exposedCardItems
        // Cards follow the same diffing as coins, and newCardItems is also handed to the listener
        // after the loop, even when it is empty.
        exposedCardItems = curCardItems

        // A card of type 3 with a limitCardItem is reported with the limit card's type, prices,
        // bonus and option id and with subscription_days 0. Every other card reports its own
        // values and subscription days.
        newCardItems.forEach { cardItem ->
            // 限时卡
            val pushLimitCardEventMap: HashMap<String, Any?> = if (
                cardItem.type == 3
                && cardItem.limitCardItem != null) {
                val limitCardItem = cardItem.limitCardItem!!
                hashMapOf<String, Any?>(
                    "page_id" to SAEvent.page.id,
                    "page_name" to SAEvent.page.name,
                    "element_id" to SAEvent.element.id,
                    "element_name" to SAEvent.element.name,
                    "element_type" to 0,
                    "czlx" to limitCardItem.cZLX,

                    "subscription_days" to 0,

                    "recharge_amount" to limitCardItem.priceMoney,
                    "present_gift" to limitCardItem.bonusNumber,
                    "real_recharge" to limitCardItem.price,
                    "shortplay_id" to seriesId,
                    "episode_id" to episDetail.episId,
                    "event_strategy_id" to payApi.strategyId,
                    "programme_id" to limitCardItem.goodsOptionId,

                )
            } else {
                hashMapOf<String, Any?>(
                    "page_id" to SAEvent.page.id,
                    "page_name" to SAEvent.page.name,
                    "element_id" to SAEvent.element.id,
                    "element_name" to SAEvent.element.name,
                    "element_type" to 0,
                    "czlx" to cardItem.cZLX,

                    "subscription_days" to cardItem.subscriptionDay,

                    "recharge_amount" to cardItem.priceMoney,
                    "present_gift" to cardItem.bonusNumber,
                    "real_recharge" to cardItem.price,
                    "shortplay_id" to seriesId,
                    "episode_id" to episDetail.episId,
                    "event_strategy_id" to payApi.strategyId,
                    "programme_id" to cardItem.goodsOptionId,
                    "zffs_list" to payApi.getPaymentListStr()
                )
            }


            // 事件埋点
                SensorsDataHelper.reportEvent(
                    "rechargeExposure",
                    pushLimitCardEventMap
            )
        }
        // 会员卡曝光回调
        listener?.onRechargeCardsExposed(newCardItems)
    }


    /**
     * Rebuilds halfPayItems from payApi for the current selectedPayment. Each group's coin, card
     * and mix lists are filtered, and the group is copied with the results rather than changed.
     */
    fun buildHalfPayItems() {
        // 重置
        hasOriPercentage = false
        halfPayItems.clear()

        payApi.halfPayItemList.forEach { halfPayItem ->
            // 处理 mix + activity
            val mixItemListDone = arrayListOf<MixPayItemEntity>()

            // Each side of a mix entry is filtered on its own as a one-item list. The entry
            // survives if either side passes, with the failing side left null.
            halfPayItem.mixItemList.forEach { mixItem ->
                val payItem = mixItem.payItem?.let {
                    filterCoinShopItems(arrayListOf(it)).firstOrNull()
                }

                val cardItem = mixItem.cardItem?.let {
                    filterRechargeCardItems(arrayListOf(it)).firstOrNull()
                }
                if (payItem != null || cardItem != null) {
                    mixItemListDone.add(
                        MixPayItemEntity(
                            cardItem = cardItem,
                            payItem = payItem
                        )
                    )
                }
            }

            // Groups are kept even when every list filters out; rebuildGroupViews then skips them
            // because the list for their style is empty.
            val filteredPayItems = filterCoinShopItems(halfPayItem.payItemList)
            halfPayItems.add(
                halfPayItem.copy(
                    cardItemList = filterRechargeCardItems(halfPayItem.cardItemList),
                    payItemList = filteredPayItems,
                    mixItemList = mixItemListDone
                )
            )
        }

        // This runs after filtering, so cards built in this pass keep their oriPercentage. Turning
        // showPercentage off affects only later builds, such as the next payment switch, and is
        // skipped when the selected code is 12.
        if (hasOriPercentage && selectedPayment.code != 12) {
            showPercentage = false
        }
    }

    /**
     * Builds a pay request for a tapped card. The pay code and payment info come from the card's
     * toPaymentTypeInfo when present, else from the card's code and selectedPayment, and the event
     * model records the selection's qtgmChannel as preZffs.
     */
    override fun onCardItemSelected(item: RechargeCardItemEntity) {
        val durEvent = LocalRechargeEventModel(
            pageId = SAEvent.page.id,
            pageName = SAEvent.page.name,
            elementId = SAEvent.element.id,
            elementName = SAEvent.element.name,
            elementType = 0,
            czlx = item.cZLX,
            rechargeAmount = item.priceMoney,
            presentGift = item.bonusNumber,
            subscriptionDays = item.subscriptionDay,
            realRecharge = item.price,
            zffs = item.codeValue,
            seriesId = seriesId,
            activityId = payApi.activityId,
            eventStrategyId = payApi.strategyId,
            groupId = payApi.groupId,
            sfzfStrategyId = payApi.sfStrategyId,
            preZffs = selectedPayment.qtgmChannel
        )
        listener?.onPayRequest(
            VideoPagePayRequestItem(
                payCodeServer = item.toPaymentTypeInfo?.code ?: item.code,
                payRequestItem = PayRequestItem(
                    item.id,
                    item.itemId,
                    item.shopItemId.toString(),
                    item.price.toString(),
                    "",
                    "0",
                    payApi.paySource,
                    item.payCustomData
                ),
                paymentTypeInfo = item.toPaymentTypeInfo ?: selectedPayment,
                rechargeTarget = when (item.type) {
                    // rechargeTarget comes from the card type: type 0 sends 3, type 1 sends 1, and
                    // any other type sends 0.
                    0 -> 3
                    1 -> 1
                    else -> {
                        0
                    }
                },
                rechargeExtParam = "",
                localRechargeEventModel = durEvent,
                channelExtInfo = item.channelExtInfo
            )
        )
        // The triple escaping puts a backslash before each quote, so the payload text reads like
        // {\"real_recharge\":9.99,...} with the item's numbers. The operation item is copied with
        // the tapped item's activityLink.
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.page.id, SAEvent.page.name, SAEvent.element.id, SAEvent.element.name, 0,
            "{\\\"real_recharge\\\":${item.price},\\\"recharge_amount\\\":${item.priceMoney},\\\"present_gift\\\":${item.bonusNumber}}",
            payApi.operationItem.copy(activityLink = item.activityLink)
        )
    }

    /**
     * Builds the request for a coin item the same way, except rechargeTarget is 3 for a limited
     * card and 0 otherwise, and no subscription days are recorded.
     */
    override fun onCoinItemSelected(item: CoinShopItemEntity) {
        val isVipCard = item.isLimitedCard
        val durEvent = LocalRechargeEventModel(
            pageId = SAEvent.page.id,
            pageName = SAEvent.page.name,
            elementId = SAEvent.element.id,
            elementName = SAEvent.element.name,
            elementType = 0,
            czlx = item.cZLX,
            rechargeAmount = item.priceMoney,
            presentGift = item.bonusNumber,
            realRecharge = item.price,
            zffs = item.codeValue,
            seriesId = seriesId,
            activityId = payApi.activityId,
            eventStrategyId = payApi.strategyId,
            groupId = payApi.groupId,
            sfzfStrategyId = payApi.sfStrategyId,
            preZffs = selectedPayment.qtgmChannel
        )
        listener?.onPayRequest(
            VideoPagePayRequestItem(
                payCodeServer = item.toPaymentTypeInfo?.code ?: item.code,
                payRequestItem = PayRequestItem(
                    item.id,
                    item.itemId,
                    item.shopItemId.toString(),
                    item.price.toString(),
                    "",
                    "0",
                    payApi.paySource,
                    item.payCustomData
                ),
                paymentTypeInfo = item.toPaymentTypeInfo ?: selectedPayment,
                rechargeTarget = if (isVipCard) 3 else 0,
                rechargeExtParam = "",
                localRechargeEventModel = durEvent,
                channelExtInfo = item.channelExtInfo
            )
        )
        SensorsDataHelper.reportOperationPositionClick(
            SAEvent.page.id, SAEvent.page.name, SAEvent.element.id, SAEvent.element.name, 0,
            "{\\\"real_recharge\\\":${item.price},\\\"recharge_amount\\\":${item.priceMoney},\\\"present_gift\\\":${item.bonusNumber}}",
            payApi.operationItem.copy(activityLink = item.activityLink)
        )
    }

    override fun onMoreClicked() {
        listener?.onRechargeMoreClick()
    }

    /**
     * Any touch on the panel first closes an open bubble tooltip and then dispatches normally, so
     * the tap that closes it still reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        tooltipWindow?.apply {
            dismiss()
            tooltipWindow = null
        }
        return super.dispatchTouchEvent(ev)
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            // rootView has a click listener, so taps on the panel body are consumed here and do
            // nothing.
            R.id.rootView -> {}
            R.id.maskView -> {
                listener?.onClose()
            }

            R.id.closeBtn -> {
                listener?.onClose()
            }

            R.id.adUnlockViewGroup -> {
                val unlockEntity = episDetail.unlock
                // Without unlock data the tap is recorded and the method returns early, skipping
                // the record at the end.
                if (unlockEntity == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v)
                    return
                }
                // resourceType 3 opens a link unlock with the href and task seconds. Any other
                // type requests an ad, passing the platform config and an ad event model.
                if (unlockEntity.resourceType == 3) {
                    listener?.onLinkUnlock(unlockEntity.href, unlockEntity.taskSecond)
                } else {
                    val platformAdConfig = unlockEntity.platformAdConfig
                    listener?.onAdUnlockRequest(
                        platformADConfig = platformAdConfig,
                        localADEventModel = LocalADEventModel(
                            pageId = SAEvent.page.id,
                            pageName = SAEvent.page.name,
                            elementName = SAEvent.element.name,
                            elementId = SAEvent.element.id,
                            mainStrategyId = unlockEntity.adsStrategyId,
                            eventStrategyId = payApi.strategyId,
                            positionId = unlockEntity.positionId
                        )
                    )
                }
            }

            R.id.welfareGuideView -> {
                listener?.onWelfareGuideClick()
            }

            // A null vipFreeRule becomes an empty string, which showRulePopup treats as blank and
            // ignores.
            R.id.playAheadCountDownView -> {
               showRulePopup(
                    playAheadCountDownTextView,
                    episDetail.vipFreeRule ?: ""
                )
            }
            else -> {
            }
        }

        // Every branch except the early return above ends here, so each handled click is recorded
        // once.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Passing null detaches the host; dismiss also clears the listener.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private var listener: Listener? = null

    /**
     * Stores the entity even when it is not shown, so updateAdUnlockView can reapply it later. The
     * guide appears only when status is true and the unlock entry is not visible.
     */
    fun setWelfareGuideView(welfareGuideEntity: WelfareGuideEntity?) {
        welfareGuide = welfareGuideEntity
        if (welfareGuideEntity != null && welfareGuideEntity.status && adUnlockViewGroup.visibility != VISIBLE) {
            welfareGuideView.makeVisible()
            welfareGuideTitleView.text = welfareGuideEntity.bonusNumStr
            welfareGuideSubTitleView.text = welfareGuideEntity.dailyBonusButtonStr
        } else {
            welfareGuideView.setGone()
        }
    }

    /**
     * Cancels any running countdown first, so at most one timer updates the text. The button is
     * hidden whenever the unlock or welfare entry is visible.
     */
    private fun setupPlayAheadCountDownBtn(episDetailEntity: EpisDetailEntity) {
        playAheadCountDownTimer?.cancel()
        playAheadCountDownTimer = null
        if (adUnlockViewGroup.visibility == VISIBLE || welfareGuideView.visibility == VISIBLE) {
            playAheadCountDownView.setGone()
            return
        }
        // Needs a play-ahead unlock and a positive server countdown. The remaining time then comes
        // from getLocalVipFreeCountDown, and the button stays hidden if that value is no longer
        // positive.
        episDetailEntity.unlock?.takeIf {
            it.isPlayAhead && episDetailEntity.vipFreeCountDown > 0
        }?.let {
            val localVipFreeCountDown = episDetailEntity.getLocalVipFreeCountDown()
            if (localVipFreeCountDown > 0) {
                playAheadCountDownView.makeVisible()
                // Ticks every 1000 ms on playAheadCountDownTextView, starting from the local
                // remaining milliseconds.
                playAheadCountDownTimer = object :
                    CountDownTimerGTX<TextView>(
                        playAheadCountDownTextView, localVipFreeCountDown, 1000
                    ) {
                    override fun onTargetTick(view: TextView, millisUntilFinished: Long) {
                        val day = 86400L
                        // Formatting errors are swallowed, so a bad tick leaves the previous text
                        // instead of throwing out of the timer.
                        try {
                            // Whole days left are the milliseconds divided by 86,400 and then by
                            // 1,000. For example, 216,000,000 ms gives 2 and shows the day string,
                            // while 129,600,000 ms gives 1 and falls back to formatMillisHms with
                            // ':' separators.
                            val dealValue = (millisUntilFinished / day) / 1000
                            if (dealValue >= 2) {
                                view.text = AppBizUtil.getFormattedString(
                                    context, R.string.vip_free_time_day, dealValue
                                )
                            } else {
                                view.text = AppBizUtil.getFormattedString(
                                    context, R.string.vip_free_time, DateTimeUtil.formatMillisHms(
                                        millisUntilFinished, ":"
                                    )
                                )
                            }
                        } catch (ignore: Exception) {
                        }
                    }

                    // Nothing happens at zero; the last text shown stays until the next refresh
                    // rebuilds the button.
                    override fun onTargetFinish(view: TextView) {

                    }
                }.also {
                    it.start()
                }
            } else {
                playAheadCountDownView.setGone()
            }
        } ?: run {
            playAheadCountDownView.setGone()
        }
    }
}
