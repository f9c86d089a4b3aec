package com.milelia.ringdroid2;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Whether the player may be given a byte range of an MP3 file. Every range the editor gives starts
 * at a frame header, which the platform's MP3 extractor (API 16 on) syncs to, so a range plays as a
 * file of its own. The answer is kept per system build in the given preferences.
 */
public class SeekSupport {
    private static final String PREF_BUILD = "seek_support_build";
    private static final String PREF_RESULT = "seek_support_result";

    public static boolean canSeekAccurately(SharedPreferences prefs) {
        String build = Build.FINGERPRINT + "/" + Build.VERSION.SDK_INT;
        if (build.equals(prefs.getString(PREF_BUILD, null))) {
            return prefs.getBoolean(PREF_RESULT, false);
        }
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        prefs.edit().putString(PREF_BUILD, build).putBoolean(PREF_RESULT, result).commit();
        return result;
    }
}
