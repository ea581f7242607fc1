/* Stand-in for Firebase Authentication (the Google service can't be had here): one app-wide auth
 * state, signed out until a sign-in hands it a user. A Google credential signs in the user its id
 * token names (the token the Google sign-in stand-in issues: base64url header.claims., claims
 * sub and name). */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            String[] parts = credential.idToken.split("\\.");
            // Only the claims part is read, with the signature and aud unchecked, while Firebase
            // verifies the token on its servers.
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("name", null));
            source.setResult(new AuthResult(currentUser));
        } catch (Exception e) {
            source.setException(new IllegalArgumentException("invalid Google id token", e));
        }
        return source.getTask();
    }
}
