/*
 * Sells the ad-free option in two steps that must come in order: setup keeps the activity and
 * makes a billing client, then purchaseRemoveAds launches the purchase of SKU_REMOVE_ADS. When the
 * listener reports a purchase, the flag that AdGate.isAdsRemoved reads is set in the same
 * preferences file, and then the caller hears the result.
 */
package com.app.studio.voicerecord.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.BillingClient;

/**
 * Buys the removal of ads through the billing client and records a successful purchase where
 * AdGate reads it.
 */
public class BillingHelper {
    public static final String SKU_REMOVE_ADS = "remove_ads";

    public interface PurchaseCallback {
        void onPurchaseResult(boolean success);
    }

    private Activity activity;
    private BillingClient billingClient;

    public void setup(Activity activity) {
        this.activity = activity;
        billingClient = new BillingClient(activity);
    }

    /**
     * setup must have run first, since the activity and the billing client it stores are used
     * here.
     */
    public void purchaseRemoveAds(final PurchaseCallback callback) {
        billingClient.launchPurchase(activity, SKU_REMOVE_ADS, new BillingClient.Listener() {
            @Override
            public void onPurchaseFinished(boolean purchased) {
                if (purchased) {
                    // The flag is written before the callback runs, so a caller that checks AdGate
                    // inside onPurchaseResult already sees it, because apply updates the in-memory
                    // preferences at once.
                    activity.getSharedPreferences(AdGate.PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putBoolean(AdGate.KEY_ADS_REMOVED, true).apply();
                }
                // The callback is optional; with null, only the flag is written.
                if (callback != null) {
                    callback.onPurchaseResult(purchased);
                }
            }
        });
    }
}
