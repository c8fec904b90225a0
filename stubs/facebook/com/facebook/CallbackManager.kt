/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-login). Facebook
 * Login is a sign-in service that cannot be had here; see login/LoginManager.kt.
 */
package com.facebook

/** The holder that LoginManager keeps a login's callback under. */
interface CallbackManager {
    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {}
    }
}
