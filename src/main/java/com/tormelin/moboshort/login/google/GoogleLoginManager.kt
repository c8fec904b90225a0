/*
 * Drives Google Sign-In and reports the Google account id and ID token, or a failure, to a
 * listener. authorize builds the sign-in client once, signs out, and then launches the sign-in
 * intent from the given activity with a fixed request code. The activity's result must then be
 * passed to handleOnActivityResult, which checks the codes, reads the account from the intent and
 * calls the listener. isGoogleLoginActivityResult lets the host recognise that request code.
 */
package com.tormelin.moboshort.login.google

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleLoginManager {

    /**
     * Matched by both handleOnActivityResult and isGoogleLoginActivityResult.
     */
    private const val RC_SIGN_IN = 7584

    interface OnGoogleLoginListener {
        fun onSuccess(googleUserId: String, googleIdToken: String)

        fun onFailure()
    }

    /**
     * Built once by initSignInClient and kept afterwards, and handleOnActivityResult treats null
     * as a failure.
     */
    private var signInClient: GoogleSignInClient? = null

    /**
     * Called from the signOut completion listener, so the sign-in intent is launched whether or
     * not signOut succeeded.
     */
    private fun startSignInIntent(activity: FragmentActivity, task: Task<Void>) {
        val signInIntent = signInClient!!.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Synchronized so that two concurrent first calls cannot both build a client.
     */
    @Synchronized
    private fun initSignInClient() {
        if (signInClient == null) {
            val clientId = CDApplication.appContext.resources.getString(R.string.google_server_client_id)
            // requestIdToken with the server client id makes the returned account carry an ID
            // token.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .requestIdToken(clientId)
                .build()

            signInClient = GoogleSignIn.getClient(CDApplication.appContext, gso)
        }
    }

    fun authorize(activity: FragmentActivity) {
        initSignInClient()

        // Signing out first makes the account picker appear instead of silently reusing the last
        // account.
        signInClient!!.signOut()
            .addOnCompleteListener { task -> startSignInIntent(activity, task) }
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?, listener: OnGoogleLoginListener) {
        // Any other request code or result code ends in onFailure; for example, request code 7584
        // with RESULT_CANCELED fails.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_SIGN_IN) {
            if (signInClient == null) {
                listener.onFailure()
                return
            }

            val googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed, and the catch below turns
                // that into onFailure.
                val result = googleSignInAccountTask.getResult(ApiException::class.java)
                // A missing id or ID token becomes an empty string rather than a failure.
                listener.onSuccess(result.id?:"", result.idToken?:"")
            } catch (e: Exception) {
                listener.onFailure()
            }
        } else {
            listener.onFailure()
        }
    }

    fun isGoogleLoginActivityResult(requestCode: Int): Boolean {
        return requestCode == RC_SIGN_IN
    }
}
