/*
 * A full-screen dialog shown after a sign-in, with the bonus text and a button for an extra watch
 * task. onCreate inflates the layout, looks up the views and registers this class as click handler
 * for the close and watch buttons. bindSignInResult then fills the texts and stores the result. A
 * tap on the watch button passes the stored task, together with an ad event model, to the
 * listener's link or video callback. The views are lateinit, so setTitle and bindSignInResult must
 * run after onCreate, which Dialog runs during show() or create().
 */
package com.tormelin.moboshort.ui.bonuscenter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.SAEvent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.util.SpannableStrUtil
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.ExtraTaskEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.SignInResultApiEntity

class SignInSuccessDialog(context: Context) : Dialog(context, R.style.FullScreenDialog), View.OnClickListener {

    interface Listener {
        fun onVideoWatchClick(
            extraTaskData: ExtraTaskEntity, localADEventModel: LocalADEventModel
        )

        fun onLinkWatchClick(
            extraTaskData: ExtraTaskEntity, localADEventModel: LocalADEventModel
        )
    }

    /**
     * While this is null, taps on the watch button do nothing.
     */
    var listener: Listener? = null

    /**
     * Only bindSignInResult sets this, and only when the result carries an extra task. onClick
     * reads it to pick the callback.
     */
    var signInResult: SignInResultApiEntity? = null
    lateinit var titleView: TextView
    lateinit var closeBtn: View
    lateinit var bonusView: TextView
    lateinit var watchBtnView: ViewGroup
    lateinit var watchBtnTextView: TextView
    lateinit var watchBtnHintTextView: TextView


    fun getLayoutId(): Int {
        return R.layout.fragment_dialog_sign_in_success
    }

    /**
     * This overload takes a String, so it wins over Dialog.setTitle(CharSequence) for String
     * arguments. It writes the layout's own title view, not the window title.
     */
    fun setTitle(title: String) {
        this.titleView.text = title
    }

    fun bindSignInResult(result: SignInResultApiEntity) {
        // With no extra task, nothing is bound and signInResult keeps its previous value. On a
        // first bind, the watch button then stays inert.
        val extraTaskEntity = result.bonusCenterExtraTaskEntity ?: return
        titleView.text = CDApplication.baseContext.getString(R.string.sign_in_success)
        this.signInResult = result
        // A null or blank bonusStr leaves bonusView with whatever text it already had.
        if (!result.bonusStr.isNullOrBlank()) {
            bonusView.text = SpannableStrUtil.buildSpannable(
                result.bonusStr, sizeDp = 32
            )
        }
        val subDescription = extraTaskEntity.subDescription
        // Watch task type 19 is the link task, others are video tasks
        if (result.watchTaskType == 19 && !subDescription.isNullOrBlank()) {
            watchBtnHintTextView.text = extraTaskEntity.subDescription
            watchBtnHintTextView.makeVisible()
        } else {
            watchBtnHintTextView.setGone()
        }
        val iconId =
            if (result.watchTaskType == 19) R.drawable.ic_extra_dialog_link_unlock else R.drawable.ic_extra_dialog_video_unlock
        // The first space is replaced by the icon's ImageSpan (range 0 to 1), and the second space
        // keeps the icon apart from the text. For example, "Watch" becomes "  Watch" with the icon
        // at index 0.
        val extraText = "  ${extraTaskEntity.description}"
        val span = SpannableString(extraText)
        val drawable = CDApplication.baseContext.getDrawable(iconId)
        // ImageSpan draws a drawable within its bounds, so these give the icon a 14dp square.
        drawable?.setBounds(
            0, 0, 14.dpToPxInt(), 14.dpToPxInt()
        )
        span.setSpan(drawable?.run {
            ImageSpan(
                this, ImageSpan.ALIGN_CENTER
            )
        }, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        watchBtnTextView.text = span

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeBtn -> {
                dismiss()
            }

            R.id.watchBtnView -> {
                this.signInResult?.let {
                    val extraTaskData = it.bonusCenterExtraTaskEntity ?: return@let
                    // This branch tests the task entity's own watchTaskType, whereas the icon and
                    // hint above test result.watchTaskType.
                    if (extraTaskData.watchTaskType == 19) {
                        this.listener?.onLinkWatchClick(
                            extraTaskData, LocalADEventModel(
                                SAEvent.pageInfo.id,
                                SAEvent.pageInfo.name,
                                SAEvent.sourceInfo.name,
                                SAEvent.sourceInfo.id,
                                1,
                                extraTaskData.adsStrategyId,
                                positionId = extraTaskData.positionId
                            )
                        )
                    } else {
                        this.listener?.onVideoWatchClick(
                            extraTaskData, LocalADEventModel(
                                SAEvent.pageInfo.id,
                                SAEvent.pageInfo.name,
                                SAEvent.sourceInfo.name,
                                SAEvent.sourceInfo.id,
                                1,
                                extraTaskData.adsStrategyId,
                                positionId = extraTaskData.positionId
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a null root, the layout root's own layout params are dropped, and setContentView
        // gives the view the window's default params.
        val contentView = LayoutInflater.from(context).inflate(getLayoutId(), null)
        setContentView(contentView)
        titleView = contentView.findViewById(R.id.titleView)
        closeBtn = contentView.findViewById(R.id.closeBtn)
        // Both buttons share this dialog as listener, and onClick tells them apart by view id.
        closeBtn.setOnClickListener(this)
        bonusView = contentView.findViewById(R.id.bonusView)
        watchBtnView = contentView.findViewById(R.id.watchBtnView)
        watchBtnView.setOnClickListener(this)
        watchBtnTextView = contentView.findViewById(R.id.watchBtnTextView)
        watchBtnHintTextView = contentView.findViewById(R.id.watchBtnHintTextView)
    }

}
