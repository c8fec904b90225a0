/*
 * Drives the login screens the way a user would, against the class rule's server. Before each test
 * the device account is logged in, and system properties tell the Google and Facebook sign-in
 * classes which account id to report. Each login test clicks through the screens, answers any
 * activity result by hand, and waits until MainActivity is the next started activity. It then
 * compares CDAccountManager's user with the server's account. The password tests check that the
 * create-password rules stop a request before it is sent, and that a wrong password or code shows
 * the server's message and never reaches the main screen.
 */
package com.tormelin.moboshort.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.ui.login.account.AccountLoginActivity
import com.tormelin.moboshort.ui.login.createpassword.CreatePasswordActivity
import com.tormelin.moboshort.ui.login.verificationemail.VerificationEmailActivity
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The login screens as the user centre opens them, against the server stand-in: each login path
 * ends in the main screen with the server's account, a wrong password or code shows the error,
 * and the password rules hold before any call.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivitiesTest {

    companion object {
        /**
         * One server for the whole class; accounts added with deviceAccount in one test remain for
         * the later ones.
         */
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Before
    fun logInTheDevice() {
        // Every test starts with userInfo holding an id the server knows, which the tests that
        // bind to the current user depend on.
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun clearSettings() {
        // The sign-in classes take the account to report from these properties, so leaving one set
        // would let a later test sign in without setting it.
        System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY)
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY)
    }

    /**
     * Uses peek, not next, so polling this inside waitUntil leaves the started intent in place;
     * the result is false while nothing has been started.
     */
    private fun startedMain(activity: Activity): Boolean =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    @Test
    fun googleLoginEndsInTheMainScreenWithTheServersAccount() {
        // Binds g-2002 to a second device account, so the final check passes only if the app
        // switched to that account rather than keeping the device's own.
        val bound = server.state.deviceAccount("google-phone").apply { googleId = "g-2002" }
        System.setProperty(GoogleSignIn.ACCOUNT_PROPERTY, "g-2002")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login.findViewById<TextView>(R.id.googleLoginBtn).performClick()
        // Runs the click's posted work so the sign-in intent has been started before the next line
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val signIn = shadowOf(login).nextStartedActivityForResult
        // Sends RESULT_OK back for the same intent, which lets the activity's result handling
        // carry the login on to the server.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        waitUntil("the main screen") { startedMain(login) }

        assertEquals(bound.id, CDAccountManager.userInfo.id)
    }

    @Test
    fun facebookLoginEndsInTheMainScreen() {
        // No server account has fb-88 beforehand; afterwards the current user's server account
        // must carry it.
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "fb-88")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login.findViewById<TextView>(R.id.facebookLoginBtn).performClick()
        waitUntil("the main screen") { startedMain(login) }

        assertEquals("fb-88", server.state.account(CDAccountManager.userInfo.id)!!.facebookId)
    }

    @Test
    fun emailLoginShowsAWrongPasswordsErrorAndLogsInWithTheRightOne() {
        // A second account with an email and password, separate from the device account that is
        // logged in.
        val account = server.state.deviceAccount("email-phone").apply {
            email = "reader@example.com"
            password = "secret-1"
            hasPwd = true
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.accountLoginBtn).performClick()
        // Pops the started intent and builds AccountLoginActivity from it, so any extras the login
        // screen added are delivered as in the app.
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.accountInputView).setText("reader@example.com")
        val password = screen.findViewById<EditText>(R.id.passwordInputView)

        password.setText("secret-2")
        screen.findViewById<TextView>(R.id.loginBtn).performClick()
        // The toast carries the server's error text; the waits below also rely on ShadowToast
        // keeping only the latest text.
        waitUntil("the error") { ShadowToast.getTextOfLatestToast() == "Incorrect account or password" }
        assertFalse(startedMain(screen))

        // The same screen is used again, so the second click proves that a failed attempt leaves
        // the form usable.
        password.setText("secret-1")
        screen.findViewById<TextView>(R.id.loginBtn).performClick()
        waitUntil("the main screen") { startedMain(screen) }
        assertEquals(account.id, CDAccountManager.userInfo.id)
    }

    @Test
    fun aPasswordUnderSixCharactersOrNotMatchingIsRefusedBeforeAnyCall() {
        val screen = Robolectric.buildActivity(CreatePasswordActivity::class.java).setup().get()
        val password = screen.findViewById<EditText>(R.id.passwordInputView)
        val again = screen.findViewById<EditText>(R.id.passwordAgainInputView)
        val confirm = screen.findViewById<TextView>(R.id.confirmBtn)
        // Counts the requests made before typing, so only calls made by this test are checked at
        // the end.
        val before = server.requests.size

        password.setText("abc12")
        again.setText("abc12")
        // Five characters in each field: the button stays disabled even though both fields match,
        // so the length rule blocks the call.
        assertFalse(confirm.isEnabled)

        password.setText("abc123")
        again.setText("abc124")
        // Six characters each enable the button although the two differ; the mismatch is only
        // caught on click, with a toast.
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(screen.getString(R.string.password_change_error), ShadowToast.getTextOfLatestToast())
        // Gives any background call the click may have started time to reach the server before the
        // log is checked for paths containing password.
        Thread.sleep(200)
        assertEquals(emptyList<String>(), server.requests.drop(before).filter { "password" in it })
    }

    @Test
    fun createAPasswordThenBindTheEmailWithTheIssuedCodeEndsInTheMainScreen() {
        // The server's account object itself, so later reads show what the server stored.
        val user = server.state.account(CDAccountManager.userInfo.id)!!
        val screen = Robolectric.buildActivity(CreatePasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.passwordInputView).setText("abc123")
        screen.findViewById<EditText>(R.id.passwordAgainInputView).setText("abc123")
        screen.findViewById<TextView>(R.id.confirmBtn).performClick()
        val emailGroup = screen.findViewById<android.view.View>(R.id.emailGroupView)
        // The email group appears once the password stage has finished, and the password is
        // asserted only after that.
        waitUntil("the email stage") { emailGroup.isShown }
        assertEquals("abc123", user.password)

        screen.findViewById<EditText>(R.id.emailInputView).setText("new@example.com")
        screen.findViewById<TextView>(R.id.confirmBtn).performClick()
        // Peeks until a screen has been started, then pops its intent so the verification screen
        // can be built from it.
        waitUntil("the code screen") { shadowOf(screen).peekNextStartedActivity() != null }
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(VerificationEmailActivity::class.java.name, intent.component!!.className)

        val verify = Robolectric.buildActivity(VerificationEmailActivity::class.java, intent).setup().get()
        // The verification screen sends the code when it opens; the test reads the issued code
        // from the server's state rather than guessing it.
        waitUntil("the code") { server.state.authCodes["new@example.com"] != null }
        val code = server.state.authCodes.getValue("new@example.com")
        val sendBtn = verify.findViewById<TextView>(R.id.sendBtn)
        // A disabled send button marks that the countdown has started, so the screen has handled
        // the send before a code is typed.
        waitUntil("the resend countdown") { !sendBtn.isEnabled }
        val input = verify.findViewById<EditText>(R.id.verificationCodeInputView)

        // Picks whichever of two six-digit strings differs from the issued code, so this first
        // attempt is always wrong.
        input.setText(if (code == "000000") "111111" else "000000")
        verify.findViewById<TextView>(R.id.confirmBtn).performClick()
        waitUntil("the error") { ShadowToast.getTextOfLatestToast() == "Incorrect verification code" }
        // A wrong code must not start any screen; peek leaves the queue as it is for the later
        // startedMain check.
        assertNull(shadowOf(verify).peekNextStartedActivity())

        input.setText(code)
        verify.findViewById<TextView>(R.id.confirmBtn).performClick()
        waitUntil("the main screen") { startedMain(verify) }
        assertEquals("new@example.com", user.email)
    }
}
