/*
 * Runs the recorder screen. The record button starts and stops recording through an AudioRecorder
 * and shared static state in RecorderService. A Timer that ticks once a second advances the
 * elapsed counter, resyncs it now and then, and checks free space. A MediaPlayer plays the current
 * file, and a Handler runnable that reposts itself moves the seek bar. Three local broadcast
 * receivers, registered in onCreate and removed in onDestroy, react to recording stops, call-state
 * changes and file renames or deletions, and most actions end in updateUiState, which switches the
 * controls between init, recording, stopped, playing and deleted states. onCreate also wires up
 * ads, Firebase remote config, a rate prompt, a buy-pro reminder counter and runtime permission
 * prompts.
 */
package com.app.studio.voicerecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.AudioRecorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.StorageMonitor;
import com.app.studio.voicerecord.util.AdGate;
import com.app.studio.voicerecord.util.AudioData;
import com.app.studio.voicerecord.util.BillingHelper;
import com.app.studio.voicerecord.util.PermissionUtil;
import com.app.studio.voicerecord.util.PlayerKeys;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.speech.levelmeter.AudioSampleListener;
import com.google.speech.levelmeter.BarLevelDrawable;
import com.lib.rate.RateDialogLauncher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives blocks of microphone samples through AudioSampleListener.onSamples, which feeds the
 * level meter. Everything else is driven by lifecycle callbacks, click listeners and the broadcast
 * receivers built in the constructor.
 */
public class MainActivity extends Activity implements AudioSampleListener {

    /**
     * Request code compared in onRequestPermissionsResult. Results with any other code only reach
     * the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 9978;
    /**
     * Request code for the app-details settings screen opened by openAppSettings. onActivityResult
     * rechecks permissions only for this code.
     */
    private static final int REQ_CHECK_PERMISSION = 1990;
    /**
     * Static, so every instance shares it. onCreate sets it true just before using it to highlight
     * the record tab.
     */
    static boolean recordTabActive;
    /**
     * Static flag set when a stop begins. The recording receiver returns early while it is set, so
     * a stop started by the button is not run a second time when the service later broadcasts
     * is_recording false. onSamples also drops the meter to zero while it is set.
     */
    static boolean stopRequested;
    /**
     * Static Timer and task for the one-second recording tick. Because they are static, startTimer
     * in any instance cancels the tick left by an earlier one instead of running two.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * The receivers are created in the constructor and registered with LocalBroadcastManager in
     * onCreate. onDestroy unregisters all three.
     */
    private final BroadcastReceiver callStateReceiver;
    private final BroadcastReceiver recordingReceiver;
    private final BroadcastReceiver fileNameReceiver;
    /**
     * Folder that recordings are written to, read from the preferences in onCreate. Rename and
     * delete strip it from full paths to get the displayed file name.
     */
    private String recordingDir;
    private StorageMonitor storageMonitor;
    private ImageButton recordButton;
    private ImageButton playListButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton tabRecordButton;
    private TextView tabRecordLabel;
    private TextView timerView;
    private TextView statusView;
    private TextView remainingView;
    private TextView titleView;
    private ImageButton settingsButton;
    private SeekBar playerSeekBar;
    private String recordingPath;
    /**
     * Playback position and length in milliseconds, as MediaPlayer reports them.
     */
    private int playPosition;
    private int playDuration;
    private MediaPlayer mediaPlayer;
    /**
     * Bit rate from the preferences. It picks the bytes-per-second estimate in updateRemainingTime
     * and is reread in startRecording and onResume.
     */
    private int bitRate;
    private AudioRecorder audioRecorder;
    private String fileName;
    private ImageView renameButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView xfaceButton;
    private ImageView recordStateIcon;
    private LinearLayout recordStatusLayout;
    private TextView playStartTimeView;
    private TextView playEndTimeView;
    /**
     * Both are loaded from resources in onCreate. timerFormat takes hours, minutes and seconds and
     * is used only for times of an hour or more.
     */
    private String remainLabel;
    private String timerFormat;
    private ImageView saveStatusIcon;
    private BarLevelDrawable levelDrawable;
    /**
     * Volatile because onSamples sets it and the runnable it posts to the meter view clears it.
     * While it is true, new sample blocks are dropped, so at most one meter update waits on the UI
     * thread.
     */
    private volatile boolean levelBusy;
    /**
     * smoothedLevel is an exponential moving average of the RMS amplitude, and smoothingFactor is
     * its weight on the old value. levelScale and levelOffset map the average to a meter level in
     * onSamples.
     */
    private double smoothedLevel;
    private double smoothingFactor;
    private double levelOffset;
    private double levelScale;

    private AlertDialog confirmDialog;

    private ImageView removeAdsButton;

    LinearLayout adContainer;
    private AdView adView;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Launch count kept in the activity's own preferences under counter. It is sent to Firebase
     * Analytics as a user property.
     */
    private int launchCounter;
    LinearLayout lockPermissionLayout;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    private Context context;
    /**
     * Maximum file size for a recording. -1 means no limit is passed to the storage monitor.
     */
    private long sizeLimit;

    /**
     * Sets defaults and builds the three receivers. No view is bound yet; the receivers touch
     * views only when they fire, which happens after onCreate has registered them.
     */
    public MainActivity() {
        recordingDir = "";
        playPosition = 0;
        playDuration = 0;
        remainLabel = "";
        timerFormat = "";
        smoothingFactor = 0.9D;
        levelOffset = 10D;
        // 2500 / 10^4.5 is about 2500 / 31622.8 = 0.0791. onSamples multiplies the smoothed RMS by
        // this before taking decibels.
        levelScale = 2500D / Math.pow(10D, 4.5);
        callStateReceiver = new BroadcastReceiver() {

            // Any non-zero call_state pauses an active recording: it flips the shared
            // RecorderService flags and starts the blinking pause button. Zero resumes only if a
            // pause is in effect, and showRecordingState restarts the tick timer. A missing extra
            // reads as -1, which counts as non-zero.
            public synchronized void onReceive(Context context, Intent intent) {
                int callState;
                try {
                    callState = intent.getIntExtra("call_state", -1);
                    if (callState != 0) {
                        if (RecorderService.isRecording()) {
                            RecorderService.isPaused = true;
                            RecorderService.state = RecorderService.STATE_PAUSED;
                            startBlink();
                        }
                    } else if (RecorderService.isPaused) {
                        RecorderService.isPaused = false;
                        RecorderService.state = RecorderService.STATE_RECORDING;
                        showRecordingState();
                        pauseButton.clearAnimation();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        recordingReceiver = new BroadcastReceiver() {

            // Handles two kinds of broadcast. One with is_recording updates the recorder's state
            // and, when false, runs the same stop path as the record button. One with error_code
            // passes the code to the recorder. Exceptions are caught and logged.
            public synchronized void onReceive(Context arg0, Intent intent) {
                boolean isRecording;
                if (intent == null) {
                    return;
                }
                try {
                    boolean contains = intent.hasExtra("is_recording");
                    if (contains) {
                        isRecording = intent.getBooleanExtra("is_recording", false);
                        audioRecorder.setRecordingState(isRecording ? 1 : 0);
                        if (!isRecording) {
                            // Both stop paths set stopRequested before calling stopRecording, so
                            // only the first of them does the work.
                            if (stopRequested) return;
                            stopRequested = true;
                            stopRecording();
                            recordStateIcon
                                    .setImageResource(R.drawable.mic_recording_stop);
                            updateUiState(PlayerKeys.CODE_RECORDING_STOP);

                        }
                    } else {
                        contains = intent.hasExtra("error_code");
                        if (contains) {
                            audioRecorder.setError(intent.getIntExtra("error_code", 0));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        fileNameReceiver = new BroadcastReceiver() {

            // An empty or missing file path is read as the current file having been deleted.
            // Otherwise the new path becomes RecorderService's current file and the status line
            // shows it.
            public synchronized void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null) {
                        String filePath = intent.getExtras().getString(PlayerKeys.EXTRA_FILE_PATH);
                        if (filePath == null || filePath.length() <= 0) {
                            updateUiState(PlayerKeys.CODE_MENU_DELETE_FILE);
                            RecorderService.onFileDeleted(context);
                        } else {
                            RecorderService.setFilePath(filePath);
                            updateUiState(PlayerKeys.CODE_FILE_RENAMED);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        sizeLimit = -1L;
    }

    /**
     * Estimates how many seconds of audio fit in free storage, writes that to remainingView and
     * returns it. When free space is unknown, it returns StorageMonitor.UNKNOWN unchanged. The
     * listed bit rates map to bitRate / 8 kilobytes per second, and any other rate uses 16.
     * Example: 1,048,576,000 free bytes is 1,024,000 KB; at an unlisted rate that is 64,000 s,
     * which is 1,066 minutes, 17 hours, 46 leftover minutes and 40 seconds, shown as 17:46:40.
     */
    private long updateRemainingTime() {
        long freeSpace = storageMonitor.getAvailableBytes();
        long seconds;
        if (freeSpace == StorageMonitor.UNKNOWN) {
            remainingView.setText((new StringBuilder()).append(remainLabel).append(" Unknown").toString());
            seconds = freeSpace;
        } else {
            long kiloBytes = freeSpace / 1024;
            // kilobytes written per second for the selected bit rate
            long kiloBytesPerSecond = 16L;
            if (bitRate == 16) {
                kiloBytesPerSecond = 2L;
            } else if (bitRate == 32) {
                kiloBytesPerSecond = 4L;
            } else if (bitRate == 64) {
                kiloBytesPerSecond = 8L;
            } else if (bitRate == 160) {
                kiloBytesPerSecond = 20L;
            }
            long secondsAvailable = kiloBytes / kiloBytesPerSecond;
            int minutes = (int) (secondsAvailable / 60L);
            int hours = minutes / 60;
            // Minutes past the whole hours. Under an hour the value is already below 60 and is
            // kept as is, e.g. 754 s gives 12 minutes and 34 seconds.
            int minutesRemainder = minutes;

            if (minutesRemainder >= 60) {
                minutesRemainder %= 60;
            }

            int secondsRemainder = (int) (secondsAvailable % 60L);
            String timeString;
            // The hour part appears only when it is non-zero, so short times read mm:ss.
            if (hours > 0) {
                timeString = (new StringBuilder()).append(String.valueOf(hours)).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(minutesRemainder)})).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(secondsRemainder)})).toString();
            } else {
                timeString = (new StringBuilder()).append(String.format("%02d", new Object[]{Integer.valueOf(minutesRemainder)})).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(secondsRemainder)})).toString();
            }

            remainingView.setText((new StringBuilder()).append(remainLabel).append(" ").append(timeString).toString());
            seconds = secondsAvailable;
        }
        return seconds;
    }

    /**
     * Used when a pause ends. It restores the recording title and restarts the tick timer that
     * startBlink cancelled.
     */
    private void showRecordingState() {
        titleView.setText(R.string.notification_recording);
        startTimer();
    }

    /**
     * Shows a warning dialog with one button and returns it. The OK button only dismisses the
     * dialog.
     */
    private AlertDialog showAlert(String title, String msg) {
        AlertDialog alertDialog = (new AlertDialog.Builder(this)).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int btnId) {
                arg0.dismiss();
            }

        }).create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Asks before deleting path, and returns null without a dialog when the path or folder is
     * null. The message ends with the path minus its first match of recordingDir; replaceFirst
     * treats that string as a regular expression. Yes deletes the file and, only if the delete
     * succeeds, resets the screen through CODE_MENU_DELETE_FILE.
     */
    private AlertDialog showDeleteConfirm(String title, String msg, String path) {
        if (path == null || recordingDir == null) {
            return null;
        }
        final String filePath = path;
        String filename = path.replaceFirst(recordingDir, "");
        confirmDialog = (new AlertDialog.Builder(this)).setTitle(title).setMessage((new StringBuilder()).append(msg).append(" ").append(filename).toString()).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getResources().getString(
                android.R.string.yes), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                if (new File(filePath).delete()) {
                    updateUiState(PlayerKeys.CODE_MENU_DELETE_FILE);
                }
                confirmDialog.dismiss();
            }

        }).setNegativeButton(getResources().getString(
                android.R.string.no), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                confirmDialog.dismiss();
            }

        }).create();
        confirmDialog.show();
        return confirmDialog;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad
        // width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        int adWidthPixels = outMetrics.widthPixels;
        // Converts pixels to density-independent width, e.g. 1080 px at density 2.625 gives 411
        // dp, which is passed to the anchored adaptive banner size.
        int adWidth = (int) (adWidthPixels / density);

        // Since we're loading the banner based on the adWidth, we don't know
        // whether
        // the banner will be 320x50 in size or 728x90. So set the ad size
        // based on the
        // current orientation.

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Counts this launch in the activity preferences and reports the count to Analytics. It then
     * sets remote config defaults from XML and fetches with a 300-second cache expiration. commit
     * writes synchronously, so the new count is stored before the fetch begins. On a successful
     * fetch the values are activated, and either way an Analytics event records whether they were.
     */
    private void initRemoteConfig() {

        prefs = getPreferences(MODE_PRIVATE);
        prefsEditor = prefs.edit();

        launchCounter = prefs.getInt("counter", 0);

        // Set counter
        launchCounter++;
        prefsEditor.putInt("counter", launchCounter);
        prefsEditor.commit();
        // Firebase
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("uer_pro_rating_config", "" + launchCounter);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.default_firebase);

        long cacheExpiration = 300;

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Bundle bundle = new Bundle();
                        if (task.isSuccessful()) {
                            bundle.putString("firebaseRemoteConfig_listener", "Activated");
                            remoteConfig.activateFetched();
                        } else {
                            bundle.putString("firebaseRemoteConfig_listener", "Not Activated");
                        }
                        analytics.logEvent("firebaseRemoteConfig_event", bundle);
                    }
                }
        );
    }

    /**
     * Builds a banner only when ads have not been removed. The AdView is added to the ln_ads
     * container, sized to the screen width, and kept GONE until onAdLoaded shows it; a failed load
     * hides it again. adView stays null when ads are removed, which is why the lifecycle methods
     * and the purchase callback check it.
     */
    private void loadAds() {
        if (AdGate.isAdsRemoved(this)) {
            return;
        }
        adContainer = findViewById(R.id.ln_ads);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.str_ads));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);


        adView.setVisibility(View.GONE);
        // Set an AdListener for the AdView, so the Activity can take action when an ad has finished
        // loading.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }
        });
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Attaches the click handlers for the bar and player controls. onCreate calls it only after
     * every view field these handlers use has been bound.
     */
    private void setupListeners() {
        xfaceButton.setVisibility(View.GONE);
        settingsButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
                Intent i = new Intent(context, SettingActivity.class);
                startActivity(i);
            }

        });

        recordButton.setOnClickListener(new android.view.View.OnClickListener() {

            // Toggles on RecorderService.isRecording(). Stopping sets stopRequested first, so the
            // later service broadcast is ignored. Starting clears it and switches the UI to
            // recording only when startRecordingFlow reports success.
            public void onClick(View arg0) {
                try {

                    if (RecorderService.isRecording()) {
                        stopRequested = true;
                        stopRecording();
                        recordStateIcon.setImageResource(R.drawable.mic_recording_stop);
                        updateUiState(PlayerKeys.CODE_RECORDING_STOP);
                    } else {
                        stopRequested = false;
                        boolean isRecording = startRecordingFlow();
                        if (isRecording) {
                            recordStateIcon.setImageResource(R.drawable.mic_recording);
                            updateUiState(PlayerKeys.CODE_RECORDING);
                        } else {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
        playButton.setOnClickListener(new android.view.View.OnClickListener() {

            // Playback toggles on the isPlaying field rather than on the player itself. The
            // remaining-time line is hidden in both cases.
            public void onClick(View arg0) {
                try {

                    remainingView.setVisibility(View.GONE);
                    if (!isPlaying) {
                        startPlayback();
                    } else {
                        stopPlayback();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        playListButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
                try {
                    openPlayerList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        playerSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // Seeks both when the thumb is grabbed and when it is released. The seek bar's max is
            // the file duration, so progress is already in milliseconds.
            public void onStartTrackingTouch(SeekBar seekBar) {
                int seekPosition = seekBar.getProgress();
                seekPlayer(seekPosition);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekPosition = seekBar.getProgress();
                seekPlayer(seekPosition);
            }
        });

        renameButton.setOnClickListener(new android.view.View.OnClickListener() {

            // Renames the file RecorderService currently points at. showRenameDialog returns early
            // for a null path.
            public void onClick(View arg0) {
                String path = RecorderService.getFilePath();
                showRenameDialog(path, true);
            }
        });
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
                String title = getResources().getString(R.string.delete_file_title);
                String message = getResources().getString(R.string.delete_file_message);
                String path = RecorderService.getFilePath();
                showDeleteConfirm(title, message, path);
            }
        });


        shareButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
                shareFile();
            }
        });
    }

    /**
     * Opens this app's system details screen so denied permissions can be granted there. The
     * return is handled in onActivityResult under REQ_CHECK_PERMISSION.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, REQ_CHECK_PERMISSION);
    }

    /**
     * Tries the store app first through a market: link, and falls back to the web listing when no
     * activity handles that link.
     */
    private void openStoreListing() {
        final String appPackageName = "com.app.studio.voicerecordpro";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Shows the paused look. It sets the title and starts an endless reversing fade of the pause
     * button, 500 ms each way after a 500 ms delay. It also cancels the tick timer, so the elapsed
     * counter freezes. The animation is posted to the view, so it starts on the UI thread.
     * timer.cancel is wrapped in a try because the static timer may still be null.
     */
    private void startBlink() {
        titleView.setText(getString(R.string.btn_stop));
        pauseButton.post(new Runnable() {
            public void run() {
                Animation mAnimation = new AlphaAnimation(0, 1);
                mAnimation.setDuration(500);
                mAnimation.setStartOffset(500);
                mAnimation.setRepeatMode(Animation.REVERSE);
                mAnimation.setRepeatCount(Animation.INFINITE);
                pauseButton.startAnimation(mAnimation);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        try {
            timer.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stores whether the buy-pro dialog may appear again. It also writes the counter back with its
     * current value, or 1 if it was never set. checkProReminder reads both keys.
     */
    private void savePurchaseReminder(boolean pShowReminder) {
        SharedPreferences mShared = getSharedPreferences("PREF_PRO_VERSION", 0);
        int mCounterValue = mShared.getInt("PREF_PRO_COUNT_VALUE", 1);
        SharedPreferences.Editor editor = mShared.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", pShowReminder);
        editor.putInt("PREF_PRO_COUNT_VALUE", mCounterValue);
        editor.apply();
    }

    /**
     * Switches the controls for one PlayerKeys state. CODE_RECORDING, CODE_FILE_RENAMED and any
     * unknown code return early. Every other handled branch falls through to the end, which
     * disables and hides the pause button, so pause is offered only in the recording state.
     */
    private void updateUiState(int statusCode) {
        if (statusCode == PlayerKeys.CODE_RECORD_INIT) {
            Log.d("status", "ActCode.CODE_RECORD_INIT");
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainingView.setVisibility(View.VISIBLE);
            playEndTimeView.setVisibility(View.GONE);
            playStartTimeView.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else if (statusCode == PlayerKeys.CODE_RECORDING) {
            titleView.setText(getString(R.string.Recording));
            recordButton.setImageResource(R.drawable.player_stop_002);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            playButton.setEnabled(false);
            remainingView.setVisibility(View.VISIBLE);
            playEndTimeView.setVisibility(View.GONE);
            playStartTimeView.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            saveStatusIcon.setVisibility(View.VISIBLE);
            recordStatusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            pauseButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            return;
        } else if (statusCode == PlayerKeys.CODE_RECORDING_STOP) {
            titleView.setText(getString(R.string.recorder_tab));
            Log.d("status", "ActCode.CODE_RECORDING_STOP");
            recordButton.setImageResource(R.drawable.recordhot_48);
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.player_play);
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            recordStatusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else if (statusCode == PlayerKeys.CODE_MEDIA_PLAYING) {
            Log.d("status", "ActCode.CODE_MEDIA_PLAYING");
            playEndTimeView.setVisibility(View.VISIBLE);
            playStartTimeView.setVisibility(View.VISIBLE);
            playerSeekBar.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.player_stop_002);
            recordButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.record_disabled_icon);
            remainingView.setVisibility(View.INVISIBLE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            saveStatusIcon.setVisibility(View.GONE);
            recordStatusLayout.setVisibility(View.GONE);
        } else if (statusCode == PlayerKeys.CODE_MEDIA_STOPPED) {
            Log.d("status", "ActCode.CODE_MEDIA_STOPED");
            playButton.setImageResource(R.drawable.player_play);
            recordButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.recordhot_48);
            recordButton.setVisibility(View.VISIBLE);
            playEndTimeView.setVisibility(View.GONE);
            playStartTimeView.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            remainingView.setVisibility(View.VISIBLE);
            playStartTimeView.setText("");
            playEndTimeView.setText("");
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            saveStatusIcon.setVisibility(View.VISIBLE);
            recordStatusLayout.setVisibility(View.VISIBLE);
        } else if (statusCode == PlayerKeys.CODE_MENU_DELETE_FILE) {
            Log.d("status", "ActCode.CODE_MENU_DELETE_FILE");
            // Releases any active player first. If there is one, stopPlayback applies
            // CODE_MEDIA_STOPPED, and the rest of this branch then overrides those settings.
            stopPlayback();
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainingView.setVisibility(View.VISIBLE);
            timerView.setText("00:00");
            statusView.setText("");
            playEndTimeView.setVisibility(View.GONE);
            playStartTimeView.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            saveStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            // A rename only refreshes the path shown in the status line.
            if (statusCode == PlayerKeys.CODE_FILE_RENAMED) {
                String filePath = RecorderService.getFilePath();
                statusView.setText(filePath);
            }
            return;
        }
        // Reached by the init, stop, media playing, media stopped and delete branches.
        pauseButton.setEnabled(false);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Seeks only while the player is playing. seekTo takes milliseconds, which matches the seek
     * bar range.
     */
    private void seekPlayer(int i) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(i);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the total length into the end-time label. A length under one second is raised to one
     * second, so a very short file shows 00:01.
     */
    private void showPlayTime(long msec) {
        String data;
        long second = msec / 1000;
        if (second == 0) second = 1;
        // From one hour on the resource format with hours is used. Example: 754,000 ms is 754 s,
        // shown as "12:34".
        if (second >= 3600) {
            data = String.format(Locale.US, timerFormat, second / 3600, (second / 60) % 60, second % 60);
        } else {
            data = String.format(Locale.US, "%02d:%02d", (second / 60) % 60, second % 60);

        }
        playEndTimeView.setText(data);
    }

    /**
     * Shares the current recording through the system chooser, typed audio/mpeg, with a file: URI
     * built from the path. With no current file it shows a warning instead. A failure starting the
     * chooser is caught by the inner try and only logged.
     */
    private void shareFile() {
        try {
            String filePath = RecorderService.getFilePath();
            if (filePath == null) {
                showAlert(getResources().getString(R.string.title_warning), "No file was selected!");
                return;
            }
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                share.setType("audio/mpeg");
                startActivity(Intent.createChooser(share, "Share file "));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e1) {
            showAlert(getResources().getString(R.string.title_warning), context.getResources().getString(R.string.error_to_send_file));
            e1.printStackTrace();
        }
    }

    /**
     * Offers three buttons. Later keeps the reminder enabled, No turns it off, and Yes turns it
     * off and opens the store listing.
     */
    private void showBuyProDialog() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.msg_buy_pro);
            alertDialog.setNeutralButton((int) (R.string.btn_later),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            savePurchaseReminder(true);
                        }
                    });
            alertDialog.setNegativeButton((int) (R.string.btn_no),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            savePurchaseReminder(false);
                            dialogInterface.cancel();
                        }
                    });
            alertDialog.setPositiveButton((int) (R.string.btn_yes),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            savePurchaseReminder(false);
                            openStoreListing();
                        }
                    });
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Explains that the permissions must be granted in settings. OK opens the app details screen,
     * and Cancel only closes the dialog.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.open_app_grant_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null).create().show();
    }

    /**
     * Custom dialog for buying ad removal. OK starts a BillingHelper purchase and dismisses the
     * dialog at once, so the result arrives later through the callback. On success the callback
     * hides the remove-ads button and, if one was loaded, the banner.
     */
    private void showRemoveAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_purchase_remove_ads);

        TextView tvOK = dialog.findViewById(R.id.tv_ok);
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvOK.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingHelper billing = new BillingHelper();
                billing.setup(MainActivity.this);
                billing.purchaseRemoveAds(new BillingHelper.PurchaseCallback() {
                    @Override
                    public void onPurchaseResult(boolean success) {
                        if (success) {
                            removeAdsButton.setVisibility(View.GONE);
                            if (adView != null) adView.setVisibility(View.GONE);
                        }
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lets the user rename the file at path inside recordingDir. The editable text is the path
     * with recordingDir removed, minus its leading slash and everything from the first dot.
     * Example: recordingDir /rec and path /rec/memo_1.mp3 give nameWithExt /memo_1.mp3, extension
     * .mp3 and edit text memo_1. The dialog is not cancelable, so it closes only through its
     * buttons.
     */
    private void showRenameDialog(String path, boolean delete) {
        if (path == null || recordingDir == null) {
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        try {
            // Sets the dialog width to 80% of the screen, e.g. 864 px on a display 1080 px wide.
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.setCancelable(false);
        TextView btnOK = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        String btnOKLabel = getResources().getString(android.R.string.ok);
        String btnCancelLable = getResources().getString(android.R.string.cancel);
        btnOK.setText(btnOKLabel);
        btnCancel.setText(btnCancelLable);

        final EditText edtFileName = dialog.findViewById(R.id.edt_file_name);

        try {
            edtFileName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            edtFileName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String nameWithExt = path.replaceFirst(recordingDir, "");

        // The extension starts at the first dot. For /a.b.mp3 the extension is .b.mp3 and the
        // editable part is a.
        final String extension = nameWithExt.substring(nameWithExt.indexOf("."));
        edtFileName.setText(nameWithExt.substring(1, nameWithExt.indexOf(".")));
        edtFileName.setSelection(edtFileName.getText().length());

        btnOK.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String oldName = nameWithExt;
                String renameName = edtFileName.getText().toString();
                // Empty input leaves the dialog open. An unchanged name closes it without touching
                // the file.
                if (renameName.equalsIgnoreCase("")) {
                    return;
                }
                if (renameName.equals(nameWithExt.substring(1, nameWithExt.indexOf(".")))) {
                    dialog.dismiss();
                    return;
                }
                // Rebuilds the slash-prefixed name with the original extension, e.g. memo_2
                // becomes /memo_2.mp3, so the target is recordingDir followed by /memo_2.mp3.
                renameName = (new StringBuilder("/")).append(renameName).append(extension).toString();
                boolean fileExists = (new File((new StringBuilder(String.valueOf(recordingDir))).append(renameName).toString())).exists();
                // An existing target keeps the dialog open behind the warning, so another name can
                // be typed.
                if (fileExists) {
                    String fileExistWarningTitle = getString(R.string.title_warning);
                    String fileExistWarningMessasge = getString(R.string.title_warning_file_exist);
                    showAlert(fileExistWarningTitle, fileExistWarningMessasge);
                    return;
                } else {
                    // On success RecorderService points at the new path, so later play, share and
                    // delete use it.
                    boolean success = AudioData.renameFile(recordingDir, oldName, renameName);
                    if (success) {
                        RecorderService.setFilePath((new StringBuilder(String.valueOf(recordingDir))).append(renameName).toString());
                        updateUiState(PlayerKeys.CODE_FILE_RENAMED);
                    } else {
                        String errorWarningTitle = context.getString(R.string.title_warning);
                        showAlert(errorWarningTitle, "Error, File was not be renamed!");
                    }

                }
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    /**
     * Runs only when this app's package name equals the one compared here. Unless the reminder has
     * been turned off, it shows the buy-pro dialog on counts 4, 9, 14 and so on, then stores count
     * + 1. Example: a stored 9 gives (9 - 4) % 5 == 0, so the dialog shows and 10 is saved; 10
     * gives 6 % 5 == 1 and nothing shows. onCreate calls it, so the count advances once per
     * activity creation.
     */
    private void checkProReminder() {
        SharedPreferences mShared;
        boolean mContinueShowDialog;
        try {
            if (!getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName.equals(
                    "com.app.studio.voicerecord")) {
                return;
            }
            mShared = getSharedPreferences("PREF_PRO_VERSION", 0);

            try {
                mContinueShowDialog = mShared.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception ex) {
                mContinueShowDialog = true;
            }
            if (!mContinueShowDialog) {
                return;
            }
            int mCounterValue;
            try {
                mCounterValue = mShared.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception ex) {
                mCounterValue = 1;
            }
            if (mCounterValue == 4 || (mCounterValue > 4 && (mCounterValue - 4) % 5 == 0)) {
                showBuyProDialog();
            }
            int nextCounter = mCounterValue + 1;
            SharedPreferences.Editor editor = mShared.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", nextCounter);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards an action code to RecorderService through startService with the action_type extra.
     * It does this only while a recording is active; otherwise it does nothing.
     */
    private void sendServiceAction(int action) {
        if (RecorderService.isRecording()) {
            Intent intent = new Intent(this, RecorderService.class);
            intent.putExtra("action_type", action);
            startService(intent);
        }
    }

    /**
     * Releases any playback and resets the playback controls before opening the list screen.
     */
    private void openPlayerList() {
        stopPlayback();
        final Intent myIntent = new Intent(this, PlayerActivity.class);
        startActivity(myIntent);
    }

    /**
     * Reads the encoding settings and creates a fresh AudioRecorder. It primes the storage monitor
     * with the bit rate and channel count, then starts recording to fileName with .ogg or .mp3,
     * chosen by the Ogg setting. The started file's path is shown in the status line, and any
     * problem reading it is only logged. Returns the recorder's start result.
     */
    private boolean startRecording(String recordingDirectory, String fileName) {
        int samplingRate = SoundRecorderPreferenceActivity.getSampleRate(this);
        int channels = SoundRecorderPreferenceActivity.getChannels(this);
        // Kept in the field, so updateRemainingTime estimates with the rate actually being
        // recorded.
        bitRate = SoundRecorderPreferenceActivity.getBitRate(this);
        int sampleLength = SoundRecorderPreferenceActivity.getSampleLength(this);
        float vbrQuality = SoundRecorderPreferenceActivity.getVbrQuality(this);
        boolean useOggFormat = SoundRecorderPreferenceActivity.isOggFormat(this);
        String extension = useOggFormat ? ".ogg" : ".mp3";
        audioRecorder = (new AudioRecorder(this));
        storageMonitor.reset();
        storageMonitor.setEncoding(bitRate, channels);
        boolean startSuccess = audioRecorder.startRecording(fileName, extension, sizeLimit, samplingRate, channels, bitRate, sampleLength, vbrQuality, useOggFormat);

        try {

            Log.d("CheckFile", "" + audioRecorder.getFile());
            if (audioRecorder.getFile().getAbsolutePath() != null) {
                String filePathCheck = audioRecorder.getFile().getAbsolutePath();
                statusView.setText(filePathCheck);
                saveStatusIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // -1 means no limit. Any other value is handed to the storage monitor together with the
        // new file.
        if (sizeLimit != -1L) {
            storageMonitor.setFileSizeLimit(audioRecorder.getFile(), sizeLimit);
        }
        return startSuccess;
    }

    /**
     * Stops and releases the player if one exists, clears isPlaying and resets the controls to the
     * stopped state. With no player it does nothing, so it can be called whether or not playback
     * is active.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null) {
                try {
                    boolean isPlaying = mediaPlayer.isPlaying();
                    if (isPlaying) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                isPlaying = false;
                updateUiState(PlayerKeys.CODE_MEDIA_STOPPED);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any running tick with a new Timer. The Timer runs on its own thread and posts each
     * tick to the UI thread, first at once and then every 1000 ms. Each tick shows
     * RecorderService.elapsedSeconds, increments it and runs checkStorage, which may stop the
     * recording.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {

                        // Shows the count before incrementing it, so the first tick shows the
                        // value from before this timer started.
                        timerView.setText(AudioData.formatTime(RecorderService.elapsedSeconds));
                        RecorderService.elapsedSeconds = RecorderService.elapsedSeconds + 1;
                        int seconds = RecorderService.elapsedSeconds;
                        // resync the counter with the recorded file once a minute
                        if (seconds % 60 == 0) {
                            try {
                                // When the count reaches a multiple of 60 (e.g. 59 shown, then
                                // incremented to 60), it is replaced by the recorded file's
                                // duration in whole seconds. Any failure opening the file,
                                // including MediaPlayer.create returning null, is caught, and the
                                // incremented count is kept.
                                Uri myUri = Uri.parse(recordingPath);
                                MediaPlayer mp = MediaPlayer.create(context, myUri);
                                RecorderService.elapsedSeconds = mp.getDuration() / 1000;
                                mp.release();
                            } catch (Exception ex) {
                                try {
                                    ex.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        checkStorage();
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0L, 1000L);
    }

    /**
     * Refreshes the remaining-time line and returns true when the estimate is zero or less. Before
     * returning true it stops the recording, resets the controls, sends action 5 to the service
     * and warns the user, unless the activity is finishing. Unknown free space returns false
     * without stopping.
     */
    private boolean checkStorage() {
        boolean isStorageFull = false;
        long remainingSeconds = updateRemainingTime();
        if (remainingSeconds == StorageMonitor.UNKNOWN) {
            return false;
        } else if (remainingSeconds <= 0L) {
            isStorageFull = true;
            try {
                remainingView.setText((new StringBuilder()).append(remainLabel).append(" 0B").toString());
                stopRecording();
                updateUiState(PlayerKeys.CODE_RECORDING_STOP);
                sendServiceAction(5);
                if (!((Activity) context).isFinishing()) {
                    String recordingIsFull = getResources().getString(R.string.storage_is_full);
                    showAlert(getResources().getString(R.string.title_warning), recordingIsFull);
                }
            } catch (Resources.NotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }
        }
        return isStorageFull;
    }

    /**
     * True when the first install time equals the last update time, that is, the app has not been
     * updated since install. A failed lookup leaves it true. onCreate offers the rate prompt only
     * in that case.
     */
    public boolean isFreshInstall() {
        boolean isFreshInstall = true;
        try {
            {
                isFreshInstall = getPackageManager().getPackageInfo(this.getPackageName(), 0).firstInstallTime == getPackageManager().getPackageInfo(this.getPackageName(), 0).lastUpdateTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isFreshInstall;
    }

    /**
     * Replaces any existing player, then plays RecorderService's current file from the start.
     * prepare runs synchronously, the seek bar max is set to the duration in milliseconds, the end
     * label gets the total length and the progress chain starts. If any step throws, the error
     * alert is shown; on success the early return skips it.
     */
    public void startPlayback() {
        try {
            if (mediaPlayer != null) {
                // This local isPlaying shadows the field. The field is set only further down.
                boolean isPlaying = mediaPlayer.isPlaying();
                if (isPlaying) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception e1) {
                showAlert(getResources().getString(R.string.title_warning),
                        context.getResources().getString(R.string.error_to_open_file));
                e1.printStackTrace();
                return;
            }
        }
        try {
            mediaPlayer = new MediaPlayer();
            String filePath = RecorderService.getFilePath();
            playStartTimeView.setText("00:00");
            File file = new File(filePath);

            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            playerSeekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            playDuration = mediaPlayer.getDuration();
            showPlayTime(playDuration);
            try {
                updatePlayProgress();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer arg0) {
                    // Cancels the pending one-second progress update before the player is
                    // released.
                    if (mediaPlayer != null) {
                        playerSeekBar.setProgress(0);
                        handler.removeCallbacks(progressUpdater);
                        // Released and nulled here, so stopPlayback skips it afterwards.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    isPlaying = false;
                    updateUiState(PlayerKeys.CODE_MEDIA_STOPPED);
                }

            });
            isPlaying = true;
            updateUiState(PlayerKeys.CODE_MEDIA_PLAYING);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        showAlert(getResources().getString(R.string.title_warning),
                context.getResources().getString(R.string.error_to_open_file));
    }

    /**
     * Playback flag the play button toggles on. startPlayback sets it, and each path that ends
     * playback clears it.
     */
    boolean isPlaying = false;
    /**
     * Created along with the activity, so its callbacks run on the main thread that constructs the
     * activity.
     */
    private Handler handler = new Handler();
    /**
     * Posted by updatePlayProgress to itself. Removing it from the handler ends the chain.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            updatePlayProgress();
        }
    };

    /**
     * Updates the seek bar and the elapsed label from the player position, then reposts itself. It
     * stops reposting once the player is gone or paused. If the position has reached the duration,
     * it releases the player itself and restores the stopped controls. Example: position 75,400 ms
     * gives 75 s, shown as 01:15.
     */
    public void updatePlayProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playerSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                playPosition = mediaPlayer.getCurrentPosition();
                long seconds = playPosition / 1000;
                Log.d("currentPosition: " + playPosition, "" + mediaPlayer.getDuration());
                if (playPosition >= mediaPlayer.getDuration()) {
                    playerSeekBar.setProgress(0);
                    handler.removeCallbacks(progressUpdater);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    updateUiState(PlayerKeys.CODE_MEDIA_STOPPED);
                    return;
                }
                String currentTime;
                if (seconds >= 3600) {
                    currentTime = String.format(Locale.US, timerFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60);
                } else {
                    currentTime = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
                }
                playStartTimeView.setText(currentTime);
                // Reposts itself every second while the player plays, so the chain ends when
                // playback stops.
                handler.postDelayed(progressUpdater, 1000);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Turns each block of 16-bit samples into a meter level: RMS of the block, exponential
     * smoothing, then decibels. Example: with a smoothed level of 0 and a block RMS of 1000, the
     * new smoothed value is 0.9 × 0 + 0.1 × 1000 = 100. Then 100 × 0.0791 = 7.91, its log10 is
     * 0.898, and times 20 gives about 18 dB. (10 + 18) / 60 ≈ 0.47 goes to the meter.
     */
    @Override
    public void onSamples(short[] samples) {
        if (levelBusy) {
            return;
        }

        levelBusy = true;

        double mean = 0;
        for (int i = 0; i < samples.length; i++) {
            // samples[i] * samples[i] is computed as an int, and it fits: the largest square is
            // 32768 squared, 1,073,741,824.
            mean = mean + samples[i] * samples[i];
        }
        mean = mean / samples.length;
        mean = Math.sqrt(mean);

        this.smoothedLevel = this.smoothedLevel * this.smoothingFactor
                + (1.0 - this.smoothingFactor) * mean;

        final double level = Math.log10(this.smoothedLevel * this.levelScale) * 20.0;
        levelDrawable.post(new Runnable() {
            @Override
            public void run() {
                levelDrawable.setLevel(
                        ((stopRequested||RecorderService.isPaused)?0.0:(levelOffset + level) / 60.0));
                levelBusy = false;
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Releases any playback, starts the tick, then checks storage. Unmounted external storage or
     * no free space sets an error. Otherwise it names the file after the current time
     * (yyyy_MM_dd_HH_mm_ss), creates the folder if it is missing and starts the recorder.
     * errorMessage starts as the card-check text and is cleared only when the recorder starts, so
     * every failure cancels the timer and shows a warning. Returns whether recording began.
     */
    public boolean startRecordingFlow() {
        boolean isRecording = false;
        try {
            if (mediaPlayer != null) {
                try {
                    boolean isPlaying = mediaPlayer.isPlaying();
                    if (isPlaying) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The tick starts before the storage checks; a failed start cancels it below.
        startTimer();
        String errorMessage;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            errorMessage = getResources().getString(R.string.insert_sd_card);
        } else if ((storageMonitor.hasFreeSpace())) {
            errorMessage = getResources().getString(R.string.check_your_ad_card);
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy_MM_dd_HH_mm_ss", Locale.US);
                Date date = new Date();
                fileName = dateFormat.format(date);

                //Create Directory
                File myFile = new File(recordingDir);
                boolean directoryNotExists = !myFile.exists();
                if (directoryNotExists) {
                    boolean result = myFile.mkdir();
                    if (!result) {
                        errorMessage = context.getResources().getString(R.string.check_your_ad_card);
                        String warningTitle = context.getString(R.string.title_warning);
                        showAlert(warningTitle, errorMessage);
                    }
                }
                //Start Record
                boolean startSuccess = startRecording(recordingDir, fileName);
                if (startSuccess) {
                    // Only after a successful start is the service told and the shared state set
                    // to recording. recordingPath is what the once-a-minute resync in startTimer
                    // reads.
                    sendServiceAction(RecorderService.ACTION_START_RECORDING);
                    titleView.setText(R.string.Recording);
                    mediaPlayer = null;
                    recordButton.setImageResource(R.drawable.player_stop_002);
                    RecorderService.state = RecorderService.STATE_RECORDING;
                    recordingPath = audioRecorder.getFile().getAbsolutePath();
                    errorMessage = null;
                    isRecording = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMessage = context.getResources().getString(R.string.check_your_ad_card);
            }
        } else {
            errorMessage = getResources().getString(R.string.storage_is_full);
        }
        if (errorMessage != null) {
            timer.cancel();
            String warningTitle = context.getString(R.string.title_warning);
            showAlert(warningTitle, errorMessage);
        }
        return isRecording;
    }

    /**
     * Resets the shared state and the elapsed count, cancels the tick and stops the recorder. It
     * then always opens the rename dialog for RecorderService's current file. If that file does
     * not exist, the status line shows an error and a warning dialog appears as well.
     */
    public void stopRecording() {
        RecorderService.state = RecorderService.STATE_STOPPED;
        RecorderService.isPaused = false;
        pauseButton.clearAnimation();
        // timer is static and was created by startTimer, from startRecordingFlow or onCreate.
        timer.cancel();
        RecorderService.elapsedSeconds = 0;
        try {
            if (audioRecorder != null) {
                audioRecorder.stop();
            }
            recordButton.setImageResource(R.drawable.player_stop_002);
            String filePath = RecorderService.getFilePath();
            File mRecordFile = new File(filePath);
            if (!mRecordFile.exists()) {
                timerView.setText("00:00");
                statusView.setText(context.getResources().getString(R.string.error_to_check_sd_card));
                try {
                    mRecordFile.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String title = getResources().getString(R.string.title_warning);
                String message = context.getResources().getString(R.string.error_cant_save_file_sd_card);
                showAlert(title, message);
            }
            showRenameDialog(mRecordFile.getAbsolutePath(), true);
        } catch (Exception eStopRc) {
            eStopRc.printStackTrace();
        }
    }

    /**
     * Back from the app details screen, the lock overlay is hidden only if the permissions are now
     * granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CHECK_PERMISSION) {
            if (PermissionUtil.hasPermissions(this)) {
                lockPermissionLayout.setVisibility(View.GONE);
            } else {
                lockPermissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Releases the player first. When not recording, it clears the service notification and goes
     * back normally. During a recording it opens the home screen instead of finishing, so this
     * activity is left in place.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mediaPlayer != null) {
                try {
                    boolean isPlaying = mediaPlayer.isPlaying();
                    if (isPlaying) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        boolean isRecording = RecorderService.isRecording();
        if (!isRecording) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(RecorderService.NOTIFICATION_ID);
            super.onBackPressed();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Binds views, wires the listeners and receivers, and restores the recording screen if
     * RecorderService reports a recording already running. Views, context and recordingDir are all
     * set before setupListeners and updateRemainingTime use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_main_layout);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Set just before the tab check below, so here the record tab is always highlighted.
        recordTabActive = true;
        settingsButton = findViewById(R.id.img_bar_settings);
        renameButton = findViewById(R.id.img_bar_rename);
        deleteButton = findViewById(R.id.img_bar_del);
        shareButton = findViewById(R.id.img_bar_share);
        xfaceButton = findViewById(R.id.img_bar_xface);
        recordStateIcon = findViewById(R.id.img_record_state);
        recordStatusLayout = findViewById(R.id.rl_recoder_status);
        titleView = findViewById(R.id.tv_player_title);
        removeAdsButton = findViewById(R.id.img_remove_ads);
        lockPermissionLayout = findViewById(R.id.lock_permiss_layout);
        lockPermissionLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("mLayoutLockPermisson", "onClick: " + PermissionUtil.hasPermissions(MainActivity.this));
                if (!PermissionUtil.hasPermissions(MainActivity.this)) {
                    PermissionUtil.requestPermissions(MainActivity.this);
                }
            }
        });
        pauseButton = findViewById(R.id.btn_pause_record);
        pauseButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
                // The same pause/resume toggle as the call-state receiver, driven by the user.
                if (RecorderService.isPaused) {
                    RecorderService.isPaused = false;
                    RecorderService.state = RecorderService.STATE_RECORDING;
                    showRecordingState();
                    pauseButton.clearAnimation();
                } else {
                    RecorderService.isPaused = true;
                    RecorderService.state = RecorderService.STATE_PAUSED;
                    startBlink();
                }
            }
        });
        context = this;
        recordButton = findViewById(R.id.btn_record);
        playListButton = findViewById(R.id.btn_play_list);
        playButton = findViewById(R.id.btn_play);
        timerView = findViewById(R.id.recoder_timer);
        statusView = findViewById(R.id.recoder_status);
        saveStatusIcon = findViewById(R.id.img_save_status);
        remainingView = findViewById(R.id.recoder_remain);
        tabRecordLabel = findViewById(R.id.tv_record_tab);
        tabRecordButton = findViewById(R.id.tab_record);
        levelDrawable = findViewById(R.id.bar_level_drawable_view);

        if (recordTabActive) {
            tabRecordButton.setImageResource(R.drawable.recorder_blue_48);
            tabRecordLabel.setTextColor(android.graphics.Color.BLUE);
        }
        playStartTimeView = findViewById(R.id.tv_recorder_start_time_play);
        playEndTimeView = findViewById(R.id.tv_recorder_end_time_play);
        playerSeekBar = findViewById(R.id.progressBar_recorder_player);
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Starts the seek bar at the current music-stream volume. startPlayback later replaces the
        // max and progress with the file's duration and position.
        playerSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.recordingDir = SoundRecorderPreferenceActivity.getRecordingDir(this.context);
        remainLabel = getString(R.string.Recording_remain);
        timerFormat = getString(R.string.timer_format_remain);

        storageMonitor = new StorageMonitor();
        audioRecorder = new AudioRecorder(this);
        setupListeners();
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingReceiver, new IntentFilter("com.android.misoundrecorder.broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast.call.listener"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fileNameReceiver, new IntentFilter(PlayerKeys.ACTION_FILE_UPDATED));
        updateRemainingTime();
        updateUiState(PlayerKeys.CODE_RECORD_INIT);
        try {
            // The rate prompt is offered only to installs that have never been updated. Its
            // arguments are passed to the rate library as given.
            if (isFreshInstall()) {
                RateDialogLauncher.showIfNeeded(context, 3, -1, 5, 10);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean isRecording = RecorderService.isRecording();
        // Coming back while the service records: show the recording controls and restart the tick
        // from RecorderService.elapsedSeconds, which is static and so outlives this activity.
        if (isRecording) {
            recordStateIcon.setImageResource(R.drawable.mic_recording);
            updateUiState(PlayerKeys.CODE_RECORDING);
            String checkFilePath = audioRecorder.getFile().getAbsolutePath();
            statusView.setText(checkFilePath);
            startTimer();
        }
        // Ads and remote config share one try, so an exception in loadAds skips initRemoteConfig
        // too.
        try {
            loadAds();
            initRemoteConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            checkProReminder();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Without the permissions, the lock overlay covers the screen and the system prompt is
        // shown. Tapping the overlay asks again.
        if (PermissionUtil.hasPermissions(this)) {
            lockPermissionLayout.setVisibility(View.GONE);
        } else {
            lockPermissionLayout.setVisibility(View.VISIBLE);
            PermissionUtil.requestPermissions(MainActivity.this);
        }
        removeAdsButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("mImgRemoveAds", "onClick");
                showRemoveAdsDialog();
            }
        });
    }

    /**
     * Releases the banner and the player and unregisters the three receivers added in onCreate.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        stopPlayback();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause(); // Pause ads when app is paused
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When the permissions are still missing, the settings dialog appears unless the system
        // would show a rationale for both storage read and audio recording.
        // shouldShowRequestPermissionRationale returns false when, for example, the user has
        // chosen not to be asked again, and that case is sent to the settings screen.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Log.d("onRequestPermissionsResult", "" + PermissionUtil.hasPermissions(MainActivity.this));
            if (PermissionUtil.hasPermissions(MainActivity.this)) {
                lockPermissionLayout.setVisibility(View.GONE);
            } else {
                lockPermissionLayout.setVisibility(View.VISIBLE);
                boolean isLock = shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_EXTERNAL_STORAGE) && shouldShowRequestPermissionRationale(
                        Manifest.permission.RECORD_AUDIO);
                if (!isLock) {
                    Log.d("CheckPer :" + shouldShowRequestPermissionRationale(
                            Manifest.permission.READ_EXTERNAL_STORAGE), "" + shouldShowRequestPermissionRationale(
                            Manifest.permission.RECORD_AUDIO));
                    showPermissionDialog();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rereads the bit rate, because the settings screen reachable from this activity may have
     * changed it, and refreshes the remaining time. While recording, it also rechecks storage and
     * reapplies the recording controls.
     */
    @Override
    protected void onResume() {
        if (AdGate.isAdsRemoved(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.resume(); // Resume ads when app is resumed
        }
        bitRate = SoundRecorderPreferenceActivity.getBitRate(this);
        updateRemainingTime();
        super.onResume();
        if (RecorderService.isRecording()) {
            checkStorage();
            updateUiState(PlayerKeys.CODE_RECORDING);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
