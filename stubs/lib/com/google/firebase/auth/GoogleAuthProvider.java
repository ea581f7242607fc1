/* Stand-in for Firebase Authentication's Google provider (the Google service can't be had here). */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is dropped here.
        return new AuthCredential(idToken);
    }
}
