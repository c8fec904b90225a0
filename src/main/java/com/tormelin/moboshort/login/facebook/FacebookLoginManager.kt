/*
 * Runs the Facebook SDK login flow and reports the user id and access token, or a single failure
 * signal, to a listener supplied by the caller. Both authorize overloads share one lazily created
 * CallbackManager. Each creates it if absent, registers a callback on the global LoginManager,
 * then starts a read-permission login for email and public_profile. Every outcome (success, error
 * or cancel) clears the shared manager, so the next attempt builds a fresh one. The activity
 * overload logs out first and the fragment overload does not.
 */
package com.tormelin.moboshort.login.facebook

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object FacebookLoginManager {

    /**
     * Error and cancel both end in onFailure, so a listener cannot tell them apart.
     */
    interface OnFacebookLoginListener {
        fun onSuccess(fbUserId: String, fbToken: String)

        fun onFailure()
    }

    /**
     * Shared by both overloads and by the registered callbacks, and null between finished
     * attempts.
     */
    private var callbackManager: CallbackManager? = null

    fun authorize(activity: FragmentActivity, listener: FacebookLoginManager.OnFacebookLoginListener) {
        // Created only when null, so a call made while an earlier attempt is still pending reuses
        // that attempt's manager.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create()
        }

        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // The id and the token both come from the same AccessToken and are passed on
                    // as they are.
                    listener.onSuccess(result.accessToken.userId, result.accessToken.token)
                    callbackManager = null
                }

                override fun onError(error: FacebookException) {
                    listener.onFailure()
                    callbackManager = null
                }

                override fun onCancel() {
                    listener.onFailure()
                    callbackManager = null
                }
            })

        // Clears any current Facebook session before the new login starts.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
            .logInWithReadPermissions(
                activity, callbackManager!!, arrayListOf(
                    "email",
                    "public_profile"
                )
            )
    }

    /**
     * Same flow as the activity overload but without the preceding logOut, so an existing session
     * is left in place.
     */
    fun authorize(fragment: Fragment, listener: FacebookLoginManager.OnFacebookLoginListener) {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create()
        }

        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    listener.onSuccess(result.accessToken.userId, result.accessToken.token)
                    callbackManager = null
                }

                override fun onError(error: FacebookException) {
                    listener.onFailure()
                    callbackManager = null
                }

                override fun onCancel() {
                    listener.onFailure()
                    callbackManager = null
                }
            })

        LoginManager.getInstance()
            .logInWithReadPermissions(
                fragment, callbackManager!!, arrayListOf(
                    "email",
                    "public_profile"
                )
            )
    }
}
