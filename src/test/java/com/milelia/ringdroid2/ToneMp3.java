/*
 * Builds MP3 bytes in memory with jump3r's LAME encoder: zero samples for the silent part, then a
 * sine, fed to the encoder in blocks of 1152 samples and flushed at the end. The VBR tag and the
 * automatic ID3 tag are both turned off, so the output begins directly with an audio frame.
 */
package com.milelia.ringdroid2;

import com.android.misoundrecorder.AudioRecorder;

import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;

import java.io.ByteArrayOutputStream;

/** Test MP3 files: a 440 Hz mono tone after some silence, encoded with the jump3r encoder. */
final class ToneMp3 {
    static byte[] encode(int sampleRate, int kbps, double silentSeconds, double toneSeconds) {
        ID3Tag id3 = new ID3Tag();
        Lame lame = AudioRecorder.newLame(id3);

        LameGlobalFlags gf = lame.lame_init();
        gf.num_channels = 1;
        gf.in_samplerate = sampleRate;
        gf.out_samplerate = sampleRate;
        gf.mode = MPEGMode.MONO;
        gf.brate = kbps;
        gf.quality = 7;
        gf.bWriteVbrTag = false;
        id3.id3tag_init(gf);
        gf.write_id3tag_automatic = false;
        lame.lame_init_params(gf);

        // For example, 1 s of silence and 1 s of tone at 44100 Hz give 44100 zero samples out of
        // 88200 in total.
        int silent = (int) (silentSeconds * sampleRate);
        int total = silent + (int) (toneSeconds * sampleRate);
        int[] pcm = new int[1152];
        byte[] buf = new byte[16384];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < total; pos += pcm.length) {
            int n = Math.min(pcm.length, total - pos);
            for (int i = 0; i < n; i++) {
                int s = pos + i;
                // The phase follows the absolute index s, so the sine stays continuous across
                // blocks. The amplitude of 12000 fits 16 bits and is shifted into the top half of
                // the 32-bit full scale that lame_encode_buffer_int expects.
                pcm[i] = s < silent ? 0 : (int) (12000 * Math.sin(2 * Math.PI * 440 * s / sampleRate)) << 16;
            }
            // The same array is passed for both channels; only n samples are encoded, so a short
            // last block is not padded.
            out.write(buf, 0, lame.lame_encode_buffer_int(gf, pcm, pcm, n, buf, 0, buf.length));
        }
        out.write(buf, 0, lame.lame_encode_flush(gf, buf, 0, buf.length));
        lame.lame_close(gf);
        return out.toByteArray();
    }
}
