/*
 * Stand-in for the mobile ads SDK (an ad service that cannot be had here): no ad ever loads, so
 * every load reports a failure and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
