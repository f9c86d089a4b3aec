/*
 * Adds an adaptive banner ad to the given layout unless AdGate says ads are removed, in which case
 * the layout is left untouched. The banner width is the screen width in dp. The view stays GONE,
 * taking no space, until an ad loads, and returns to GONE if loading fails.
 */
package com.app.studio.voicerecord.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.app.studio.voicerecord.util.AdGate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/** Loads a banner into a layout, hidden until an ad loads; nothing once ads are removed. */
public class AdHelper {
    public static void loadBanner(Activity activity, LinearLayout layout, String adUnitId) {
        if (AdGate.isAdsRemoved(activity)) {
            return;
        }
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen pixels divided by density give dp, e.g. 1080 / 2.75 is about 392.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,
                (int) (metrics.widthPixels / metrics.density)));
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
