/*
 * Builds the recorder's settings screen. Rows for file format, recording quality, save folder and
 * the notification toggle read and write values through SoundRecorderPreferenceActivity's static
 * helpers, and refreshSummary redraws the summaries after each change. The rate, about and
 * more-apps rows can be delayed behind a full-screen interstitial ad: a tap stores a pending
 * action code, and the ad's close callback runs that action and then reloads the ad. A banner
 * sized to the screen width is loaded at creation, paused and resumed with the activity, and
 * destroyed with it. Both ads are skipped when AdGate reports ads removed, and a purchase dialog
 * uses BillingHelper to hide the remove-ads row and the banner once a purchase succeeds.
 */
package com.app.studio.voicerecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.util.AdGate;
import com.app.studio.voicerecord.util.BillingHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

public class SettingActivity extends Activity {
    private LinearLayout mLayoutCallRecorder;
    private LinearLayout mLayoutMusicPlayer;
    private LinearLayout mLayoutMoreApp;
    private LinearLayout mLayoutRemoveAds;
    private LinearLayout mLayoutRateStar;
    private LinearLayout mLayoutAbout;
    private LinearLayout mLayoutPolicy;
    private LinearLayout mLayoutRecordType;
    private LinearLayout mLayoutEnableNotification;
    private TextView mSummaryFileType;
    private LinearLayout mLayoutQuality;
    private TextView mTvQuality;
    private TextView tvSavePath;
    private InterstitialAd interstitialAd;
    private Context context;

    /**
     * Holds which action runs once the interstitial closes. 0 means none, and the three codes
     * below are the only other values ever written to it.
     */
    private int pendingAction = 0;
    private int moreAppsAction = 1;
    private int aboutAction = 2;
    private int rateAction = 3;

    private ToggleButton mToggleShowNotification;
    /**
     * Choices for the format dialog. Position 0 is MP3 and position 1 is OGG, matching the
     * isOggFormat mapping used in showFileTypeDialog and refreshSummary.
     */
    CharSequence[] mFileTypes = {"MP3", "OGG"};
    private AdView adView;
    LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and the title layout
        // can only be applied after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_setting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bar_setting_activity);
        context = this;
        ImageView mImageGift = findViewById(R.id.img_bar_gift);
        // The gift icon starts invisible, so it takes no taps until something makes it visible
        // again.
        mImageGift.setVisibility(View.INVISIBLE);
        mImageGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreApps();
            }
        });
        // Loaded before initViews because initViews calls refreshSummary, which indexes this
        // array.
        qualityEntries = getResources().getStringArray(R.array.prefEntries_quality);
        initViews();
        // Any exception thrown while setting up either ad is printed and swallowed, so the
        // settings screen still opens, just without ads.
        try {
            loadBannerAd();
            loadInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCallRecorder() {
    }

    private void openMusicPlayer() {
    }

    private void openMoreApps() {
    }
    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }


    /**
     * Tries the store app's market URI first. If no activity can handle it,
     * ActivityNotFoundException sends the same package id to the store's web page instead.
     */
    private void openRateApp() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    private void toggleNotification() {
        // The toggle itself is disabled, so this row tap is the only path that flips it. The new
        // checked state is then saved, which keeps the view and the stored preference in step.
        mToggleShowNotification.setChecked(!mToggleShowNotification.isChecked());
        SoundRecorderPreferenceActivity.setNotificationEnabled(this, mToggleShowNotification.isChecked());
    }

    private void openPolicy() {

    }

    private void showFileTypeDialog() {
        Log.d("showDialogChooseFileType", "" + SoundRecorderPreferenceActivity.isOggFormat(SettingActivity.this));
        // Preselects OGG (1) when the stored format is OGG, and MP3 (0) otherwise.
        int selectedItem = SoundRecorderPreferenceActivity.isOggFormat(SettingActivity.this) ? 1 : 0;
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(mFileTypes, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPos) {
                        // Any position other than 0 stores OGG. The choice is saved at once and
                        // the summary redrawn, so the OK button below only closes the dialog.
                        SoundRecorderPreferenceActivity.setOggFormat(SettingActivity.this, itemPos != 0);
                        refreshSummary();

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView lv = alertDialog.getListView();
                        lv.getCheckedItemPosition();
                    }
                })
                .show();
    }

    String[] qualityEntries;

    private void showQualityDialog() {
        // The stored bit rate picks the highlighted row: 160, 128, 64, 32 and 16 map to rows 0 to
        // 4. Any other value falls back to row 1, the same table refreshSummary uses.
        int selected2 = 1;
        switch (SoundRecorderPreferenceActivity.getBitRate(SettingActivity.this)) {
            case 160:
                selected2 = 0;
                break;
            case 128:
                selected2 = 1;
                break;
            case 64:
                selected2 = 2;
                break;
            case 32:
                selected2 = 3;
                break;
            case 16:
                selected2 = 4;
                break;
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(qualityEntries, selected2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPos) {
                        // Each row is saved as a quality number through setQuality: rows 0 to 4
                        // become 0, 2, 5, 7 and 9, so for example row 3 stores 7. A position
                        // outside 0 to 4 keeps the default of 2.
                        int q = 2;
                        switch (itemPos) {
                            case 0:
                                q = 0;
                                break;
                            case 1:
                                q = 2;
                                break;
                            case 2:
                                q = 5;
                                break;
                            case 3:
                                q = 7;
                                break;
                            case 4:
                                q = 9;
                                break;
                        }
                        Log.d("showDialogChooseQuality", itemPos + ": " + q);
                        SoundRecorderPreferenceActivity.setQuality(SettingActivity.this, q);
                        refreshSummary();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView lv = alertDialog.getListView();
                        lv.getCheckedItemPosition();
                    }
                })
                .show();
    }

    private void showRemoveAdsDialog() {

        // A plain Dialog with no title and a transparent window background, so the custom purchase
        // layout draws its own frame.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_purchase_remove_ads);

        TextView tvOk = dialog.findViewById(R.id.tv_ok);
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new BillingHelper is set up on each OK tap. The dialog closes right after the
                // purchase is started, without waiting for the result callback.
                BillingHelper billingHelper = new BillingHelper();
                billingHelper.setup(SettingActivity.this);
                billingHelper.purchaseRemoveAds(new BillingHelper.PurchaseCallback() {
                    @Override
                    public void onPurchaseResult(boolean isPurchased) {
                        // Only a successful purchase hides the remove-ads row and, if one was
                        // created, the banner. A failed or cancelled purchase leaves the screen as
                        // it was.
                        if (isPurchased) {
                            mLayoutRemoveAds.setVisibility(View.GONE);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }

                        }
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Rereads format, quality and save path from preferences each time, so it can be called after
     * any single change and still show consistent values.
     */
    private void refreshSummary() {
        Log.d("updateView", "" + SoundRecorderPreferenceActivity.isOggFormat(SettingActivity.this));
        if (SoundRecorderPreferenceActivity.isOggFormat(SettingActivity.this)) {
            mSummaryFileType.setText("OGG");
        } else {
            mSummaryFileType.setText("MP3");
        }
        // Uses the same bit-rate-to-row table as showQualityDialog. A bit rate outside it, such as
        // 96, shows row 1. The quality array needs at least five entries, since rows go up to 4.
        int qualityIndex = 1;
        switch (SoundRecorderPreferenceActivity.getBitRate(SettingActivity.this)) {
            case 160:
                qualityIndex = 0;
                break;
            case 128:
                qualityIndex = 1;
                break;
            case 64:
                qualityIndex = 2;
                break;
            case 32:
                qualityIndex = 3;
                break;
            case 16:
                qualityIndex = 4;
                break;
        }
        mTvQuality.setText(qualityEntries[qualityIndex]);
        tvSavePath.setText(SoundRecorderPreferenceActivity.getRecordingDir(SettingActivity.this));
    }

    private void initViews() {
        mLayoutCallRecorder = findViewById(R.id.layout_call_recorder);
        mLayoutMusicPlayer = findViewById(R.id.layout_music_player);
        mLayoutMoreApp = findViewById(R.id.layout_more_app);
        mLayoutRemoveAds = findViewById(R.id.layout_remove_ads);
        mLayoutRateStar = findViewById(R.id.layout_rate_star);
        mLayoutAbout = findViewById(R.id.layout_about);
        mLayoutPolicy = findViewById(R.id.layout_policy);
        mLayoutRecordType = findViewById(R.id.layout_record_type);
        mSummaryFileType = findViewById(R.id.sumary_file_type);
        mLayoutQuality = findViewById(R.id.recording_quality);
        mTvQuality = findViewById(R.id.tv_quality);
        tvSavePath = findViewById(R.id.tv_save_path);
        mLayoutEnableNotification = findViewById(R.id.layout_enable_notification);
        mToggleShowNotification = findViewById(R.id.toggle_show_notification);
        // Not clickable and disabled, so taps fall through to the surrounding row, whose listener
        // calls toggleNotification.
        mToggleShowNotification.setClickable(false);
        mToggleShowNotification.setEnabled(false);
        mToggleShowNotification.setChecked(SoundRecorderPreferenceActivity.isNotificationEnabled(this));
        // Fills the summaries once at startup. After this they change only through the dialog
        // callbacks.
        refreshSummary();
        mLayoutCallRecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallRecorder();
            }
        });

        mLayoutMusicPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMusicPlayer();
            }
        });

        mLayoutMoreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a loaded interstitial, the ad is shown and the action is deferred to
                // onAdClosed; otherwise the action runs at once. Setting pendingAction just after
                // show still works, because the close callback fires only when the user dismisses
                // the ad.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = moreAppsAction;
                } else {
                    openMoreApps();
                }
            }
        });

        mLayoutRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("mLayoutRemoveAds", "onClick");
                showRemoveAdsDialog();
            }
        });

        mLayoutRateStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same deferral pattern as the more-apps row, with rateAction as the pending code,
                // so the store opens only after the ad closes.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = rateAction;
                } else {
                    openRateApp();
                }
            }
        });

        mLayoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same deferral pattern again, storing aboutAction so AboutActivity starts after
                // the ad is dismissed.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = aboutAction;
                } else {
                    openAbout();
                }

            }
        });
        // The policy row is hidden, so the listener set below cannot be reached by a tap.
        mLayoutPolicy.setVisibility(View.GONE);
        mLayoutPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPolicy();
            }
        });

        mLayoutRecordType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileTypeDialog();
            }
        });

        mLayoutQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQualityDialog();
            }
        });

        mLayoutEnableNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNotification();
            }
        });
    }

    /**
     * Builds an adaptive banner inside the ll_ads container, sizes it with getAdSize and shows it
     * only after a successful load.
     */
    private void loadBannerAd() {
        // When ads are removed no banner is created and adView stays null, which is why the
        // lifecycle methods and the purchase callback check it for null.
        if (AdGate.isAdsRemoved(this)) {
            return;
        }
        adContainer = findViewById(R.id.ll_ads);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.voice_recorder_settings_banner));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // Kept hidden until onAdLoaded, so a failed load leaves the container without a blank
        // banner. The failure callback hides it again as well.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adView.loadAd(adRequest);


    }

    private void loadInterstitialAd() {
        if (AdGate.isAdsRemoved(this)) {
            return;
        }
        // Created only when ads are not removed. Otherwise interstitialAd stays null and every
        // deferred row runs its action directly.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.str_ads_full_settings_other));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                // Runs the deferred action, then clears the code so a later close with no pending
                // tap does nothing. Finally it requests a fresh ad so the next tap can show one
                // again.
                if (pendingAction == moreAppsAction) {
                    openMoreApps();
                } else if (pendingAction == aboutAction) {
                    openAbout();

                } else if (pendingAction == rateAction) {
                    openRateApp();
                }
                pendingAction = 0;
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                super.onAdClosed();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Asks for an anchored adaptive banner whose width is the full screen width in dp for the
     * current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent pixels, truncated: 1080 px at density 2.625 gives
        // 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner exists only when ads were not removed, so it is destroyed only if it was
        // created.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own onPause runs.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }

        // Checked on every resume, so the remove-ads row disappears when the user returns to this
        // screen after ads were removed.
        if (AdGate.isAdsRemoved(this)) {
            mLayoutRemoveAds.setVisibility(View.GONE);
        }

        super.onResume();
    }
}
