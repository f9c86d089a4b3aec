/*
 * End-to-end tests of the main recording screen, plus static helpers other tests import: feedTone
 * installs a real-time synthetic microphone, sleep and idle pace real and looper time, and
 * mp3Seconds measures an encoded file. Each test launches MainActivity, mostly with permissions
 * granted, clicks its views and checks files, labels, dialogs, notifications and the static state
 * of RecorderService. setUp mounts storage with about 1 GB free and installs the tone; tearDown
 * stops a recording still running and clears the static file path, since that state outlives the
 * activity. Recording tests sleep in real time because the tone is produced at real speed.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.AudioRecorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.util.AdGate;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.speech.levelmeter.BarLevelDrawable;
import com.lib.rate.RateDialogAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity from the latest launch; click, text and visibility all act on it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeBlocks(256000); // 1,048,576,000 bytes of 4096-byte blocks
        feedTone(8000);
    }

    @After
    public void tearDown() {
        if (RecorderService.isRecording()) {
            click(R.id.btn_record);
        }
        RecorderService.setFilePath(null);
    }

    /**
     * Registers 300000 total blocks with the given count as both free and available; tests call it
     * mid-recording to simulate a full disk.
     */
    static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300000, blocks, blocks);
    }

    /**
     * A 440 Hz tone delivered in real time, as a microphone with a 200 ms buffer gives it: what a
     * slow reader leaves longer is lost. The provider is asked at every read.
     */
    static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * record is the AudioRecord being served, start the moment it was first served, and
         * samples the index of the next sample to produce.
         */
        final int amplitude;
        AudioRecord record;
        long start;
        long samples;

        ToneSource(int amplitude) {
            this.amplitude = amplitude;
        }

        /**
         * Passed as the source provider: the first read from a new AudioRecord restarts the clock
         * and sample count, so each recording starts its tone at time zero, while reads from the
         * same record keep their position.
         */
        ToneSource of(AudioRecord record) {
            if (this.record != record) {
                this.record = record;
                start = System.nanoTime();
                samples = 0;
            }
            return this;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            int rate = record.getSampleRate();
            // Jumps ahead to at most 200 ms behind real time, dropping samples a slow reader never
            // collected; e.g. at 8000 Hz, one second after start the position is at least 8000 -
            // 1600 = 6400.
            samples = Math.max(samples, (System.nanoTime() - start) * rate / 1_000_000_000L - rate / 5);
            // Writes size/2 mono 16-bit samples, low byte first, filling exactly size bytes.
            for (int i = 0; i < size / 2; i++, samples++) {
                int s = (int) (amplitude * Math.sin(2 * Math.PI * 440 * samples / rate));
                data[offset + 2 * i] = (byte) s;
                data[offset + 2 * i + 1] = (byte) (s >> 8);
            }
            // Milliseconds until the last produced sample is due in real time; sleeping until then
            // makes a fast reader wait like a real microphone, e.g. 1600 samples at 8000 Hz are
            // due 200 ms after start.
            long waitMs = (start + samples * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000;
            if (waitMs > 0) {
                sleep(waitMs);
            }
            // The full requested size is reported as read on every call.
            return size;
        }
    }

    /**
     * Each call builds a fresh source, so the clock and position restart; setSourceProvider hands
     * each AudioRecord to of.
     */
    public static void feedTone(int amplitude) {
        ToneSource source = new ToneSource(amplitude);
        ShadowAudioRecord.setSourceProvider(source::of);
    }

    /**
     * Lets callers sleep without handling the checked exception; an interrupt is rethrown as a
     * RuntimeException.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main-looper tasks already due, without advancing the looper's clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without granted permissions the activity stays locked, as m1 checks; setup drives the
     * activity through create, start and resume before idle runs what it posted.
     */
    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles after the click so handlers it posts have run before the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Records for the given time, stops, closes the rename dialog and returns the file. */
    private File record(long ms) {
        click(R.id.btn_record);
        sleep(ms);
        click(R.id.btn_record);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        return new File(RecorderService.getFilePath());
    }

    /** Seconds of audio in an MP3 file, found by walking its frame headers; checks the bit rate. */
    static double mp3Seconds(File file, int kbps) throws IOException {
        byte[] b;
        try (FileInputStream in = new FileInputStream(file)) {
            b = in.readAllBytes();
        }
        // Layer III bit rates in kbps by the four-bit index: rates1 for MPEG-1, rates2 for MPEG-2
        // and 2.5; index 0 is free format.
        int[] rates1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // Sample rates by the two version bits (row 0 MPEG-2.5, row 1 reserved, row 2 MPEG-2, row
        // 3 MPEG-1) and the two rate bits.
        int[][] hz = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        double seconds = 0;
        int pos = 0;
        // Each header must sit exactly where the previous frame ended, so stray bytes or a wrongly
        // sized frame fail the sync check.
        while (pos + 4 <= b.length) {
            assertTrue("frame sync at " + pos, (b[pos] & 0xFF) == 0xFF && (b[pos + 1] & 0xE0) == 0xE0);
            int version = (b[pos + 1] >> 3) & 3;
            int rate = (version == 3 ? rates1 : rates2)[(b[pos + 2] >> 4) & 15];
            int sampleRate = hz[version][(b[pos + 2] >> 2) & 3];
            assertEquals(kbps, rate);
            int samples = version == 3 ? 1152 : 576;
            // Frame length is samples/8 * bit rate / sample rate plus one padding byte; e.g.
            // MPEG-1 at 128 kbps and 44100 Hz gives 144 * 128000 / 44100 = 417 bytes, or 418 when
            // padded.
            pos += samples / 8 * rate * 1000 / sampleRate + ((b[pos + 2] >> 1) & 1);
            // Each frame adds its fixed sample count as time, 1152 / 44100, about 26 ms, for
            // MPEG-1 at 44.1 kHz.
            seconds += (double) samples / sampleRate;
        }
        // The walk must end exactly at the file's end, so a truncated last frame or trailing bytes
        // fail here.
        assertEquals(b.length, pos);
        return seconds;
    }

    @Test
    public void m1_lockOverlayUntilPermissionsGranted_dontAskAgainLeadsToSettings() {
        launch(false);
        assertEquals(View.VISIBLE, visibility(R.id.lock_permiss_layout));
        assertEquals(9978, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(9978, new String[0], new int[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started;
        // Other activities may have been started first, so the queue is drained until the settings
        // intent appears.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(9978, new String[0], new int[0]);
        assertEquals(View.GONE, visibility(R.id.lock_permiss_layout));
    }

    @Test
    public void m2m3_recordsToneToMp3_pausedTimeLeftOut_meterAndTimerMove() throws Exception {
        launch(true);
        click(R.id.btn_record);
        long started = System.nanoTime();
        assertTrue(RecorderService.isRecording());
        String path = RecorderService.getFilePath();
        // The generated name is four digits then five two-digit groups joined by underscores, in
        // the recording folder.
        assertTrue(path, path.matches(SoundRecorderPreferenceActivity.getRecordingDir(app)
                + "/\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
        assertEquals(path, text(R.id.recoder_status));
        sleep(1200);
        idle(); // the meter's first update may still come from the silence before the first read
        sleep(100);
        idle();
        BarLevelDrawable meter = activity.findViewById(R.id.bar_level_drawable_view);
        assertTrue("level " + meter.getLevel(), meter.getLevel() > 0.5);
        assertNotEquals("00:00", text(R.id.recoder_timer));
        // Recorded time runs from the first click to the pause click; the paused stretch is left
        // out.
        long recorded = System.nanoTime() - started;
        click(R.id.btn_pause_record);
        String shown = text(R.id.recoder_timer);
        sleep(1500);
        idle();
        // While paused the meter reads exactly zero and the timer text stays as it was.
        assertEquals(0.0, meter.getLevel(), 0);
        assertEquals(shown, text(R.id.recoder_timer));
        click(R.id.btn_pause_record);
        long resumed = System.nanoTime();
        sleep(800);
        recorded += System.nanoTime() - resumed;
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name);
        // The rename dialog proposes the generated name without its extension.
        assertEquals(new File(path).getName().replace(".mp3", ""), name.getText().toString());
        assertEquals(recorded / 1e9, mp3Seconds(new File(path), 128), 0.5);
    }

    @Test
    public void m2_startThatFailsShowsTheErrorAndStopsTheTick() throws IOException {
        launch(true);
        assertTrue(new File(SoundRecorderPreferenceActivity.getRecordingDir(app)).createNewFile());
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        assertEquals(app.getString(R.string.check_your_ad_card),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotEquals(View.VISIBLE, visibility(R.id.btn_pause_record));
        // The timer is read after 100 ms and again 1.1 s later; a tick still scheduled would have
        // changed it.
        sleep(100);
        idle();
        String shown = text(R.id.recoder_timer);
        sleep(1100);
        idle();
        assertEquals(shown, text(R.id.recoder_timer));
    }

    @Test
    public void m2_minuteResyncWithTheFileReleasesItsPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        launch(true);
        click(R.id.btn_record);
        RecorderService.elapsedSeconds = 59;
        sleep(1100);
        idle();
        assertTrue(RecorderService.elapsedSeconds >= 90);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void m3_callPausesAndIdleResumes_notificationWhileRecording() {
        launch(true);
        click(R.id.btn_record);
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built by hand from the exact intent the record click sent.
        assertEquals(3, start.getIntExtra("action_type", 0));
        Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_recording),
                shadowOf(nm).getNotification(62343238).extras.getString("android.text"));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(RecorderService.isPaused);
        // Ringing pauses the recording and going idle resumes it; after stopping, the notification
        // is gone and a new ringing call no longer pauses anything.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(RecorderService.isPaused);
        click(R.id.btn_record);
        idle();
        assertNull(shadowOf(nm).getNotification(62343238));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(RecorderService.isPaused);
    }

    @Test
    public void m4_playsSeeksAndStopsTheLastRecording() {
        launch(true);
        File file = record(300);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        click(R.id.btn_play);
        assertEquals("00:10", text(R.id.tv_recorder_end_time_play));
        SeekBar bar = activity.findViewById(R.id.progressBar_recorder_player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(5000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(R.id.tv_recorder_start_time_play).compareTo("00:05") >= 0);
        click(R.id.btn_play);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Duration.ZERO means nothing is left scheduled on the main looper, so the progress
        // updates ended with playback.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A fresh play runs past the 10 s end; on completion the bar hides and the player has
        // reached END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        click(R.id.btn_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void m5_renameRules() throws IOException {
        launch(true);
        File file = record(300);
        assertTrue(new File(file.getParent(), "taken.mp3").createNewFile());
        click(R.id.img_bar_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edt_file_name);
        name.setText("");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
        name.setText("taken");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.title_warning_file_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(file.exists());
        name.setText("talk");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        File renamed = new File(file.getParent(), "talk.mp3");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals(renamed.getAbsolutePath(), text(R.id.recoder_status));
        click(R.id.img_bar_rename);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(renamed.exists());
    }

    @Test
    public void m6_deleteAfterConfirming() {
        launch(true);
        File file = record(300);
        click(R.id.img_bar_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals("00:00", text(R.id.recoder_timer));
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void m7_shareOffersChooserWithTheFile() {
        launch(true);
        File file = record(300);
        click(R.id.img_bar_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void m8_remainingTimeFromFreeSpaceAndBitRate_fullDiskStopsRecording() {
        SoundRecorderPreferenceActivity.setQuality(app, 5); // 64 kbps
        launch(true);
        assertEquals("Remaining: 35:33:20", text(R.id.recoder_remain));
        click(R.id.btn_record);
        setFreeBlocks(0);
        sleep(1100);
        idle();
        assertFalse(RecorderService.isRecording());
        assertEquals(app.getString(R.string.storage_is_full),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(new File(RecorderService.getFilePath()).length() > 0);
    }

    @Test
    public void m9_opensSettingsAndTheList() {
        launch(true);
        click(R.id.img_bar_settings);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btn_play_list);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void m10_removeAdsEndsUnpaidAndAdsStay() {
        launch(true);
        LinearLayout ads = activity.findViewById(R.id.ln_ads);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        click(R.id.img_remove_ads);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        idle();
        assertFalse(AdGate.isAdsRemoved(app));
        assertEquals(View.VISIBLE, visibility(R.id.img_remove_ads));
    }

    @Test
    public void m11_rateAtThirdOpen_buyProAtFourthLaunch_countSentToAnalytics() {
        for (int i = 1; i <= 4; i++) {
            launch(true);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(i == 3, started != null
                    && RateDialogAct.class.getName().equals(started.getComponent().getClassName()));
            // The latest alert dialog is null until one has been shown, hence the null check
            // before isShowing.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(i == 4, dialog != null && dialog.isShowing());
        }
        assertEquals(app.getString(R.string.msg_buy_pro),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("4", FirebaseAnalytics.getInstance(app).getUserProperty("uer_pro_rating_config"));
    }
}
