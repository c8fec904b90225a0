/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login 17). Facebook
 * Login is a sign-in service that cannot be had here, so this is a plain stand-in that lets the
 * project's code run, with only the members the project calls: every login ends cancelled (the
 * callback registered for the login's CallbackManager gets onCancel on the main thread), and
 * nobody is ever logged in.
 */
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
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
        cancel(callbackManager)
    }

    fun logInWithReadPermissions(fragment: Fragment, callbackManager: CallbackManager, permissions: Collection<String>) {
        cancel(callbackManager)
    }

    private fun cancel(callbackManager: CallbackManager) {
        val callback = callbacks.remove(callbackManager) ?: return
        Handler(Looper.getMainLooper()).post { callback.onCancel() }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
