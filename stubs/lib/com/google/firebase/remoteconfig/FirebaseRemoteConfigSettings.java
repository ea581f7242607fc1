/* Stand-in for Firebase Remote Config settings (not served here). */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    /**
     * Unlike the library, no isDeveloperModeEnabled() getter exposes this.
     */
    final boolean developerMode;

    private FirebaseRemoteConfigSettings(boolean developerMode) { this.developerMode = developerMode; }

    public static class Builder {
        private boolean developerMode;

        public Builder setDeveloperModeEnabled(boolean enabled) { developerMode = enabled; return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(developerMode); }
    }
}
