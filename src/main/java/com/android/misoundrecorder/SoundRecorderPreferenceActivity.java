package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The recording settings, kept in the app's default preferences and read through static calls.
 * The quality is stored as a LAME-style index, 0 (best) to 9, which picks the bit rate.
 */
public class SoundRecorderPreferenceActivity {
    private static final String PREFS_NAME = "sound_recorder_settings";
    private static final String KEY_QUALITY = "recording_quality";
    private static final String KEY_OGG_FORMAT = "recording_ogg_format";
    private static final String KEY_NOTIFICATION = "recording_notification";

    private static final int DEFAULT_QUALITY = 2;
    private static final int[] QUALITIES = {0, 2, 5, 7, 9};
    private static final int[] BIT_RATES = {160, 128, 64, 32, 16};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The folder recordings are written to, without a trailing slash. */
    public static String getRecordingDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
    }

    public static int getSampleRate(Context context) {
        return 44100;
    }

    public static int getChannels(Context context) {
        return 1;
    }

    /** Bits per sample of the PCM read from the microphone. */
    public static int getSampleLength(Context context) {
        return 16;
    }

    public static void setQuality(Context context, int quality) {
        prefs(context).edit().putInt(KEY_QUALITY, quality).apply();
    }

    /** The bit rate in kbit/s for the stored quality: 160, 128, 64, 32 or 16. */
    public static int getBitRate(Context context) {
        int quality = prefs(context).getInt(KEY_QUALITY, DEFAULT_QUALITY);
        for (int i = 0; i < QUALITIES.length; i++) {
            if (QUALITIES[i] == quality) {
                return BIT_RATES[i];
            }
        }
        return 128;
    }

    /** The stored quality as a 0..1 scale, 1 the best, for encoders that take one. */
    public static float getVbrQuality(Context context) {
        return (9 - prefs(context).getInt(KEY_QUALITY, DEFAULT_QUALITY)) / 9f;
    }

    public static boolean isOggFormat(Context context) {
        return prefs(context).getBoolean(KEY_OGG_FORMAT, false);
    }

    public static void setOggFormat(Context context, boolean ogg) {
        prefs(context).edit().putBoolean(KEY_OGG_FORMAT, ogg).apply();
    }

    /** Whether the recording notification is shown; on by default. */
    public static boolean isNotificationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
    }
}
