/*
 * Calls the login view-models directly, with the same class-rule server and the same
 * property-driven sign-in accounts as the screen tests. Each test starts an action and polls the
 * view-model's LiveData until a ViewResult arrives. It then compares CDAccountManager's user with
 * the account objects the server holds. The Google test builds a bare FragmentActivity and routes
 * the sign-in result through GoogleLoginManager by hand, as LoginActivity would. The last test
 * chains three view-models: setting a password, checking and binding an email with the issued
 * code, and then logging in with both.
 */
package com.tormelin.moboshort.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.login.facebook.FacebookLoginManager
import com.tormelin.moboshort.login.google.GoogleLoginManager
import com.tormelin.moboshort.ui.login.account.AccountLoginViewModel
import com.tormelin.moboshort.ui.login.createpassword.CreatePasswordViewModel
import com.tormelin.moboshort.ui.login.verificationemail.VerificationEmailViewModel
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The login view-models against the server stand-in, with the sign-in stand-ins' accounts:
 * Google and Facebook bindings, login with email and password, creating a password and binding
 * an email with the code the server issued.
 */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelsTest {

    companion object {
        /**
         * JUnit applies the class rule once for every test here, so accounts created in one test
         * stay on the server.
         */
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Before
    fun logInTheDevice() {
        // A fresh device login before each test makes the current user the device account, even
        // after a previous test switched to a bound one.
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun clearSettings() {
        // Clears the sign-in accounts so a test that sets neither property does not inherit one.
        System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY)
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY)
    }

    @Test
    fun googleSignInMakesTheServersBoundAccountTheAppsUser() {
        // g-1001 belongs to a second account, so a passing test shows the app moved to that
        // account.
        val bound = server.state.deviceAccount("google-phone").apply { googleId = "g-1001" }
        System.setProperty(GoogleSignIn.ACCOUNT_PROPERTY, "g-1001")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = LoginViewModel()

        // As LoginActivity's button and onActivityResult join them
        GoogleLoginManager.authorize(activity)
        // Lets authorize's posted work start the sign-in activity, whose request code is needed
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // The listener hands the token and id to bindGoogle in the same order LoginActivity's
        // handler would; a failure ends the test at once.
        GoogleLoginManager.handleOnActivityResult(signIn.requestCode, Activity.RESULT_OK, Intent(), object : GoogleLoginManager.OnGoogleLoginListener {
            override fun onSuccess(googleUserId: String, googleIdToken: String) = viewModel.bindGoogle(googleIdToken, googleUserId)
            override fun onFailure() = fail("the sign-in failed")
        })
        // googleResult stays null until the server has answered, so a non-null value marks the end
        // of the binding.
        waitUntil("the binding") { viewModel.googleResult.value != null }

        assertTrue(viewModel.googleResult.value is ViewResult.Success)
        assertEquals(bound.id, CDAccountManager.userInfo.id)
        // The new session works: an authorized call answers for the bound account
        runBlocking { CDAccountManager.refreshUserInfo() }
        assertEquals(bound.id, CDAccountManager.userInfo.id)
    }

    @Test
    fun facebookLoginBindsTheIdToTheDevicesAccount() {
        // Taken before the binding so the test can show that Facebook keeps the same user, unlike
        // Google, which switched accounts.
        val deviceUser = CDAccountManager.userInfo.id
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "fb-77")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = LoginViewModel()

        FacebookLoginManager.authorize(activity, object : FacebookLoginManager.OnFacebookLoginListener {
            override fun onSuccess(fbUserId: String, fbToken: String) = viewModel.bindFacebook(fbToken, fbUserId)
            override fun onFailure() = fail("the login failed")
        })
        waitUntil("the binding") { viewModel.facebookResult.value != null }

        assertTrue(viewModel.facebookResult.value is ViewResult.Success)
        assertEquals(deviceUser, CDAccountManager.userInfo.id)
        assertEquals("fb-77", server.state.account(deviceUser)!!.facebookId)
    }

    @Test
    fun emailLoginTakesTheRightPasswordAndAnswersAWrongOneWithTheServersError() {
        val before = CDAccountManager.userInfo.id
        val account = server.state.deviceAccount("email-phone").apply {
            email = "reader@example.com"
            password = "secret-1"
            hasPwd = true
        }
        val viewModel = AccountLoginViewModel()

        // The wrong password is tried first, so loginResult already holds an Error when the right
        // one is tried.
        viewModel.login("reader@example.com", "secret-2")
        waitUntil("the refusal") { viewModel.loginResult.value != null }
        val refused = viewModel.loginResult.value!!
        assertTrue(refused is ViewResult.Error)
        assertEquals("Incorrect account or password", refused.message)
        // A refused login must leave the device session in place.
        assertEquals(before, CDAccountManager.userInfo.id)

        viewModel.login("reader@example.com", "secret-1")
        // Waits for Success, not non-null, because loginResult still holds the earlier Error and a
        // non-null wait would return at once.
        waitUntil("the login") { viewModel.loginResult.value is ViewResult.Success }
        assertEquals(account.id, CDAccountManager.userInfo.id)
    }

    @Test
    fun aCreatedPasswordAndAnEmailBoundWithTheIssuedCodeLogIn() {
        val user = server.state.account(CDAccountManager.userInfo.id)!!
        val passwords = CreatePasswordViewModel()
        passwords.submitPassword("abc123")
        waitUntil("the password") { passwords.passwordResult.value != null }
        // data is true once the server has accepted the password, and the server's account and the
        // local hasPwd flag both change.
        assertEquals(true, passwords.passwordResult.value!!.data)
        assertEquals("abc123", user.password)
        assertTrue(CDAccountManager.userInfo.hasPwd)

        passwords.sendVerificationEmail("new@example.com")
        waitUntil("the email check") { passwords.verificationEmailResult.value != null }
        // This step checks the email before a code is sent; binding only happens in
        // VerificationEmailViewModel.
        assertEquals(true, passwords.verificationEmailResult.value!!.data)

        val email = VerificationEmailViewModel()
        email.sendCode("new@example.com")
        waitUntil("the code") { email.sendCodeResult.value != null }
        assertTrue(email.sendCodeResult.value is ViewResult.Success)
        // The code is read from the server's state, which sendCode filled for this email.
        val code = server.state.authCodes.getValue("new@example.com")

        // Picks a code certain to differ from the issued one, so the first verification is always
        // refused.
        email.verifyCode("new@example.com", if (code == "000000") "111111" else "000000")
        waitUntil("the refusal") { email.verifyResult.value != null }
        assertEquals("Incorrect verification code", email.verifyResult.value!!.message)
        assertNotEquals("new@example.com", user.email)

        email.verifyCode("new@example.com", code)
        // Like the login above, the wait needs Success because verifyResult already holds the
        // refusal.
        waitUntil("the binding") { email.verifyResult.value is ViewResult.Success }
        assertEquals("new@example.com", user.email)

        val login = AccountLoginViewModel()
        // Logging in with the new email and password, through a fresh view-model, proves both were
        // stored for the same account.
        login.login("new@example.com", "abc123")
        waitUntil("the login") { login.loginResult.value != null }
        assertTrue(login.loginResult.value is ViewResult.Success)
        assertEquals(user.id, CDAccountManager.userInfo.id)
    }
}
