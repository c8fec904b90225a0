/*
 * A ConstraintLayout panel for unlocking an episode that inflates its own layout, routes every
 * button's clicks to itself, and redraws its tip, unlock button, balance line, free-unlock button
 * and play-ahead countdown from the EpisDetailEntity handed to setData. Clicks become calls on one
 * Listener, and the stored episode detail decides which call is made. setWelfareGuide reads that
 * stored detail, so the welfare button can only appear after setData has stored an entity whose
 * unlock has showFreeUnlock false. A countdown started by setData keeps ticking until the next
 * setData or release, which also drops the listener and the insets callback.
 */
package com.tormelin.moboshort.ui.play.pay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.toColorInt
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.core.util.RoundedBackgroundSpan
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.spToPx
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.ADScene
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.UnlockEntity
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.ui.widget.RoundFrameLayout
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.CountDownTimerGTX
import com.tormelin.moboshort.util.DateTimeUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class PlayUnlockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Only outward channel of the panel; while null, every click and the countdown's end are
     * dropped silently because each call goes through listener?.
     */
    private var listener: Listener? = null


    //标题（上一排）
    private val unlockTipView: TextView
    // 解锁按钮 （开通按钮）
    private val unlockBtn: ViewGroup
    //解锁按钮上的内容
    private val unlockContent: TextView


    /**
     * Free-unlock button, its label and its tip; shown only when showFreeUnlock is true, and then
     * the welfare button is hidden.
     */
    private val adUnlockBtn: RoundFrameLayout
    private val adUnlockText: TextView
    private val adUnlockTipView: TextView

    private val balanceView: TextView
    private val autoUnlockView: TextView
    //福利引导按钮
    private val welfareGuideBtn: ViewGroup
    private val welfareGuideBtnTextView: TextView
    //抢先试播倒计时View  免费看剩余时间
    private val playAheadCountDownView: ViewGroup
    private val playAheadCountDownTextView: TextView
    //倒计时
    private var countDownTimer: CountDownTimerGTX<TextView>? = null


    /**
     * Last entity given to setData; onClick and setWelfareGuide read it, so before the first
     * setData the unlock and free-unlock buttons do nothing.
     */
    private var episDetail: EpisDetailEntity? = null

    //是否自动解锁
    var autoUnlockNextEpis: Boolean = true
        set(value) {
            // The checkbox icon is repainted only on a real change; the value reaches AppPrefs
            // only when a confirmed unlock is clicked.
            if (field != value) {
                field = value
                // Reads the property after the field is assigned, so the icon reflects the new
                // value.
                autoUnlockView.setCompoundDrawablesWithIntrinsicBounds(
                    if (autoUnlockNextEpis) R.drawable.ic_auto_buy_checkbox_select else R.drawable.ic_auto_buy_checkbox_unselect,
                    0,
                    0,
                    0
                )
            }
        }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // Nothing happens while the detail or its unlock is null.
            R.id.unlockBtn -> episDetail?.unlock?.let {
                // With a sufficient balance the auto-unlock choice is saved before
                // onUnlockConfirmed; otherwise onUnlockClick is sent and the choice is not saved.
                if (episDetail!!.unlock!!.isEnough) {
                    AppPrefs.autoUnlockNextEpis = autoUnlockNextEpis
                    listener?.onUnlockConfirmed()
                } else
                    listener?.onUnlockClick()
            }

            R.id.adUnlockBtn -> episDetail?.let { epis ->
                epis.unlock?.let {
                    // resourceType 3 sends the link and task seconds; any other type sends the ad
                    // config. The same value 3 selects the link icons in setupADUnlockBtn.
                    if (it.resourceType == 3) {
                        listener?.onAdUnlockClick(it.href, it.taskSecond)
                    } else {
                        listener?.onAdConfigRequested(it.platformAdConfig)
                    }
                }
            }

            R.id.autoUnlockView -> {
                // Goes through the setter, so the checkbox icon updates too.
                autoUnlockNextEpis = !autoUnlockNextEpis
            }

            R.id.welfareGuideBtn -> {
                listener?.onWelfareGuideClick()
            }

            // A null vipFreeRule becomes a blank rule, which makes the popup return without
            // showing.
            R.id.playAheadCountDownView -> {
                showReleaseRulePopup(
                    playAheadCountDownTextView,
                    episDetail?.vipFreeRule ?: ""
                )
            }
        }
        // Runs for every click, including ids that matched no branch.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The layout must be inflated before any findViewById below, or the lookups would find
     * nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.play_unlock_view, this)
        unlockTipView = findViewById(R.id.unlockTipView)
        unlockBtn = findViewById(R.id.unlockBtn)
        unlockBtn.setOnClickListener(this@PlayUnlockView)
        unlockContent = findViewById(R.id.unlockContent)

        adUnlockBtn = findViewById(R.id.adUnlockBtn)
        adUnlockBtn.setOnClickListener(this)
        adUnlockText = findViewById(R.id.adUnlockText)
        adUnlockTipView = findViewById(R.id.adUnlockTipView)

        balanceView = findViewById(R.id.balanceView)

        autoUnlockView = findViewById(R.id.autoUnlockView)
        autoUnlockView.setOnClickListener(this)
        // On each insets pass the padding is 10dp on every side plus the bottom safe inset at the
        // bottom, e.g. 30px (10dp at 3x density) + 48px inset = 78px; the padding and margin
        // arguments are unused. release removes this callback.
        autoUnlockView.doOnApplyWindowInsets { insets, padding, margin ->
            insets.getBottomSafeInsets().run {
                autoUnlockView.setPadding(
                    10.dpToPxInt(),
                    10.dpToPxInt(),
                    10.dpToPxInt(),
                    10.dpToPxInt() + this.bottom
                )
            }

        }
        //福利引导按钮
        welfareGuideBtn = findViewById(R.id.welfareGuideBtn)
        welfareGuideBtnTextView = findViewById(R.id.welfareGuideBtnTextView)
        welfareGuideBtn.setOnClickListener(this)
        //抢先试播倒计时按钮
        playAheadCountDownView = findViewById(R.id.playAheadCountDownView)
        playAheadCountDownTextView = findViewById(R.id.playAheadCountDownTextView)
        playAheadCountDownView.setOnClickListener(this)

        //预加载半屏页广告
        ADManager.loadAd(ADScene.PLAY_HALF_PAGE)
    }


    /**
     * Shows either the styled free-unlock button or nothing; when it is hidden, the welfare
     * button's visibility is left to setWelfareGuide.
     */
    private fun setupADUnlockBtn(episDetailEntity: EpisDetailEntity) {
        val unlockEntity = episDetailEntity.unlock

        if (unlockEntity?.showFreeUnlock == true) {
            adUnlockBtn.makeVisible()
            welfareGuideBtn.setGone()//免费解锁和福利引导二选一

            val icon: Drawable?
            if (unlockEntity.canFreeUnlock) {
                adUnlockBtn.background =
                    ImageUtil.roundedGradient(
                        7.dpToPx(),
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        "#FFF1E9".toColorInt(),
                        "#FDE6E8".toColorInt()
                    )
                adUnlockText.setTextColor("#6E2935".toColorInt())
                if (unlockEntity.resourceType == 3) {
                    icon = CDApplication.baseContext.getDrawable(
                        R.drawable.ic_watch_link_unlock_active
                    )
                } else {
                    icon = CDApplication.baseContext.getDrawable(
                        R.drawable.ic_watch_ad_unlock_active
                    )
                }
            } else {
                adUnlockBtn.background =
                    ImageUtil.roundedShape("#333333".toColorInt(), 7.dpToPx())
                adUnlockText.setTextColor("#777777".toColorInt())
                if (unlockEntity.resourceType == 3) {
                    icon = CDApplication.baseContext.getDrawable(R.drawable.ic_watch_link_unlock_active)
                } else {
                    icon = CDApplication.baseContext.getDrawable(R.drawable.ic_watch_ad_unlock_inactive)
                }
            }

            // The first of the two leading spaces is covered by the icon span (range 0 to 1); the
            // second separates the icon from the text.
            val sb = SpannableString("  " + unlockEntity.watchCountDesc)
            // ImageSpan sizes itself from the drawable's bounds, so they are fixed at 15dp square
            // before the span is made.
            icon?.setBounds(0, 0, 15.dpToPxInt(), 15.dpToPxInt())
            sb.setSpan(
                icon?.let { ImageSpan(it, ImageSpan.ALIGN_CENTER) },
                0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            adUnlockText.text = sb


            adUnlockTipView.visibility =
                if (unlockEntity.unlockCountDesc.isNullOrBlank().not()) VISIBLE else GONE
            // A trailing space is appended; when the description is null or blank the view is
            // already GONE, so that text is never seen.
            adUnlockTipView.text = unlockEntity.unlockCountDesc + ' '
            // In the grey state the button is made non-clickable, so taps on it do not reach
            // onClick.
            adUnlockBtn.isClickable = unlockEntity.canFreeUnlock
        } else {
            adUnlockBtn.setGone()
        }
    }

    //抢先试播倒计时按钮
    private fun setupPlayAheadCountDownBtn(episDetailEntity: EpisDetailEntity) {
        // Cancels the previous timer first so that repeated setData calls never leave two timers
        // writing the same TextView.
        countDownTimer?.cancel()
        countDownTimer = null
        val unlockEntity = episDetailEntity.unlock
        // Needs both the play-ahead flag and a positive countdown from the entity; the remaining
        // time actually used comes from getLocalVipFreeCountDown.
        if (unlockEntity?.isPlayAhead == true && episDetailEntity.vipFreeCountDown > 0) {
            val playAheadTimeLast = episDetailEntity.getLocalVipFreeCountDown()
            // If the local time has already run out, the listener is told at once and no timer is
            // created.
            if (playAheadTimeLast > 0) {
                playAheadCountDownView.makeVisible()
                // Ticks every 1000 ms on the countdown text view, starting from the locally
                // computed remaining time.
                countDownTimer = object :
                    CountDownTimerGTX<TextView>(
                        playAheadCountDownTextView,
                        playAheadTimeLast, 1000
                    ) {
                    @SuppressLint("SetTextI18n")
                    override fun onTargetTick(view: TextView, millisUntilFinished: Long) {
                        try {
                            // Integer division floors to whole days: 200,000,000 ms gives 2 and
                            // shows the day string, while 100,000,000 ms gives 1 and shows an
                            // H:M:S clock joined with ":". Any formatting exception leaves the
                            // previous text.
                            val day = millisUntilFinished / (24 * 60 * 60) / 1000
                            if (day >= 2) {
                                view.text =
                                    AppBizUtil.getFormattedString(context, R.string.vip_free_time_day, day)
                            } else {
                                view.text = AppBizUtil.getFormattedString(
                                    context, R.string.vip_free_time,
                                    DateTimeUtil.formatMillisHms(
                                        millisUntilFinished, ":"
                                    )
                                )
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // Only notifies the listener; the countdown view stays visible until the next
                    // setData.
                    override fun onTargetFinish(view: TextView) {
                        listener?.onPlayAheadEnded()
                    }
                }.also { it.start() }
            } else //本地倒计时已结束，直接回调外部
            {
                listener?.onPlayAheadEnded()
                playAheadCountDownView.setGone()
            }
        } else {
            playAheadCountDownView.setGone()
        }
    }

    /**
     * Relative compound drawables put the icon on the start side, so it moves to the right in RTL
     * layouts.
     */
    private fun setupUnlockBtn(unlockEntity: UnlockEntity) {
        if (unlockEntity.isPlayAhead) {
            unlockContent.text = context.getString(R.string.play_ahead_unlock)
            unlockContent.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_play_ahead_unlock,
                0,
                0,
                0
            )
        } else {
            unlockContent.text = context.getString(R.string.unlock)
            unlockContent.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_play_unlock,
                0,
                0,
                0
            )
        }
    }


    /**
     * In play-ahead mode the tip is prefixed with the play_ahead_icon string, and that prefix gets
     * both a rounded gradient badge with a question icon and a click span that opens the rule
     * popup.
     */
    private fun setupUnlockTip(unlockEntity: UnlockEntity) {
        val unlockTips = if (unlockEntity.isPlayAhead) {
            val streamPlayStr = context.getString(R.string.play_ahead_icon)
            SpannableStrUtil.buildSpannable(
                streamPlayStr + " " + unlockEntity.unlockTip,
                "#fff121".toColorInt(),
                true, true, 19
            ).also {
                val startColor = "#F83B5B".toColorInt()
                val endColor = "#FF9544".toColorInt()
                it.setSpan(
                    RoundedBackgroundSpan(
                        textColor = Color.WHITE,
                        cornerRadius = 2.dpToPx(),
                        gradientColors = intArrayOf(startColor, endColor),
                        paddingHorizontal = 10.spToPx(),
                        paddingVertical = 4.dpToPx(),
                        trailingDrawable = context.getDrawable(R.drawable.ic_play_ahead_question),
                        drawablePadding = 3.dpToPx()
                    ), 0, streamPlayStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val clickableSpan = object : ClickableSpan() {

                    @SensorsDataInstrumented
                    override fun onClick(widget: View) {
                        showPlayAheadRulePopup(widget, streamPlayStr, context.getString(R.string.play_ahead_tip))
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }
                }
                it.setSpan(
                    clickableSpan, 0, streamPlayStr.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Without LinkMovementMethod the TextView would never pass taps to the
                // ClickableSpan.
                unlockTipView.movementMethod = LinkMovementMethod.getInstance()
            }
        } else {
            // Cleared for plain tips so the text view stops handling link taps left from a
            // previous play-ahead tip.
            unlockTipView.movementMethod = null
            SpannableStrUtil.buildSpannable(
                unlockEntity.unlockTip,
                "#fff121".toColorInt(),
                true, true, 19
            )
        }
        unlockTipView.text = unlockTips
    }

    /**
     * Shows the play-ahead rule above the tapped tip; a blank rule shows nothing, and any failure
     * is swallowed so that no popup appears.
     */
    fun showPlayAheadRulePopup(targetView: View, streamPlayStr: String, rule: String?) {
        if (rule.isNullOrBlank()) {
            return
        }
        try {
            // 存储 anchor 的坐标
            val location = IntArray(2)
            targetView.getLocationInWindow(location)
            val contentView = LayoutInflater.from(targetView.context).inflate(R.layout.pop_window_play_ahead_rule, null, false)
            val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            val ruleView = contentView.findViewById<TextView>(R.id.ruleView)
            ruleView.text = rule
            val paint = Paint().also { it.textSize = 10.spToPx() }
            // The width of the prefix text measured at 10sp is used as the horizontal offset from
            // the anchor's left edge.
            val halfWidth = paint.measureText(streamPlayStr)
            // With BOTTOM gravity the y value is measured up from the bottom: this panel's height
            // minus the anchor's top in window coordinates, e.g. 800 − 620 = 180. This puts the
            // popup's bottom at the anchor's top when the panel's bottom lines up with the
            // window's bottom.
            popupWindow.showAtLocation(targetView, Gravity.BOTTOM or Gravity.START, location[0] + halfWidth.toInt(), height - location[1])
        } catch (_: Throwable) {
        }
    }

    /**
     * Uses the same popup layout as the play-ahead rule but with its own background, anchored to
     * the countdown text.
     */
    fun showReleaseRulePopup(targetView: View, rule: String?) {
        if (rule.isNullOrBlank()) {
            return
        }
        try {
            // 存储 anchor 的坐标
            val location = IntArray(2)
            targetView.getLocationInWindow(location)
            val contentView = LayoutInflater.from(targetView.context).inflate(R.layout.pop_window_play_ahead_rule, null, false)
            val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            contentView.findViewById<TextView>(R.id.ruleView).apply {
                background = context.getDrawable(R.drawable.bg_play_ahead_vip_release_rule)
            }.text = rule
            Paint().textSize = 10.spToPx()
            // The popup is anchored to the END side in LTR and to START in RTL, with x set to the
            // anchor's left minus 14dp.
            popupWindow.showAtLocation(targetView, Gravity.BOTTOM or if (targetView.layoutDirection == View.LAYOUT_DIRECTION_RTL) Gravity.START else Gravity.END, location[0] - 14.dpToPxInt(), height - location[1])
        } catch (_: Throwable) {
        }
    }

    /**
     * The welfare button is shown only if the stored detail has showFreeUnlock exactly false and
     * the guide's status is on; a missing detail or unlock hides it. A later setData that shows
     * free unlock hides it again.
     */
    fun setWelfareGuide(welfareGuideEntity: WelfareGuideEntity) {
        //福利引导开启+免费解锁没开启 才显示福利引导按钮
        if (episDetail?.unlock?.showFreeUnlock == false && welfareGuideEntity.status) {
            welfareGuideBtn.makeVisible()
            //加入金币+金币数显示按钮
            welfareGuideBtnTextView.text = SpannableStrUtil.buildSpannable(
                welfareGuideEntity.dailyBonusNumButtonStr
            )


        } else {
            welfareGuideBtn.setGone()
        }
    }


    @SuppressLint("SetTextI18n")
    fun setData(episDetailEntity: EpisDetailEntity) {
        // Stored before the early return, so with a null unlock the clicks see the new entity
        // while all the views keep their previous content.
        this.episDetail = episDetailEntity
        val unlockEntity = episDetailEntity.unlock ?: return
        // Builds a line like "<balance> <coins> |  <bonus>" from the three string resources.
        balanceView.text = context.getString(R.string.balance) + " " +
                AppBizUtil.getFormattedString(context, R.string.coins_suffix, unlockEntity.coinStr) + " |  " +
                AppBizUtil.getFormattedString(context, R.string.bonus_suffix, unlockEntity.bonusStr)

        //标题
        setupUnlockTip(unlockEntity)

        //解锁按钮
        setupUnlockBtn(unlockEntity)

        //免费解锁按钮
        setupADUnlockBtn(episDetailEntity)

        //抢先试播倒计时按钮
        setupPlayAheadCountDownBtn(episDetailEntity)
    }


    /**
     * Callbacks through which the panel hands every user action and the end of the countdown to
     * its host.
     */
    interface Listener {
        fun onAdUnlockClick(href: String, taskSeconds: Int)
        fun onAdConfigRequested(adConfig: ArrayList<ADItemEntity>?)
        fun onUnlockConfirmed()
        fun onUnlockClick()
        fun onWelfareGuideClick()
        fun onPlayAheadEnded()
    }

    /**
     * Stops the countdown and disconnects the panel from its host and from insets; a later setData
     * can still start a new timer, but its events reach no listener.
     */
    fun release() {
        countDownTimer?.cancel()
        countDownTimer = null
        listener = null
        autoUnlockView.removeOnApplyWindowInsetsListener()
    }
}
