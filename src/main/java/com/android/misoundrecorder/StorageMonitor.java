package com.android.misoundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Tells how much room is left for the recording: the free space of the storage the recordings go
 * to, or less when the recording file has a size limit.
 */
public class StorageMonitor {
    /** The value of getAvailableBytes when the free space cannot be read. */
    public static final long UNKNOWN = -100000L;

    private int bytesPerSecond = 128 * 1000 / 8;
    private File limitedFile;
    private long fileSizeLimit = -1L;

    public long getAvailableBytes() {
        long free;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception ex) {
            ex.printStackTrace();
            return UNKNOWN;
        }
        if (limitedFile != null && fileSizeLimit != -1L) {
            free = Math.min(free, Math.max(0L, fileSizeLimit - limitedFile.length()));
        }
        return free;
    }

    /** Whether there is room for at least one second of recording, or the room is unknown. */
    public boolean hasFreeSpace() {
        long available = getAvailableBytes();
        return available == UNKNOWN || available >= bytesPerSecond;
    }

    /** Forgets the size limit of the last recording. */
    public void reset() {
        limitedFile = null;
        fileSizeLimit = -1L;
    }

    /** The bit rate in kbit/s is the encoder's total over all channels. */
    public void setEncoding(int bitRate, int channels) {
        bytesPerSecond = bitRate * 1000 / 8;
    }

    public void setFileSizeLimit(File file, long limit) {
        limitedFile = file;
        fileSizeLimit = limit;
    }
}
