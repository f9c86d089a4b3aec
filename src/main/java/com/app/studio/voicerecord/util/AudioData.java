package com.app.studio.voicerecord.util;

import java.io.File;
import java.util.Locale;

/**
 * The newest buffer read from the microphone, shared with the level meter, and file helpers of the
 * recordings.
 */
public class AudioData {
    /** 16-bit little-endian PCM; never null once a recording has started. */
    public static volatile byte[] data;

    /** Renames dir + fromName to dir + toName; the names keep their leading "/". */
    public static boolean renameFile(String dir, String fromName, String toName) {
        return new File(dir + fromName).renameTo(new File(dir + toName));
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
