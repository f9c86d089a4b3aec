/*
 * Checks and asks for the runtime permissions of the main screen. hasPermissions tests two of them
 * against this process's pid and uid, and requestPermissions asks for all three in one request,
 * whose answer comes back with REQUEST_CODE.
 */
package com.app.studio.voicerecord.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/** The permissions the main screen needs: the microphone and the storage the recordings go to. */
public class PermissionUtil {
    public static final int REQUEST_CODE = 9978;
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only microphone and read access decide the result; write access is asked for with them but
     * is not tested.
     */
    public static boolean hasPermissions(Activity activity) {
        return granted(activity, Manifest.permission.RECORD_AUDIO)
                && granted(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity) {
        // Below API 23, permissions are granted at install and Activity.requestPermissions does
        // not exist, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
        }
    }

    private static boolean granted(Activity activity, String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
