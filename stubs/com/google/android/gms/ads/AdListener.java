/*
 * Stand-in for the mobile ads SDK (an ad service that cannot be had here): no ad ever loads, so
 * every load reports a failure and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
