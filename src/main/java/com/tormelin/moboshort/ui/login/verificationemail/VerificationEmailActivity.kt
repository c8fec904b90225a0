/*
 * Runs the email verification screen: it shows the address a code was sent to, asks
 * VerificationEmailViewModel for a code as soon as it is created, and lets the user submit the
 * typed code. Send, confirm and back clicks all go through onClick, and each request shows the
 * progress dialog until the matching observer dismisses it and toasts any non-blank message. A
 * successful send starts a 60-second countdown that disables the send button, and a successful
 * verification opens MainActivity. onDestroy dismisses the dialog, cancels the timer and removes
 * the insets listener.
 */
package com.tormelin.moboshort.ui.login.verificationemail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.updatePadding

import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.widget.RoundTextView
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.CountDownTimerGTX

class VerificationEmailActivity : BaseBizActivity(), View.OnClickListener {
    /**
     * Null until the first successful send; each new countdown replaces it, and onDestroy cancels
     * it.
     */
    private var countDownTimer: CountDownTimerGTX<TextView>? = null
    private lateinit var emailHint: TextView
    private lateinit var codeInput: EditText
    private lateinit var confirmButton: RoundTextView
    private lateinit var backButton: ImageView
    private lateinit var sendButton: TextView
    private lateinit var rootView: View
    private val progressDialog: SimpleProgressDialog by lazy {
        SimpleProgressDialog(this)
    }
    private val emailViewModel: VerificationEmailViewModel by lazy {
        getViewModel<VerificationEmailViewModel>(VerificationEmailViewModel::class.java)
    }
    /**
     * Set from the "email" extra in onCreate; every sendCode and verifyCode call uses this value.
     */
    private var email: String = ""

    companion object {
        /**
         * Returns without starting anything for a blank address, and passes the address under the
         * "email" key that onCreate reads.
         */
        fun start2(activity: Activity, email: String) {
            if (email.isBlank()) {
                return
            }
            val intent = Intent(activity, VerificationEmailActivity::class.java).apply {
                putExtra("email", email)
            }
            activity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which the blank check below handles the same
        // way as a blank address.
        email = intent.extras?.getString("email") ?: ""
        if (email.isBlank()) {
            finish()
        }
        setContentView(R.layout.activity_verification_email)
        systemBar.setLightSystemBar()
        initViews()
        observeViewModel()
    }

    private fun initViews() {
        rootView = findViewById<View>(R.id.rootView)
        emailHint = findViewById<TextView>(R.id.verificationEmailHint).apply {
            text = AppBizUtil.getFormattedString(this@VerificationEmailActivity, R.string.code_sent, email)
        }
        confirmButton = findViewById<RoundTextView>(R.id.confirmBtn)


        confirmButton.setOnClickListener(this)
        backButton = findViewById(R.id.backBtn)
        backButton.setOnClickListener(this)
        codeInput = findViewById<EditText>(R.id.verificationCodeInputView)
        // Only afterTextChanged does work: every edit re-checks whether confirm can be clicked.
        codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                refreshConfirmButton()
            }

        })
        sendButton = findViewById(R.id.sendBtn)
        sendButton.setOnClickListener(this)
        // Pads the root by the top and bottom safe insets so the content stays clear of the system
        // bars; the initial padding and margin are not used.
        rootView.doOnApplyWindowInsets { insets, initialPadding, initialMargin ->
            rootView.updatePadding(
                top = insets.getTopSafeInsets().top,
                bottom = insets.getBottomSafeInsets().bottom
            )
        }
    }

    /**
     * Registers both observers with this activity as lifecycle owner, then requests the first
     * code, so a code is sent each time the screen is created.
     */
    private fun observeViewModel() {
        emailViewModel.sendCodeResult.observe(this) {
            handleSendCodeResult(this, it)
        }
        emailViewModel.verifyResult.observe(this) {
            handleVerifyResult(this, it)
        }
        progressDialog.show()
        emailViewModel.sendCode(email)
    }

    /**
     * On ViewResult.Success it starts the 60-second countdown; any other result leaves the send
     * button enabled so the user can retry.
     */
    private fun handleSendCodeResult(
        activity: VerificationEmailActivity,
        result: ViewResult<Boolean>
    ) {
        activity.progressDialog.dismiss()
        result.message?.let {
            if (it.isNotBlank()) {
                ToastUtil.showToast(result.message)
            }
        }
        when (result) {
            is ViewResult.Success -> {
                activity.startCountDown(60)
            }
            else -> {

            }
        }
    }

    /**
     * Only ViewResult.Success opens MainActivity; on any other result the user stays here with the
     * input unchanged.
     */
    private fun handleVerifyResult(
        activity: VerificationEmailActivity,
        result: ViewResult<Boolean>
    ) {
        activity.progressDialog.dismiss()
        result.message?.let {
            if (it.isNotBlank()) {
                ToastUtil.showToast(result.message)
            }
        }
        when (result) {
            is ViewResult.Success -> {
                MainActivity.launchFromActivity(activity)
            }
            else -> {

            }
        }
    }

    private fun refreshConfirmButton() {
        confirmButton.let {
            // The button is enabled only when the input holds non-whitespace text; disabled text
            // uses alpha 0x80, about half opacity.
            it.isEnabled = !codeInput.text.isNullOrBlank()
            if (it.isEnabled) {
                it.setTextColor(Color.parseColor("#ffffff"))
            } else {
                it.setTextColor(Color.parseColor("#80ffffff"))
            }
        }
    }


    override fun finish() {
        // finish() may run from onCreate before the views are bound
        if (::codeInput.isInitialized) {
            CommonUtil.hideKeyboard(codeInput)
        }
        super.finish()
    }

    /**
     * Takes seconds, converts them to milliseconds and ticks once per second, so
     * startCountDown(60) runs for 60000 ms. Cancelling the previous timer first keeps two timers
     * from writing to the send button at once.
     */
    fun startCountDown(remainingTime: Long) {
        countDownTimer?.cancel()
        countDownTimer = object :
            CountDownTimerGTX<TextView>(
                sendButton,
                remainingTime * 1000L,
                1000
            ) {
            override fun onTargetTick(target: TextView, millisUntilFinished: Long) {
                try {
                    // Integer division truncates, so 59500 ms remaining shows "59S".
                    target.text = "${(millisUntilFinished / 1000).toInt()}S"
                    target.setTextColor(Color.parseColor("#555555"))
                    target.isEnabled = false
                } catch (e: Exception) {
                }
            }

            // Restores the send label and accent colour and re-enables the button so the user can
            // request another code.
            override fun onTargetFinish(target: TextView) {
                runCatching {
                    target.text = getString(R.string.send)
                    target.setTextColor(Color.parseColor("#ef3555"))
                    target.isEnabled = true
                }
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroy() {
        progressDialog.dismiss()
        // Cancelling here stops ticks from reaching the button after the activity is gone.
        countDownTimer?.cancel()
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // During a countdown the send button is disabled, so this branch only runs before the
            // first send or after the timer ends.
            R.id.sendBtn -> {
                progressDialog.show()
                emailViewModel.sendCode(email)
            }
            R.id.backBtn -> {
                finish()
            }
            R.id.confirmBtn -> {
                // Repeats the blank check so an empty code never reaches verifyCode, even if the
                // button state is out of date.
                if (codeInput.text.isNullOrBlank()) {
                    return
                }
                progressDialog.show()
                emailViewModel.verifyCode(email, codeInput.text.toString())
            }
        }
    }
}
