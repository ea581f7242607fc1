/* Stand-in for the Google sign-in client (Google Play services, not served here). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    /**
     * The intent of the account picker. The device account (if any) rides along as extras; the picker
     * hands this same intent back as its result when the user picks it.
     */
    public Intent getSignInIntent() {
        // Google's intent only opens its picker; here the chosen account rides inside the intent
        // itself.
        Intent intent = new Intent(ACTION);
        GoogleSignInAccount account = GoogleSignIn.deviceAccount;
        if (account != null) {
            GoogleSignInAccount granted = account.grantedFor(options);
            intent.putExtra("id", granted.id).putExtra("displayName", granted.displayName)
                    .putExtra("email", granted.email).putExtra("idToken", granted.getIdToken());
        }
        return intent;
    }
}
