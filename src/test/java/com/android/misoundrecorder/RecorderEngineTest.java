/*
 * Exercises the recording engine below the UI: each test starts recordings through fresh
 * AudioRecorder instances fed by a synthetic tone, then inspects the written files, the local
 * broadcasts and the static state of RecorderService. setUp marks external storage as mounted,
 * installs the tone source and gathers every broadcast on the two recorder actions into one shared
 * list, which tests read for error codes and call states. tearDown stops any recording still
 * running through yet another AudioRecorder, so a failed test does not leave the next one
 * recording. Durations are measured in real wall-clock time and checked with tolerances.
 */
package com.android.misoundrecorder;

import static com.app.studio.voicerecord.MainActivityTest.feedTone;
import static com.app.studio.voicerecord.MainActivityTest.idle;
import static com.app.studio.voicerecord.MainActivityTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent delivered to the receiver from setUp, in arrival order; tests read the first
     * entry for a start error and the last for the newest call state.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the microphone with the generated tone for each AudioRecord created afterwards;
        // 8000 is the peak of the 16-bit samples.
        feedTone(8000);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // One receiver serves both actions, so recording errors and relayed call states land in
        // the same list.
        lbm.registerReceiver(receiver, new IntentFilter("com.android.misoundrecorder.broadcast"));
        lbm.registerReceiver(receiver, new IntentFilter("com.android.misoundrecorder.broadcast.call.listener"));
    }

    @After
    public void tearDown() {
        new AudioRecorder(app).stop();
    }

    /**
     * Creates the folder when missing; a test that never calls this gets no folder, which the
     * missing-folder test relies on.
     */
    private File recordingDir() {
        File dir = new File(SoundRecorderPreferenceActivity.getRecordingDir(app));
        dir.mkdirs();
        return dir;
    }

    /**
     * Only name, extension, sample rate and the ogg flag vary between tests; the remaining
     * startRecording arguments are fixed here. Returns whether the start succeeded.
     */
    private boolean start(String name, String extension, int rate, boolean ogg) {
        return new AudioRecorder(app).startRecording(name, extension, -1L, rate, 1, 64, 16, 0.7f, ogg);
    }

    @Test
    public void ogg_isOpusAtAnOpusRate_pauseLeftOut_aLaterRecorderStopsIt() throws Exception {
        recordingDir();
        assertTrue(start("talk", ".ogg", 44100, true));
        long started = System.nanoTime();
        sleep(600);
        long recorded = System.nanoTime() - started;
        // The pause is toggled through the static flag alone, with no service instance; the second
        // it covers must not reach the file.
        RecorderService.isPaused = true;
        sleep(1000);
        RecorderService.isPaused = false;
        long resumed = System.nanoTime();
        sleep(600);
        recorded += System.nanoTime() - resumed;
        AudioRecorder later = new AudioRecorder(app);
        later.stop();
        assertFalse(RecorderService.isRecording());
        File file = later.getFile();
        assertEquals(new File(recordingDir(), "talk.ogg"), file);
        OpusFile opus = new OpusFile(file);
        assertEquals(48000, opus.getInfo().getSampleRate());
        long granule = 0;
        // The last packet's granule position is the total sample count at 48 kHz, pre-skip
        // included.
        for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
            granule = packet.getGranulePosition();
        }
        assertEquals(recorded / 1e9, (granule - opus.getInfo().getPreSkip()) / 48000.0, 0.45);

        // An 11025 Hz request must be written at 12000 Hz; later.stop() still stops this recording
        // although a different instance started it.
        assertTrue(start("low", ".ogg", 11025, true));
        sleep(200);
        later.stop();
        assertEquals(12000, new OpusFile(new File(recordingDir(), "low.ogg")).getInfo().getSampleRate());
    }

    @Test
    public void startFailsWithAnErrorWhenTheFolderIsMissing() {
        // No recordingDir() call here, so the folder is absent: start returns false, and once the
        // looper runs the first broadcast carries SDCARD_ACCESS_ERROR and no partial file remains.
        assertFalse(start("lost", ".mp3", 44100, false));
        idle();
        assertFalse(RecorderService.isRecording());
        assertEquals(AudioRecorder.SDCARD_ACCESS_ERROR, broadcasts.get(0).getIntExtra("error_code", 0));
        assertFalse(new File(SoundRecorderPreferenceActivity.getRecordingDir(app), "lost.mp3").exists());
    }

    @Test
    public void storage_freeSpaceCappedBySizeLimit_needsOneSecondAtTheBitRate() throws Exception {
        // Four free blocks of 4096 bytes give the 16384 bytes checked next.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 4, 4);
        StorageMonitor monitor = new StorageMonitor();
        assertEquals(16384, monitor.getAvailableBytes());
        monitor.setEncoding(128, 1);
        // One second at 128 kbps fits in 16384 bytes, while at 160 kbps it needs at least 20000
        // bytes and fails.
        assertTrue(monitor.hasFreeSpace());
        monitor.setEncoding(160, 1);
        assertFalse(monitor.hasFreeSpace());
        File file = new File(recordingDir(), "limited.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        // With 1000 bytes already written and a 5000-byte limit, only 4000 bytes remain, less than
        // the free space; reset drops the limit again.
        monitor.setFileSizeLimit(file, 5000);
        assertEquals(4000, monitor.getAvailableBytes());
        monitor.reset();
        assertEquals(16384, monitor.getAvailableBytes());
    }

    @Test
    public void service_notificationOff_stillPassesCallStates_endsWithTheRecording() {
        SoundRecorderPreferenceActivity.setNotificationEnabled(app, false);
        recordingDir();
        assertTrue(start("call", ".mp3", 44100, false));
        // action_type 3 is the value the main screen's record click sends to the service, as the
        // main activity tests show.
        Service service = Robolectric.buildService(RecorderService.class,
                new Intent(app, RecorderService.class).putExtra("action_type", 3)).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        // The newest broadcast carries the ringing state forwarded from the telephony shadow.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, broadcasts.get(broadcasts.size() - 1).getIntExtra("call_state", -1));
        new AudioRecorder(app).stop();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        int heard = broadcasts.size();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(heard, broadcasts.size());
    }
}
