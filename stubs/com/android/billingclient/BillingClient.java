/*
 * Stand-in for the app store's billing service (a billing service is not rebuilt here). Every
 * purchase ends unpaid.
 */
package com.android.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public interface Listener {
        void onPurchaseFinished(boolean purchased);
    }

    public BillingClient(Context context) {
    }

    public void launchPurchase(Activity activity, String sku, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(false);
            }
        });
    }
}
