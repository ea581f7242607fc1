/* Stand-in for Firebase Authentication's signed-in user (the Google service can't be had here). */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;

    /**
     * Public here; Firebase's FirebaseUser is abstract.
     */
    public FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }
}
