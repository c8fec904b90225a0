/*
 * Lets the signed-in user set a password and then, on the same screen, enter an email to bind. The
 * passwordCreated flag splits the activity into two phases. Before it is set, the confirm button
 * depends on the two password fields and submit sends the password to the view model. After a
 * successful password result, showPasswordCreated swaps the visible views, and confirm sends a
 * verification email instead. Two LiveData observers receive the results; they dismiss the shared
 * progress dialog, show any message, and either advance the phase or open the email verification
 * screen.
 */
package com.tormelin.moboshort.ui.login.createpassword

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updatePadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.login.verificationemail.VerificationEmailActivity
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.widget.RoundTextView
import com.tormelin.moboshort.util.AppBizUtil

class CreatePasswordActivity : BaseBizActivity(), View.OnClickListener {

    // 状态标记：是否已经创建好密码（是否切换到了绑定邮箱阶段）
    private var passwordCreated = false

    private lateinit var emailInputClearBtn: ImageView
    private lateinit var emailInputView: AutoCompleteTextView
    private lateinit var passwordAgainInputClearBtn: ImageView
    private lateinit var passwordAgainInputView: EditText
    private lateinit var passwordInputClearBtn: ImageView
    private lateinit var passwordInputView: EditText
    private lateinit var backBtn: ImageView
    private lateinit var confirmBtn: RoundTextView
    private lateinit var emailGroupView: LinearLayout
    private lateinit var bindEmailHintView: TextView
    private lateinit var createPasswordSuccessView: TextView
    private lateinit var passwordAgainGroupView: LinearLayout
    private lateinit var passwordRuleView: TextView
    private lateinit var passwordGroupView: LinearLayout
    private lateinit var userIdView: TextView

    // 页面根布局
    private lateinit var rootView: View

    /**
     * Created lazily on first access, which happens in onCreate through observeViewModel, after
     * the layout and views are ready.
     */
    val viewModel: CreatePasswordViewModel by lazy { getViewModel(CreatePasswordViewModel::class.java) }

    /**
     * One dialog is shared by both submit paths and dismissed by both observers. Because it is
     * lazy, the call in onDestroy creates it if it was never shown.
     */
    private val progressDialog by lazy { SimpleProgressDialog(this) }

    companion object {
        /**
         * A null context is ignored. No extras are passed, because the screen reads the account
         * from CDAccountManager itself.
         */
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, CreatePasswordActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * setContentView must run before initViews, which looks up every view by id. initViews runs
     * before observeViewModel because the observer callbacks use fields that initViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_password)
        systemBar.setLightSystemBar()
        initViews()
        observeViewModel()
    }

    /**
     * Dismissing the dialog here keeps it from outliving the window. The listener removed here is
     * the insets listener registered in initViews.
     */
    override fun onDestroy() {
        progressDialog.dismiss()
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    /**
     * Returns true so the base class treats back as handled. This mirrors the backBtn branch in
     * onClick: before a password exists the screen just closes, and afterwards the user is sent to
     * the main screen instead of returning to the previous one.
     */
    override fun onHandleBackPressed(): Boolean {
        if (passwordCreated) {
            MainActivity.launchFromActivity(this)
        } else {
            finish()
        }
        return true
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        // Only top and bottom padding follow the safe insets, so content clears the status and
        // navigation bars while the left and right padding stay unchanged.
        rootView.doOnApplyWindowInsets { windowInsets, _, _ ->
            rootView.updatePadding(
                top = windowInsets.getTopSafeInsets().top,
                bottom = windowInsets.getBottomSafeInsets().bottom
            )
        }

        userIdView = findViewById(R.id.userIdView)
        // Shows the current account id inside the user_id format string. It is read once at
        // creation and hidden in the email phase.
        userIdView.text = AppBizUtil.getFormattedString(
            this,
            R.string.user_id,
            CDAccountManager.userInfo.account
        )

        passwordGroupView = findViewById(R.id.passwordGroupView)
        passwordRuleView = findViewById(R.id.passwordRuleView)
        passwordAgainGroupView = findViewById(R.id.passwordAgainGroupView)
        createPasswordSuccessView = findViewById(R.id.createPasswordSuccessView)
        bindEmailHintView = findViewById(R.id.bindEmailHintView)
        emailGroupView = findViewById(R.id.emailGroupView)

        confirmBtn = findViewById(R.id.confirmBtn)
        confirmBtn.setOnClickListener(this)
        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(this)

        // 密码输入
        passwordInputView = findViewById(R.id.passwordInputView)
        // This watcher and the two below all call updateConfirmButton after every edit, so the
        // button state always matches the current phase's rule.
        passwordInputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }
        })
        // 延迟聚焦密码输入框并弹出键盘
        passwordInputView.postDelayed({
            // The 500 ms delay gives the layout time to attach before the keyboard is forced open.
            // Any Throwable from this step is ignored, so a focus failure cannot crash the screen.
            try {
                passwordInputView.apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    CommonUtil.showKeyboardForced(this)
                }
            } catch (ignored: Throwable) {

            }
        }, 500)
        passwordInputClearBtn = findViewById(R.id.passwordInputClearBtn)
        passwordInputClearBtn.setOnClickListener(this)

        // 再次输入密码
        passwordAgainInputView = findViewById(R.id.passwordAgainInputView)
        passwordAgainInputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }
        })
        passwordAgainInputClearBtn = findViewById(R.id.passwordAgainInputClearBtn)
        passwordAgainInputClearBtn.setOnClickListener(this)

        // 邮箱输入
        emailInputView = findViewById(R.id.emailInputView)
        emailInputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }
        })
        emailInputClearBtn = findViewById(R.id.emailInputClearBtn)
        emailInputClearBtn.setOnClickListener(this)

        // Runs once with empty fields so the button starts disabled.
        updateConfirmButton()
    }

    /**
     * In the email phase one character is enough. In the password phase both fields need at least
     * 6 characters, so "abc123" with "abc12" gives 6 and 5 and leaves the button disabled. Whether
     * the two passwords match is checked only in submit. The disabled state also gets a dimmed
     * text colour.
     */
    private fun updateConfirmButton() {
        val canSubmitPassword = if (passwordCreated) {
            emailInputView.text.length > 0
        } else {
            val isPasswordCountValid = passwordInputView.text.length >= 6 &&
                    passwordAgainInputView.text.length >= 6
            isPasswordCountValid
        }
        confirmBtn.isEnabled = canSubmitPassword
        if (confirmBtn.isEnabled) {
            confirmBtn.setTextColor(Color.WHITE)
        } else {
            confirmBtn.setTextColor(Color.parseColor("#80ffffff"))
        }
    }

    /**
     * Any non-blank password message is toasted, whatever the result type. Only a Success carrying
     * true advances to the email phase; any other result keeps the password phase so the user can
     * retry. For the email result, the message is toasted only on failure.
     */
    private fun observeViewModel() {
        viewModel.passwordResult.observe(this) { result ->
            progressDialog.dismiss()

            if (result.message.isNullOrBlank().not()) {
                ToastUtil.showToast(result.message)
            }
            if (result is ViewResult.Success && result.data == true) {
                showPasswordCreated()
            }
        }
        viewModel.verificationEmailResult.observe(this) { result ->
            progressDialog.dismiss()

            if (result is ViewResult.Success && result.data == true) {
                // The email is read from the field when the result arrives, not when submit was
                // called.
                VerificationEmailActivity.start2(this, emailInputView.text.toString())
            } else {
                if (result.message.isNullOrBlank().not()) {
                    ToastUtil.showToast(result.message)
                }
            }
        }
    }

    /**
     * In the email phase the text is sent without a local format check. In the password phase the
     * two fields must be exactly equal. On a mismatch the method returns before the dialog is
     * shown, so no dialog is left open.
     */
    private fun submit() {
        if (passwordCreated) {
            progressDialog.show()
            viewModel.sendVerificationEmail(emailInputView.text.toString())
        } else {
            val password = passwordInputView.text.toString()
            val passwordAgain = passwordAgainInputView.text.toString()
            if (password != passwordAgain) {
                ToastUtil.showToast(getString(R.string.password_change_error))
                return
            }
            progressDialog.show()
            viewModel.submitPassword(passwordInputView.text.toString())
        }
    }

    /**
     * Hides the keyboard for all three fields, because the forced keyboard may be attached to
     * whichever one has focus.
     */
    override fun finish() {
        CommonUtil.hideKeyboard(passwordAgainInputView)
        CommonUtil.hideKeyboard(passwordInputView)
        CommonUtil.hideKeyboard(emailInputView)
        super.finish()
    }

    /**
     * The flag is set first so that the final updateConfirmButton applies the email rule; with an
     * empty email field the button becomes disabled. The password views are hidden and the email
     * views shown, so only one phase is visible at a time.
     */
    fun showPasswordCreated() {
        passwordCreated = true
        userIdView.visibility = View.GONE
        passwordGroupView.visibility = View.GONE
        passwordAgainGroupView.visibility = View.GONE
        passwordRuleView.visibility = View.GONE
        emailGroupView.visibility = View.VISIBLE
        createPasswordSuccessView.visibility = View.VISIBLE
        bindEmailHintView.visibility = View.VISIBLE
        updateConfirmButton()
    }

    /**
     * A null view matches no branch and does nothing. Clearing a field fires its afterTextChanged
     * watcher, which updates the confirm button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> {
                if (passwordCreated) {
                    MainActivity.launchFromActivity(this)
                } else {
                    finish()
                }
            }

            R.id.passwordInputClearBtn -> {
                passwordInputView.text.clear()
            }

            R.id.passwordAgainInputClearBtn -> {
                passwordAgainInputView.text.clear()
            }

            R.id.emailInputClearBtn -> {
                emailInputView.text.clear()
            }

            R.id.confirmBtn -> {
                submit()
            }
        }
    }
}
