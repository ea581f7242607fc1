/*
 * Stand-in for a signed-in Google account (Google Play services, not served here). Its id token is an
 * unsigned JWT-style token ({sub, name, email, aud}) that the FirebaseAuth stand-in reads back.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    final String id;
    final String displayName;
    final String email;
    String idToken;

    /** An account on the device, handed to GoogleSignIn.setDeviceAccount by a test or the start. */
    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    /** The account as the sign-in returns it for the given options. */
    GoogleSignInAccount grantedFor(GoogleSignInOptions options) {
        GoogleSignInAccount granted = new GoogleSignInAccount(id, displayName, options.email ? email : null);
        if (options.serverClientId != null) {
            try {
                JSONObject claims = new JSONObject().put("sub", id).put("name", displayName).put("aud", options.serverClientId);
                if (options.email) claims.put("email", email);
                int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
                // The header says alg none and the signature part stays empty, whereas Google
                // issues signed id tokens.
                granted.idToken = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                        + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return granted;
    }

    public String getIdToken() { return idToken; }
}
