/*
 * Stand-in for Google sign-in (Google Play services, not served here). The device has no Google
 * account until a test or the start hands one in with setDeviceAccount.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    static GoogleSignInAccount deviceAccount;

    public static void setDeviceAccount(GoogleSignInAccount account) { deviceAccount = account; }

    /**
     * The activity goes unused here; Google's client is bound to it.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The account picked in the sign-in activity, read from its result; fails when none was picked. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null || !GoogleSignInClient.ACTION.equals(data.getAction()) || data.getStringExtra("id") == null) {
            source.setException(new ApiException(12501, "sign in cancelled"));
        } else {
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("displayName"), data.getStringExtra("email"));
            account.idToken = data.getStringExtra("idToken");
            source.setResult(account);
        }
        return source.getTask();
    }
}
