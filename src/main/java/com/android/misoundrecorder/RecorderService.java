/*
 * Keeps the recording state that AudioRecorder and the screens share in static fields, and watches
 * over a running recording. The watch shows a foreground notification when the setting allows and
 * rebroadcasts phone call-state changes locally. onStartCommand starts the watch only when asked
 * to start while a recording is already on. AudioRecorder's is_recording false broadcast ends the
 * watch, and the service with it.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.studio.voicerecord.R;

/**
 * Holds the recording state shared by the screens, as statics, and while a recording goes on shows
 * its ongoing notification and passes the phone's call state on as a local broadcast.
 */
public class RecorderService extends Service {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int ACTION_START_RECORDING = 3;
    public static final int NOTIFICATION_ID = 62343238;
    private static final String CHANNEL_ID = "recording";

    /**
     * Written from AudioRecorder's threads and read elsewhere, hence volatile.
     */
    public static volatile int state = STATE_STOPPED;
    /**
     * While true, the recorder's loop still reads the microphone but writes nothing.
     */
    public static volatile boolean isPaused;
    public static volatile int elapsedSeconds;
    /** The current recording's file; follows renames. */
    private static String filePath;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private boolean started;

    /** True from a successful start until the stop, paused included. */
    public static boolean isRecording() {
        return state != STATE_STOPPED;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static String getRecordingFilePath() {
        return filePath;
    }

    public static void onFileDeleted(Context context) {
        // Forgets the path once the recording's file is gone; context is not used.
        filePath = null;
    }

    private final BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Error broadcasts carry no is_recording extra, so only the end-of-recording message
            // stops the watch.
            if (intent.hasExtra("is_recording") && !intent.getBooleanExtra("is_recording", false)) {
                stopWatching();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra counts as action 0.
        int action = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        // The watch starts only if a recording is already running, so startRecording must succeed
        // before this command is sent; any command arriving while stopped ends the service.
        if (action == ACTION_START_RECORDING && isRecording()) {
            startWatching();
        } else if (!isRecording()) {
            stopWatching();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void startWatching() {
        // Makes repeat starts do nothing, so the receiver and call listener are registered once.
        if (started) {
            return;
        }
        started = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingReceiver,
                new IntentFilter("com.android.misoundrecorder.broadcast"));
        if (SoundRecorderPreferenceActivity.isNotificationEnabled(this)) {
            // Without the setting the service runs with no notification and is not in the
            // foreground.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int callState, String phoneNumber) {
                // Call states go out on their own action, so they do not reach recordingReceiver.
                Intent intent = new Intent("com.android.misoundrecorder.broadcast.call.listener");
                intent.putExtra("call_state", callState);
                LocalBroadcastManager.getInstance(RecorderService.this).sendBroadcast(intent);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** Ends the notification and the call-state listening, and the service with them. */
    private void stopWatching() {
        endWatching();
        stopSelf();
    }

    private void endWatching() {
        // The guard keeps onDestroy, which runs after stopWatching, from unregistering a second
        // time.
        if (started) {
            started = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // From Android 8 a notification needs a channel; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe it away while recording.
        return builder.setSmallIcon(R.drawable.mic_recording)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_recording))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        endWatching();
        super.onDestroy();
    }
}
