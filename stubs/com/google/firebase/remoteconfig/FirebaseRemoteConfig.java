/*
 * Stand-in for the analytics and remote-config services (servers that cannot be had here): events
 * are dropped, user properties kept in memory, and a remote-config fetch completes, unsuccessfully.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Sets the config settings. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Sets the defaults from an XML resource. */
    public void setDefaults(int resId) {
    }

    /** No config server can be reached: the fetch ends unsuccessfully. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(false);
    }

    /** Activates the last fetched values; with nothing fetched, nothing changes. */
    public boolean activateFetched() {
        return false;
    }
}
