/* Stand-in for a Firebase Authentication credential (the Google service can't be had here): a Google id token. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) { this.idToken = idToken; }
}
