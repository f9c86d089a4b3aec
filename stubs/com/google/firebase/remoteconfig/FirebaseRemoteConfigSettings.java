/*
 * Stand-in for the analytics and remote-config services (servers that cannot be had here): events
 * are dropped, user properties kept in memory, and a remote-config fetch completes, unsuccessfully.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
