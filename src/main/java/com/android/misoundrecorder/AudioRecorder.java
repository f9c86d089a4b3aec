/*
 * Captures 16-bit microphone PCM on a background thread and encodes it as it arrives, either into
 * an MP3 file through LAME or into an Ogg Opus file. startRecording opens the microphone, the file
 * and one encoder, and sets the shared RecorderService state. It then starts run on its own
 * thread, which reads 100 ms buffers until running turns false and then flushes and closes the
 * file. The static current lets stop, called on any instance, end the recording another instance
 * started and wait for its file to be finished. Start, end and failure are sent as local
 * broadcasts that RecorderService listens to.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.studio.voicerecord.util.AudioData;
import com.google.speech.levelmeter.AudioInputThread;
import com.google.speech.levelmeter.AudioSampleListener;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records the microphone (16-bit PCM) on its own thread into an MP3 file (LAME) or, for OGG, an
 * Ogg Opus file. While RecorderService.isPaused the samples are read but not written. The newest
 * buffer read is kept in AudioData.data for the level meter.
 */
public class AudioRecorder implements Runnable {
    /**
     * Error codes sent in the error_code extra: an IOException while opening or writing the file
     * gives SDCARD_ACCESS_ERROR, and any other failure gives INTERNAL_ERROR.
     */
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    /** Opus encodes only these rates; the nearest one at or above the asked rate is used. */
    private static final int[] OPUS_RATES = {8000, 12000, 16000, 24000, 48000};

    /** The file being or last recorded, for every instance. */
    private static File sampleFile;
    /** The recorder whose recording goes on, so a recorder made later can stop it. */
    private static AudioRecorder current;

    private final Context context;
    private AudioRecord audioRecord;
    private AudioInputThread inputThread;
    private Thread thread;
    /**
     * Set by startRecording and cleared by stop on other threads; volatile so the loop in run sees
     * the change and ends.
     */
    private volatile boolean running;
    private OutputStream out;
    private int channels;
    private int recordingState;
    private int error;

    private Lame lame;
    private LameGlobalFlags lameFlags;
    private byte[] mp3Buffer;

    /**
     * Opus state: a non-null opusEncoder is what makes run take the Opus path. opusFrame gathers
     * samples across reads until a full 20 ms frame is ready, and opusFrameFill counts how many
     * samples it holds.
     */
    private OpusEncoder opusEncoder;
    private OpusFile opusFile;
    private short[] opusFrame;
    private int opusFrameFill;
    private byte[] opusPacket;
    /**
     * End position of the last written packet, in 48 kHz samples, starting at the pre-skip.
     */
    private long granulePosition;
    private int granulePerFrame;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public File getFile() {
        return sampleFile;
    }

    public void setRecordingState(int state) {
        recordingState = state;
    }

    public void setError(int error) {
        this.error = error;
    }

    public boolean startRecording(String fileName, String extension, long sizeLimit, int samplingRate,
                                  int channels, int bitRate, int sampleLength, float vbrQuality,
                                  boolean useOggFormat) {
        File file = new File(SoundRecorderPreferenceActivity.getRecordingDir(context) + "/" + fileName + extension);
        sampleFile = file;
        this.channels = channels;
        // Opus accepts only its fixed rates, so for OGG 44100 Hz becomes 48000 Hz; MP3 keeps the
        // asked rate.
        int sampleRate = useOggFormat ? opusRate(samplingRate) : samplingRate;
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // 100 ms of samples a read
        int readBytes = sampleRate / 10 * channels * 2;
        try {
            // The recorder's buffer holds at least two reads, e.g. 17640 bytes at 44100 Hz mono,
            // so capture can go on while run encodes.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT), 2 * readBytes);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // AudioRecord reports a failed open through its state rather than an exception, so it
            // is turned into one here to reach the cleanup below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialized");
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
            if (useOggFormat) {
                startOpus(sampleRate, bitRate);
            } else {
                startMp3(sampleRate, bitRate, vbrQuality);
            }
            audioRecord.startRecording();
            // startRecording can return without recording, so the state is checked and treated
            // like any other failure.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone not recording");
            }
        } catch (Exception ex) {
            // Undoes whatever was opened: releases the microphone, closes and deletes the partial
            // file, and broadcasts the error code. No shared state has been changed yet, so the
            // service stays stopped.
            ex.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            closeOutput();
            file.delete();
            sendError(ex instanceof IOException ? SDCARD_ACCESS_ERROR : INTERNAL_ERROR);
            return false;
        }
        // Must be set before the thread starts, because run sizes its read buffer from the length
        // of AudioData.data.
        AudioData.data = new byte[readBytes];
        // Stored as current before the thread runs, so a later stop from any instance finds this
        // recording.
        current = this;
        RecorderService.isPaused = false;
        RecorderService.state = RecorderService.STATE_RECORDING;
        RecorderService.setFilePath(file.getAbsolutePath());
        running = true;
        thread = new Thread(this, "AudioRecorder");
        thread.start();
        // The context gets level callbacks only if it implements AudioSampleListener; otherwise
        // the input thread gets a null listener.
        AudioSampleListener listener = context instanceof AudioSampleListener ? (AudioSampleListener) context : null;
        inputThread = new AudioInputThread(listener, audioRecord);
        inputThread.start();
        // Announces the start; the matching false is sent by run when it ends.
        sendRecording(true);
        return true;
    }

    /** Stops the recording that goes on, whichever recorder started it, once its file is complete. */
    public void stop() {
        AudioRecorder recorder = current;
        if (recorder == null) {
            return;
        }
        // Cleared before waiting, so a second stop call returns at once instead of joining the
        // same thread again.
        current = null;
        recorder.running = false;
        try {
            // join waits until run has flushed the encoder and closed the file.
            recorder.thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // releases the AudioRecord
        recorder.inputThread.stop();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[AudioData.data.length];
        short[] samples = new short[buffer.length / 2];
        try {
            while (running) {
                // Blocking read of up to 100 ms of audio; a negative result is an AudioRecord
                // error code.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IllegalStateException("microphone read error " + read);
                }
                if (read == 0) {
                    continue;
                }
                // A copy trimmed to the bytes read is published for the level meter even while
                // paused, so the meter keeps moving.
                AudioData.data = Arrays.copyOf(buffer, read);
                // While paused the audio is dropped, so the paused span is simply absent from the
                // file.
                if (!RecorderService.isPaused) {
                    // The 16-bit PCM arrives as little-endian bytes; read / 2 is the number of
                    // samples, counting both channels when stereo.
                    ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, read / 2);
                    if (opusEncoder != null) {
                        encodeOpus(samples, read / 2);
                    } else {
                        encodeMp3(samples, read / 2);
                    }
                }
            }
            // The encoder is finished before the stream closes: the OpusFile is closed to end the
            // Ogg stream, and lame_encode_flush returns the MP3 data LAME still holds.
            if (opusFile != null) {
                opusFile.close();
            } else {
                int n = lame.lame_encode_flush(lameFlags, mp3Buffer, 0, mp3Buffer.length);
                out.write(mp3Buffer, 0, n);
                lame.lame_close(lameFlags);
            }
            out.close();
        } catch (Exception ex) {
            // On a failure the file is closed as it stands and the error broadcast; the code below
            // still runs, so the shared state returns to stopped and listeners hear that the
            // recording ended.
            ex.printStackTrace();
            closeOutput();
            sendError(ex instanceof IOException ? SDCARD_ACCESS_ERROR : INTERNAL_ERROR);
        }
        audioRecord.stop();
        RecorderService.state = RecorderService.STATE_STOPPED;
        RecorderService.isPaused = false;
        sendRecording(false);
    }

    /** A LAME encoder with the jump3r modules it needs wired together, id3 among them. */
    public static Lame newLame(ID3Tag id3) {
        // jump3r splits LAME into modules that hold references to each other, so each one is
        // created once and handed the others it calls. id3 comes from the caller so it can set up
        // tags on the same instance, as startMp3 does.
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }

    private void startMp3(int sampleRate, int bitRate, float vbrQuality) throws IOException {
        ID3Tag id3 = new ID3Tag();
        lame = newLame(id3);
        lameFlags = lame.lame_init();
        lameFlags.num_channels = channels;
        lameFlags.in_samplerate = sampleRate;
        lameFlags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        lameFlags.brate = bitRate;
        // LAME's quality runs from 0 (best) to 9
        lameFlags.quality = Math.round((1f - vbrQuality) * 9f);
        id3.id3tag_init(lameFlags);
        lameFlags.write_id3tag_automatic = false;
        // a constant bit rate stream needs no header frame, which only a seekable file could fill in
        lameFlags.bWriteVbrTag = false;
        // A negative result means LAME rejected the settings; the exception reaches the catch in
        // startRecording and is reported as INTERNAL_ERROR.
        if (lame.lame_init_params(lameFlags) < 0) {
            throw new IllegalArgumentException("MP3 settings refused");
        }
        // Sized by LAME's worst-case rule of 1.25 times the samples plus 7200 bytes, for one 100
        // ms read: at 44100 Hz that is 4410 * 5 / 4 + 7200 = 12712 bytes. The final flush reuses
        // this buffer.
        mp3Buffer = new byte[sampleRate / 10 * 5 / 4 + 7200];
    }

    private void encodeMp3(short[] samples, int count) throws IOException {
        // samples is interleaved, so frames counts samples per channel.
        int frames = count / channels;
        int[] left = new int[frames];
        int[] right = new int[frames];
        for (int i = 0; i < frames; i++) {
            // Shifting left by 16 scales each 16-bit sample to the full int range that
            // lame_encode_buffer_int takes. The right channel reads the last sample of each frame,
            // which for mono is the same sample as the left.
            left[i] = samples[i * channels] << 16;
            right[i] = samples[i * channels + channels - 1] << 16;
        }
        int n = lame.lame_encode_buffer_int(lameFlags, left, right, frames, mp3Buffer, 0, mp3Buffer.length);
        // A negative count is a LAME error code; otherwise n bytes are ready, and n may be zero
        // while LAME gathers a full frame.
        if (n < 0) {
            throw new IllegalStateException("MP3 encoder error " + n);
        }
        out.write(mp3Buffer, 0, n);
    }

    private static int opusRate(int samplingRate) {
        // Picks the first listed rate not below the asked one, e.g. 22050 gives 24000 and 44100
        // gives 48000; rates above 48000 fall back to 48000.
        for (int rate : OPUS_RATES) {
            if (rate >= samplingRate) {
                return rate;
            }
        }
        return 48000;
    }

    private void startOpus(int sampleRate, int bitRate) throws Exception {
        opusEncoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
        opusEncoder.setBitrate(bitRate * 1000);
        // 20 ms frames; Ogg granule positions count 48 kHz samples
        opusFrame = new short[sampleRate / 50 * channels];
        opusPacket = new byte[4000];
        // Fixed at 960 because a 20 ms frame is 960 samples at 48 kHz, whatever rate is encoded.
        granulePerFrame = 960;
        OpusInfo info = new OpusInfo();
        info.setSampleRate(sampleRate);
        info.setNumChannels(channels);
        // The pre-skip is also counted at 48 kHz, so the encoder's lookahead in input samples is
        // scaled by 48000 / sampleRate, a whole number for every Opus rate, e.g. 3 at 16000 Hz.
        info.setPreSkip(opusEncoder.getLookahead() * (48000 / sampleRate));
        granulePosition = info.getPreSkip();
        opusFile = new OpusFile(out, info, new OpusTags());
    }

    private void encodeOpus(short[] samples, int count) throws Exception {
        int i = 0;
        // Copies samples into opusFrame in pieces that never overrun it. Each time the frame fills
        // it is encoded and emptied, and any remainder waits for the next call; one 4800-sample
        // read at 48000 Hz mono fills exactly five frames.
        while (i < count) {
            int n = Math.min(count - i, opusFrame.length - opusFrameFill);
            System.arraycopy(samples, i, opusFrame, opusFrameFill, n);
            opusFrameFill += n;
            i += n;
            if (opusFrameFill == opusFrame.length) {
                // The frame size passed is in samples per channel. size is the packet's byte
                // length, and the packet is copied out because opusPacket is reused.
                int size = opusEncoder.encode(opusFrame, 0, opusFrame.length / channels, opusPacket, 0, opusPacket.length);
                OpusAudioData packet = new OpusAudioData(Arrays.copyOf(opusPacket, size));
                // Each packet's granule position marks the end of its audio.
                granulePosition += granulePerFrame;
                packet.setGranulePosition(granulePosition);
                opusFile.writeAudioData(packet);
                opusFrameFill = 0;
            }
        }
    }

    /**
     * Used on the failure paths, where a close error is only printed so it cannot hide the first
     * error.
     */
    private void closeOutput() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendRecording(boolean isRecording) {
        // Both messages share one action. RecorderService stops watching only on is_recording
        // false, so an error broadcast on its own leaves it running.
        Intent intent = new Intent("com.android.misoundrecorder.broadcast");
        intent.putExtra("is_recording", isRecording);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendError(int errorCode) {
        Intent intent = new Intent("com.android.misoundrecorder.broadcast");
        intent.putExtra("error_code", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
