/*
 * Shows a login screen whose buttons start Google or Facebook sign-in, open account login or
 * password creation, or close the screen. Each provider hands back a user id and token, which go
 * to the matching LoginViewModel bind method. Google answers through onActivityResult, while
 * Facebook answers through a listener passed to authorize. The activity observes both view model
 * results, toasts any message and opens MainActivity on success. A window-insets listener set up
 * in initViews is removed again in onDestroy.
 */
package com.tormelin.moboshort.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.UserInfoEntity
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.login.facebook.FacebookLoginManager
import com.tormelin.moboshort.login.google.GoogleLoginManager
import com.tormelin.moboshort.ui.login.account.AccountLoginActivity
import com.tormelin.moboshort.ui.login.createpassword.CreatePasswordActivity
import com.tormelin.moboshort.ui.main.MainActivity

class LoginActivity : BaseBizActivity(), View.OnClickListener {
    lateinit var rootView: ViewGroup
    lateinit var closeButton: View
    lateinit var facebookLoginButton: View
    lateinit var googleLoginButton: View
    lateinit var accountLoginButton: View
    lateinit var createAccountButton: View
    /**
     * Lazy, so the view model is first fetched in observeViewModel, after super.onCreate has run.
     */
    private val loginViewModel: LoginViewModel by lazy { getViewModel(LoginViewModel::class.java) }

    companion object {
        fun start(context: Context?) {
            // A null context makes the call do nothing.
            context ?: return
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because all of its findViewById lookups read
        // from this content view.
        setContentView(R.layout.activity_login)
        systemBar.startImmersiveMode()
        systemBar.setStatusBarTextColorDark(true)
        initViews()
        observeViewModel()
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        closeButton = findViewById(R.id.closeBtn)
        closeButton.setOnClickListener(this)
        facebookLoginButton = findViewById(R.id.facebookLoginBtn)
        facebookLoginButton.setOnClickListener(this)
        googleLoginButton = findViewById(R.id.googleLoginBtn)
        googleLoginButton.setOnClickListener(this)
        accountLoginButton = findViewById(R.id.accountLoginBtn)
        accountLoginButton.setOnClickListener(this)
        createAccountButton = findViewById(R.id.createAccountBtn)
        createAccountButton.setOnClickListener(this)
        // Users whose stored info already reports a password get no create-account entry.
        if (CDAccountManager.userInfo.hasPwd) {
            createAccountButton.setGone()
        }
        // Both the root and the close button are padded by the same top safe inset, so the content
        // and the button sit below the status bar while immersive mode is on.
        rootView.doOnApplyWindowInsets { WINDOW_INSETS, PADDING, MARGIN ->
            rootView.updatePadding(top = WINDOW_INSETS.getTopSafeInsets().top)
            closeButton.updatePadding(top = WINDOW_INSETS.getTopSafeInsets().top)
        }
    }

    private fun observeViewModel() {
        loginViewModel.googleResult.observe(this, ::onGoogleLoginResult)
        loginViewModel.facebookResult.observe(this, ::onFacebookLoginResult)
    }

    /**
     * A non-blank message is toasted for any result type, but only Success opens MainActivity. For
     * example, an Error with a blank message changes nothing visible.
     */
    private fun onGoogleLoginResult(result: ViewResult<UserInfoEntity>) {
        if (!result.message.isNullOrBlank()) {
            ToastUtil.showToast(result.message)
        }
        if (result is ViewResult.Success) {
            MainActivity.launch(this)
        }
    }

    /**
     * Handled the same way as the Google result, but fed by the Facebook live data.
     */
    private fun onFacebookLoginResult(result: ViewResult<UserInfoEntity>) {
        if (!result.message.isNullOrBlank()) {
            ToastUtil.showToast(result.message)
        }
        if (result is ViewResult.Success) {
            MainActivity.launch(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes that GoogleLoginManager claims are handled here; any other result
        // goes only to super.
        if (GoogleLoginManager.isGoogleLoginActivityResult(requestCode)) {
            GoogleLoginManager.handleOnActivityResult(requestCode, resultCode, data, object : GoogleLoginManager.OnGoogleLoginListener {
                override fun onFailure() {
                }

                override fun onSuccess(googleUserId: String, googleIdToken: String) {
                    // A blank token returns before bindGoogle, so no result is posted and the
                    // screen stays as it is.
                    if (googleIdToken.isBlank())return
                    loginViewModel.bindGoogle(googleIdToken, googleUserId)
                }
            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.googleLoginBtn -> GoogleLoginManager.authorize(this)
            // Facebook delivers its outcome through this listener, not through onActivityResult.
            R.id.facebookLoginBtn -> FacebookLoginManager.authorize(this, object : FacebookLoginManager.OnFacebookLoginListener {
                override fun onFailure() {
                }

                override fun onSuccess(fbUserId: String, fbToken: String) {
                    // As with Google, a blank token stops the flow before the view model is
                    // called.
                    if (fbToken.isBlank())return
                    loginViewModel.bindFacebook(fbToken, fbUserId)
                }
            })
            R.id.accountLoginBtn -> AccountLoginActivity.start(this)
            R.id.createAccountBtn -> CreatePasswordActivity.start(this)
            R.id.closeBtn -> finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the insets listener added in initViews; rootView is always set by then, because
        // initViews runs in onCreate.
        rootView.removeOnApplyWindowInsetsListener()
    }
}
