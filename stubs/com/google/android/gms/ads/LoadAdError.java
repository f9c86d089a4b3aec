/*
 * Stand-in for the mobile ads SDK (an ad service that cannot be had here): no ad ever loads, so
 * every load reports a failure and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public LoadAdError(int code, String message) {
    }
}
