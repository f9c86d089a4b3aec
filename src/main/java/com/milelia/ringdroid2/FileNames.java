package com.milelia.ringdroid2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.studio.voicerecord.util.PlayerKeys;

public class FileNames {
    /** The local broadcast on which the recordings list reloads. */
    public static final String ACTION_EDIT_FILE_SUCCESS = "notify_edit_file_success";

    /** The name with the characters a file name cannot hold replaced by '_', and no leading dot. */
    public static String sanitize(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (safe.startsWith(".")) {
            safe = safe.substring(1);
        }
        return safe;
    }

    /** Tells the recordings list that a new file was saved. */
    public static void onFileSaved(Context context, String path) {
        Intent intent = new Intent(ACTION_EDIT_FILE_SUCCESS);
        intent.putExtra(PlayerKeys.EXTRA_FILE_PATH, path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
