/*
 * Signs the user in with an account and password, or asks for a reset mail. onCreate binds the
 * views first and then observes the view model. A shared text watcher enables the login button
 * only when both fields hold input. Each click shows the progress dialog and calls the view model.
 * Both observers dismiss the dialog, then either open the main screen, confirm the mail, or show
 * the server's message.
 */
package com.tormelin.moboshort.ui.login.account

import android.content.Context
import android.content.Intent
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

/**
 * Login with the account (its ID or bound email) and the password that CreatePasswordActivity
 * set; a forgotten password sends a reset mail to the email entered as the account.
 */
class AccountLoginActivity : BaseBizActivity(), View.OnClickListener {
    private lateinit var rootView: View
    private lateinit var backBtn: ImageView
    private lateinit var accountInputView: EditText
    private lateinit var passwordInputView: EditText
    private lateinit var loginBtn: RoundTextView
    private lateinit var forgotPasswordBtn: TextView

    private val viewModel: AccountLoginViewModel by lazy { getViewModel(AccountLoginViewModel::class.java) }

    private val progressDialog by lazy { SimpleProgressDialog(this) }

    companion object {
        fun start(context: Context?) {
            context ?: return
            context.startActivity(Intent(context, AccountLoginActivity::class.java))
        }
    }

    /**
     * initViews runs before observeViewModel, so the views exist before any result can arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        systemBar.setLightSystemBar()
        initViews()
        observeViewModel()
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        rootView.doOnApplyWindowInsets { windowInsets, _, _ ->
            rootView.updatePadding(
                top = windowInsets.getTopSafeInsets().top,
                bottom = windowInsets.getBottomSafeInsets().bottom
            )
        }
        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(this)
        forgotPasswordBtn = findViewById(R.id.forgotPasswordBtn)
        forgotPasswordBtn.setOnClickListener(this)
        loginBtn = findViewById(R.id.loginBtn)
        loginBtn.setOnClickListener(this)
        // One watcher serves both fields. The account has to hold a non-space character, while any
        // password character counts, spaces included. For example, an account of "  " keeps the
        // button disabled, but a password of " " with a real account enables it.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                loginBtn.isEnabled = accountInputView.text.isNotBlank() && passwordInputView.text.isNotEmpty()
            }
        }
        // The fields are bound after loginBtn because the watcher reads loginBtn on the first
        // change.
        accountInputView = findViewById(R.id.accountInputView)
        accountInputView.addTextChangedListener(watcher)
        passwordInputView = findViewById(R.id.passwordInputView)
        passwordInputView.addTextChangedListener(watcher)
        // The watcher runs only when text changes, so the button starts disabled to match the
        // empty fields.
        loginBtn.isEnabled = false
    }

    private fun observeViewModel() {
        viewModel.loginResult.observe(this) { result ->
            progressDialog.dismiss()
            if (result is ViewResult.Success) {
                // The user changed, so the main screen is built anew for it.
                MainActivity.launchFromActivity(this)
            } else if (!result.message.isNullOrBlank()) {
                ToastUtil.showToast(result.message)
            }
        }
        viewModel.resetEmailResult.observe(this) { result ->
            progressDialog.dismiss()
            if (result is ViewResult.Success) {
                ToastUtil.showToast(getString(R.string.login_reset_email_sent))
            } else if (!result.message.isNullOrBlank()) {
                ToastUtil.showToast(result.message)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> finish()
            R.id.loginBtn -> {
                progressDialog.show()
                // The account is trimmed but the password is not, so leading or trailing spaces
                // stay part of the password.
                viewModel.login(accountInputView.text.toString().trim(), passwordInputView.text.toString())
            }
            R.id.forgotPasswordBtn -> {
                progressDialog.show()
                // The reset mail goes to the trimmed account field. Nothing here checks that it is
                // filled in or that it is an email.
                viewModel.sendResetEmail(accountInputView.text.toString().trim())
            }
        }
    }

    override fun finish() {
        // finish can run before initViews has bound the fields. passwordInputView is assigned
        // after accountInputView, so checking it covers both.
        if (::passwordInputView.isInitialized) {
            CommonUtil.hideKeyboard(accountInputView)
            CommonUtil.hideKeyboard(passwordInputView)
        }
        super.finish()
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving its window.
        progressDialog.dismiss()
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }
}
