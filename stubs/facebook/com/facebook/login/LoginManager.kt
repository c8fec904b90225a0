/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login 17). Facebook
 * Login is a sign-in service that cannot be had here, so this is a plain stand-in that lets the
 * project's code run, with only the members the project calls. The logged-in account is the one
 * the setting names, the system property "facebook.standin.account" (a Facebook user id): a login
 * ends in onSuccess with an access token "standin-facebook:" + that id, which the backend
 * stand-in (stubs/server, api/Login.kt) accepts. With no such setting every login ends cancelled
 * (onCancel). The callback registered for the login's CallbackManager is called on the main
 * thread. AccessToken, CallbackManager and FacebookException are facebook-core's.
 */
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    private val callbacks = HashMap<CallbackManager, FacebookCallback<LoginResult>>()

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        if (callbackManager == null || callback == null) return
        callbacks[callbackManager] = callback
    }

    fun logOut() {}

    fun logInWithReadPermissions(activity: Activity, callbackManager: CallbackManager, permissions: Collection<String>) {
        logIn(callbackManager, permissions)
    }

    fun logInWithReadPermissions(fragment: Fragment, callbackManager: CallbackManager, permissions: Collection<String>) {
        logIn(callbackManager, permissions)
    }

    private fun logIn(callbackManager: CallbackManager, permissions: Collection<String>) {
        val callback = callbacks.remove(callbackManager) ?: return
        val userId = System.getProperty(ACCOUNT_PROPERTY, "")
        Handler(Looper.getMainLooper()).post {
            if (userId.isEmpty()) {
                callback.onCancel()
            } else {
                val token = AccessToken(
                    "standin-facebook:$userId", "standin", userId,
                    permissions, null, null, null, null, null, null,
                )
                callback.onSuccess(LoginResult(token))
            }
        }
    }

    companion object {
        /** The setting that names the stand-in account. */
        const val ACCOUNT_PROPERTY = "facebook.standin.account"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
