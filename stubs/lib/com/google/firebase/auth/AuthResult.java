/* Stand-in for Firebase Authentication's sign-in result (the Google service can't be had here). */
package com.google.firebase.auth;

public class AuthResult {
    final FirebaseUser user;

    AuthResult(FirebaseUser user) { this.user = user; }
}
