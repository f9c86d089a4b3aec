package com.app.studio.voicerecord.util;

import android.content.Context;

/** Tells whether the user has bought the removal of ads; BillingHelper records the purchase. */
public final class AdGate {
    static final String PREFS_NAME = "billing";
    static final String KEY_ADS_REMOVED = "ads_removed";

    private AdGate() {
    }

    public static boolean isAdsRemoved(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ADS_REMOVED, false);
    }
}
