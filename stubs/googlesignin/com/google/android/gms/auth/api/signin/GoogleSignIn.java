/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), a sign-in service that
 * can't be had here: a plain stand-in with only the members the app calls. There is no account
 * picker: the sign-in intent is answered by whoever gets it (a test hands back RESULT_OK), and the
 * signed-in account is the one the setting names, the system property
 * "googlesignin.standin.account" (a Google user id); its id token is "standin-google:" + that id,
 * which the backend stand-in (stubs/server, api/Login.kt) accepts. With no such setting every
 * sign-in fails (CANCELED), as when the user closes the picker. Tasks and ApiException are the
 * real play-services-tasks/-basement classes.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The setting that names the stand-in account. */
    public static final String ACCOUNT_PROPERTY = "googlesignin.standin.account";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = System.getProperty(ACCOUNT_PROPERTY, "");
        if (data == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, "standin-google:" + id));
    }
}
