package com.milelia.ringdroid2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * An MP3 file read frame by frame: each MPEG audio frame's byte offset, size and level. The level
 * is the largest global gain of the frame's granules (0 for a granule that holds no bits), read
 * from the side info. Output files are written by copying the input's own frames.
 */
public class SoundFile {

    public interface ProgressListener {
        /** Returns false to cancel the load. */
        boolean onProgress(double fractionComplete);
    }

    // Layer III bit rates in kbps by index, for MPEG-1 and for MPEG-2/2.5.
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    // Sample rates by index for MPEG-1; MPEG-2 halves them and MPEG-2.5 quarters them.
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private ProgressListener progressListener;
    private File inputFile;
    private int numFrames;
    private int[] frameOffsets = new int[64];
    private int[] frameLens = new int[64];
    private int[] frameGains = new int[64];
    private int sampleRate;
    private int samplesPerFrame;
    private long byteSum;

    /** Reads an .mp3 file; other types give null. A file with bytes but no frame is damaged. */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File f = new File(path);
        if (!f.exists()) {
            throw new java.io.FileNotFoundException(path);
        }
        if (!f.getName().toLowerCase(Locale.US).endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.progressListener = listener;
        soundFile.readFile(f);
        return soundFile;
    }

    private void readFile(File f) throws IOException {
        inputFile = f;
        int fileSize = (int) f.length();
        byte[] data = new byte[fileSize];
        InputStream in = new FileInputStream(f);
        try {
            int read = 0;
            while (read < fileSize) {
                int n = in.read(data, read, fileSize - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        int pos = skipId3v2(data);
        while (pos + 4 <= fileSize) {
            int len = frameLength(data, pos);
            if (len <= 0 || pos + len > fileSize) {
                pos++; // not a frame header here: look for the next sync
                continue;
            }
            if (numFrames == 0) {
                sampleRate = rateOf(version(data, pos), (data[pos + 2] >> 2) & 3);
                samplesPerFrame = version(data, pos) == 3 ? 1152 : 576;
            }
            if (!isInfoFrame(data, pos)) {
                addFrame(pos, len, frameGain(data, pos));
            }
            pos += len;
            if (progressListener != null && !progressListener.onProgress((double) pos / fileSize)) {
                break;
            }
        }
        if (numFrames == 0 && fileSize > 0) {
            throw new IOException("No MPEG audio frame in " + f.getName());
        }
    }

    /** The size of an ID3v2 tag at the start (header, body and footer), else 0. */
    static int skipId3v2(byte[] d) {
        if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') {
            return 0;
        }
        int size = ((d[6] & 0x7f) << 21) | ((d[7] & 0x7f) << 14) | ((d[8] & 0x7f) << 7) | (d[9] & 0x7f);
        return 10 + size + ((d[5] & 0x10) != 0 ? 10 : 0);
    }

    private static int version(byte[] d, int p) {
        return (d[p + 1] >> 3) & 3; // 0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1
    }

    /** The length in bytes of the Layer III frame whose header is at p, or 0 when none is. */
    static int frameLength(byte[] d, int p) {
        if ((d[p] & 0xff) != 0xff || (d[p + 1] & 0xe0) != 0xe0) return 0;
        int version = version(d, p);
        int layer = (d[p + 1] >> 1) & 3;
        int bitrateIndex = (d[p + 2] >> 4) & 0xf;
        int rateIndex = (d[p + 2] >> 2) & 3;
        if (version == 1 || layer != 1 || rateIndex == 3) return 0;
        int kbps = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
        if (kbps == 0) return 0;
        int padding = (d[p + 2] >> 1) & 1;
        return (version == 3 ? 144 : 72) * kbps * 1000 / rateOf(version, rateIndex) + padding;
    }

    private static int rateOf(int version, int rateIndex) {
        return SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static boolean isMono(byte[] d, int p) {
        return ((d[p + 3] >> 6) & 3) == 3;
    }

    private static int sideInfoStart(byte[] d, int p) {
        return p + 4 + ((d[p + 1] & 1) == 0 ? 2 : 0); // a CRC follows the header when protected
    }

    /** A Xing/Info tag frame carries no audio. */
    private static boolean isInfoFrame(byte[] d, int p) {
        boolean v1 = version(d, p) == 3;
        int q = sideInfoStart(d, p) + (v1 ? (isMono(d, p) ? 17 : 32) : (isMono(d, p) ? 9 : 17));
        if (q + 4 > d.length) return false;
        String tag = new String(d, q, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        return tag.equals("Xing") || tag.equals("Info");
    }

    /** The largest global gain over the frame's granules and channels that hold bits. */
    static int frameGain(byte[] d, int p) {
        boolean v1 = version(d, p) == 3;
        int channels = isMono(d, p) ? 1 : 2;
        int bit = sideInfoStart(d, p) * 8;
        // main_data_begin and private bits, then scfsi (MPEG-1 only)
        bit += v1 ? 9 + (channels == 1 ? 5 : 3) + 4 * channels : 8 + channels;
        int granules = v1 ? 2 : 1;
        int granuleBits = v1 ? 59 : 63;
        int gain = 0;
        for (int i = 0; i < granules * channels; i++) {
            int part23 = readBits(d, bit, 12);
            int globalGain = readBits(d, bit + 21, 8);
            if (part23 > 0 && globalGain > gain) gain = globalGain;
            bit += granuleBits;
        }
        return gain;
    }

    private static int readBits(byte[] d, int bit, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            int b = bit + i;
            v = (v << 1) | ((b >> 3) < d.length ? (d[b >> 3] >> (7 - (b & 7))) & 1 : 0);
        }
        return v;
    }

    private void addFrame(int offset, int len, int gain) {
        if (numFrames == frameOffsets.length) {
            frameOffsets = java.util.Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLens = java.util.Arrays.copyOf(frameLens, numFrames * 2);
            frameGains = java.util.Arrays.copyOf(frameGains, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLens[numFrames] = len;
        frameGains[numFrames] = gain;
        numFrames++;
        byteSum += len;
    }

    public String getFiletype() {
        return "MP3";
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /** The average bit rate in kbps from the frames' sizes and durations. */
    public int getAvgBitrateKbps() {
        if (numFrames == 0) return 0;
        double seconds = (double) numFrames * samplesPerFrame / sampleRate;
        return (int) Math.round(byteSum * 8 / seconds / 1000);
    }

    /**
     * The byte offset of the frame in the file; for numFrames, the end of the audio data just past
     * the last frame, so a range can end at the file's end; -1 beyond that.
     */
    public int getSeekableFrameOffset(int frame) {
        if (frame < 0 || frame > numFrames) return -1;
        if (frame < numFrames) return frameOffsets[frame];
        return numFrames == 0 ? 0 : frameOffsets[numFrames - 1] + frameLens[numFrames - 1];
    }

    /** Forgets the load's progress listener; the frames stay for the next use. */
    public void reset() {
        progressListener = null;
    }

    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        writeFileWithoutMiddle(outputFile, startFrame, numFrames, 0, 0);
    }

    public void writeFileWithoutMiddle(File outputFile, int start1, int num1, int start2, int num2)
            throws IOException {
        writeRanges(outputFile, new int[]{start1, num1, start2, num2});
    }

    public void writeDuplicateFile(File outputFile, int start1, int num1, int start2, int num2)
            throws IOException {
        writeRanges(outputFile, new int[]{start1, num1, start2, num2});
    }

    /** Copies each range of frames (start, count pairs) from the input, one after the other. */
    private void writeRanges(File outputFile, int[] ranges) throws IOException {
        RandomAccessFile in = new RandomAccessFile(inputFile, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            byte[] buffer = new byte[2048];
            for (int r = 0; r < ranges.length; r += 2) {
                int end = Math.min(ranges[r] + ranges[r + 1], numFrames);
                for (int i = Math.max(ranges[r], 0); i < end; i++) {
                    in.seek(frameOffsets[i]);
                    in.readFully(buffer, 0, frameLens[i]);
                    out.write(buffer, 0, frameLens[i]);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
