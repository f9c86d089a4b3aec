/*
 * Robolectric tests of the audio editor, each starting RingtoneEditActivity with an intent whose
 * data is a file path, or "record". setUp makes every ShadowMediaPlayer report 30 s, collects each
 * player's shadow into players in creation order, installs LegacyMediaStore under the "media"
 * authority, sets the rate open count to 3, and encodes two tone MP3s once into static fields.
 * Loading happens off the main thread, so open() and errorOf() poll with waitFor, sleeping and
 * idling the main looper until the waveform and player are ready or a new alert is shown. Tests
 * then act through clicks, typed times, touch and key events, and check WaveformView positions,
 * drawables, player shadows, media store rows and broadcasts.
 */
package com.milelia.ringdroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.util.PlayerKeys;
import com.lib.rate.RatePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The editor's jobs E1–E6, each started as another app starts it: an explicit intent with the file's path. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {
    /**
     * Static so the tones are encoded only once for the whole class; setUp fills them on first
     * use.
     */
    private static byte[] long30;
    private static byte[] short5;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized, so players added from any thread and reads by the test thread do not race.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private File dir;
    private LegacyMediaStore mediaStore;
    private ActivityController<RingtoneEditActivity> controller;

    /**
     * The media store as an app targeting API 23 sees it: a row keeps the file path (_data) it is
     * given. (Robolectric's own refuses _data, as the store does for apps targeting API 29 on.)
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows in insert order; row n holds the values inserted n-th.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first insert gets id 1; query subtracts 1 to
            // find it.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Ignores projection, selection and order, and returns one DATA cell for the row the
            // Uri's id names; an id with no row throws IndexOutOfBoundsException.
            cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri) - 1).get(MediaStore.MediaColumns.DATA)});
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // Every data source reports 30000 ms with no preparation delay, whatever the file's real
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Creation order lets players.get(0) be the first player of a test and players.get(before)
        // the one a given open makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        dir = new File(SoundRecorderPreferenceActivity.getRecordingDir(app));
        dir.mkdirs();
        // Registered under the "media" authority, so MediaStore Uris resolve to this provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        // A count of 3 keeps the guide from opening on launch; e5 shows count 2 opens it.
        RatePrefs.setOpenCount(app, 3);
        if (long30 == null) {
            // A 30 s and a 5 s tone; e1's info line confirms 44100 Hz and 128 kbps.
            long30 = ToneMp3.encode(44100, 128, 0, 30);
            short5 = ToneMp3.encode(44100, 128, 0, 5);
        }
    }

    private String file(String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of a 5 ms real sleep plus a main-looper idle, so results posted from
        // background work get delivered; the final assert fails the test if done never holds.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private RingtoneEditActivity start(String data) {
        // A bare path parsed as a Uri has no scheme and keeps the path as its path part.
        Intent intent = new Intent(app, RingtoneEditActivity.class).setData(Uri.parse(data));
        controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the file and waits for its waveform and its player. */
    private RingtoneEditActivity open(String path) throws InterruptedException {
        // Counts players first so this open's player is players.get(before) and not one left from
        // an earlier open.
        int before = players.size();
        RingtoneEditActivity a = start(path);
        waitFor(() -> waveform(a).isInitialized() && players.size() > before
                && players.get(before).getState() == ShadowMediaPlayer.State.PREPARED);
        idle(250); // the time fields refresh every 200 ms
        return a;
    }

    private String errorOf(String path) throws InterruptedException {
        // Kept by identity so the wait ends only when a different alert appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(path);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static WaveformView waveform(Activity a) {
        return a.findViewById(R.id.waveform);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(Activity a, String start, String end) {
        // Start is set before end, and each field gets focus before its text changes, as typing
        // would.
        for (int id : new int[]{R.id.starttext, R.id.endtext}) {
            EditText field = a.findViewById(id);
            field.requestFocus();
            field.setText(id == R.id.starttext ? start : end);
        }
    }

    private static void touch(View v, int action, long time, float x) {
        // The event's time is its event time and y is fixed at 10; spacing events in time lets
        // velocity be measured, so a fast move ends in a fling.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static int resOf(Drawable d) {
        // The drawable's source resource id, compared against R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    private static double seconds(SoundFile sf) {
        // Length in seconds from frames × samples per frame ÷ sample rate; for example 1148 frames
        // of 1152 samples at 44100 Hz give about 29.99 s.
        return (double) sf.getNumFrames() * sf.getSamplesPerFrame() / sf.getSampleRate();
    }

    @Test
    public void e1_opensWithProgressInfoAndFirst15Seconds_badFilesGiveTheirErrors() throws Exception {
        RingtoneEditActivity a = open(file("long.mp3", long30));
        // A progress dialog was shown while the file loaded.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        String info = text(a, R.id.info);
        // The info splits on ", " into format, sample rate, bit rate and length, e.g. "MP3, 44100
        // Hz, 128 kbps, 30.0… s"; the fourth part's number must be about 30.
        assertTrue(info, info.startsWith("MP3, 44100 Hz, 128 kbps, ") && info.endsWith(" s"));
        assertEquals(30, Double.parseDouble(info.split(", ")[3].split(" ")[0]), 0.1);
        // A file longer than 15 s opens with 0.00 to 15 s selected.
        assertEquals("0.00", text(a, R.id.starttext));
        assertEquals(15, Double.parseDouble(text(a, R.id.endtext)), 0.03);

        RingtoneEditActivity b = open(file("short.mp3", short5));
        // A 5 s file is selected whole: the end field equals the length in the info line.
        assertEquals(text(b, R.id.info).split(", ")[3], text(b, R.id.endtext) + " s");

        // An unknown extension gives its error plus the extension, a missing one its own error,
        // and unreadable content the read error.
        assertEquals(app.getString(R.string.bad_extension_error) + " txt", errorOf(file("notes.txt", long30)));
        assertEquals(app.getString(R.string.no_extension_error), errorOf(file("noext", long30)));
        assertEquals(app.getString(R.string.read_error), errorOf(file("broken.mp3", "not audio".getBytes())));
    }

    @Test
    public void e2_selectionFollowsTypingStepsMarkersDragAndZoom() throws Exception {
        RingtoneEditActivity a = open(file("long.mp3", long30));
        WaveformView w = waveform(a);
        // A typed end of 99 s, past the audio, stops at the waveform's last position.
        select(a, "5.00", "99");
        assertEquals(w.secondsToPixels(5), w.getStart());
        assertEquals(w.maxPos(), w.getEnd()); // a typed end past the audio stops at its end
        select(a, "5.00", "10.00");
        // Each step button moves by 0.01 s: start 5.00 to 5.01, end 10.00 to 9.99.
        a.findViewById(R.id.start_time_ahead).performClick();
        a.findViewById(R.id.end_time_back).performClick();
        assertEquals("5.01", text(a, R.id.starttext));
        assertEquals(w.secondsToPixels(5.01), w.getStart());
        assertEquals(w.secondsToPixels(9.99), w.getEnd());

        MarkerView startMarker = a.findViewById(R.id.startmarker);
        MarkerView endMarker = a.findViewById(R.id.endmarker);
        int s0 = w.getStart();
        int e0 = w.getEnd();
        // Dragging the start marker 30 px moves both ends by 30, keeping the selection's length.
        touch(startMarker, MotionEvent.ACTION_DOWN, 0, 100);
        touch(startMarker, MotionEvent.ACTION_MOVE, 500, 130);
        touch(startMarker, MotionEvent.ACTION_UP, 1000, 130);
        assertEquals(s0 + 30, w.getStart()); // the start marker carries the selection
        assertEquals(e0 + 30, w.getEnd());
        // A right key moves the end one pixel.
        endMarker.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(e0 + 31, w.getEnd());
        // A left key with repeat count 4 moves it 5 pixels back, from e0+31 to e0+26.
        endMarker.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 4));
        assertEquals(e0 + 26, w.getEnd()); // held key: a growing step

        int o0 = w.getOffset();
        // Dragging the waveform 100 px left scrolls the offset 100 px right.
        touch(w, MotionEvent.ACTION_DOWN, 2000, 200);
        touch(w, MotionEvent.ACTION_MOVE, 2500, 100);
        assertEquals(o0 + 100, w.getOffset());
        touch(w, MotionEvent.ACTION_UP, 3000, 100);
        // A 200 px move within 20 ms ends as a fling, so the offset keeps growing past the drag's
        // own o0+200.
        touch(w, MotionEvent.ACTION_DOWN, 4000, 300);
        touch(w, MotionEvent.ACTION_MOVE, 4010, 200);
        touch(w, MotionEvent.ACTION_UP, 4020, 100);
        assertTrue(w.getOffset() > o0 + 200); // the fling carries on

        int frames = w.maxPos();
        double startSeconds = w.pixelsToSeconds(w.getStart());
        ImageView zoomIn = a.findViewById(R.id.zoom_in);
        ImageView zoomOut = a.findViewById(R.id.zoom_out);
        // Each zoom-in doubles the positions; three steps reach 8× and disable the button, so the
        // further clicks change nothing.
        zoomIn.performClick();
        assertEquals(2 * frames, w.maxPos());
        for (int i = 0; i < 4; i++) zoomIn.performClick();
        assertFalse(zoomIn.isEnabled());
        assertEquals(8 * frames, w.maxPos());
        // Zooming keeps the start at the same time, within 0.03 s.
        assertEquals(startSeconds, w.pixelsToSeconds(w.getStart()), 0.03);
        // Four zoom-outs from 8× reach half the first scale, disable the button, and the fifth
        // click does nothing.
        for (int i = 0; i < 5; i++) zoomOut.performClick();
        assertFalse(zoomOut.isEnabled());
        assertEquals(frames / 2, w.maxPos());
    }

    @Test
    public void e3_playsFromTheStartMarkerAndPreviewsEachMode() throws Exception {
        RingtoneEditActivity a = open(file("long.mp3", long30));
        WaveformView w = waveform(a);
        select(a, "5.00", "10.00");
        Button play = a.findViewById(R.id.play);
        // Play switches the button's drawable and starts the first player; a second tap stops
        // both.
        play.performClick();
        assertEquals(R.drawable.editor_play_playing, resOf(play.getBackground()));
        assertTrue(players.get(0).isReallyPlaying());
        play.performClick();
        assertEquals(R.drawable.editor_play_idle, resOf(play.getBackground()));
        assertFalse(players.get(0).isReallyPlaying());

        ImageView preview = a.findViewById(R.id.play_preview);
        SeekBar bar = a.findViewById(R.id.seekbar_preview);
        // The file length, the start and the selection length, all in ms at the current zoom.
        int total = w.pixelsToMillisecs(w.maxPos());
        int start = w.pixelsToMillisecs(w.getStart());
        int selection = w.pixelsToMillisecs(w.getEnd()) - start;
        // In the mode set on opening, preview toggles between its previewing and idle drawables.
        preview.performClick();
        assertEquals(R.drawable.editor_preview_previewing, resOf(preview.getDrawable()));
        preview.performClick();
        assertEquals(R.drawable.editor_preview_idle, resOf(preview.getDrawable()));

        // With the middle removed, the preview timeline is the file without the selection: total −
        // selection.
        a.findViewById(R.id.btn_middle).performClick();
        preview.performClick();
        assertEquals(total - selection, bar.getMax());
        // Seeking to start + 2000 ms lands past the removed part, yet the bar stays within 150 ms
        // of it, so the second part plays on the joined timeline.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, start + 2000, true);
        idle(100);
        assertEquals(start + 2000, bar.getProgress(), 150); // the second part plays on the combined timeline

        // Switching to duplicate stops the preview; its timeline holds the selection twice: total
        // + selection.
        a.findViewById(R.id.btn_duplicate).performClick();
        assertEquals(R.drawable.editor_preview_idle, resOf(preview.getDrawable()));
        preview.performClick();
        assertEquals(total + selection, bar.getMax());
    }

    @Test
    public void e3_middleRemovedPreviewPlaysOnFromTheSelectionEndToTheFileEnd() throws Exception {
        String path = file("long.mp3", long30);
        // Each file descriptor source becomes "byte " plus its offset, so a player's data source
        // shows the byte offset it was opened at.
        DataSource.setFileDescriptorTransform((fd, offset) -> "byte " + offset);
        RingtoneEditActivity a = open(path);
        WaveformView w = waveform(a);
        select(a, "10.00", "14.00");
        a.findViewById(R.id.btn_middle).performClick();
        a.findViewById(R.id.play_preview).performClick();
        ShadowMediaPlayer first = players.get(players.size() - 1);
        // The first part plays from byte 0.
        assertEquals(DataSource.toDataSource("byte 0"), first.getDataSource());
        // Completing the first part creates a new player for the rest.
        first.invokeCompletionListener();
        ShadowMediaPlayer second = players.get(players.size() - 1);
        assertTrue(second != first);
        // The second player starts at the seekable byte offset of the selection's end frame,
        // worked out here with SoundFile itself.
        int endFrame = w.secondsToFrames(w.pixelsToMillisecs(w.getEnd()) * .001);
        assertEquals(DataSource.toDataSource("byte " + SoundFile.create(path, null).getSeekableFrameOffset(endFrame)),
                second.getDataSource());
        assertTrue(second.isReallyPlaying());
    }

    @Test
    public void e3_rewindAndFastForwardKeepToThePlayedRange() throws Exception {
        RingtoneEditActivity a = open(file("long.mp3", long30));
        select(a, "5.00", "8.00");
        // The player is opened at 5.00 s, so its raw position counts from there.
        a.findViewById(R.id.play).performClick(); // the player holds 5.00 s onward
        // Rewind goes to the start of the played range, raw 0.
        a.findViewById(R.id.rew).performClick();
        idle(0);
        assertEquals(0, players.get(0).getCurrentPositionRaw());
        // Fast forward goes no further than the range's end, 3 s after 5.00, within 30 ms.
        a.findViewById(R.id.ffwd).performClick();
        idle(0);
        assertEquals(3000, players.get(0).getCurrentPositionRaw(), 30);
    }

    @Test
    public void e4_savesEachModeAsANewRegisteredFileAndTellsTheList() throws Exception {
        String in = file("voice.mp3", long30);
        // The input's real length, read with SoundFile, not the shadow's 30 s.
        double total = seconds(SoundFile.create(in, null));
        List<String> saved = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra(PlayerKeys.EXTRA_FILE_PATH));
            }
        }, new IntentFilter("notify_edit_file_success"));
        int[] modes = {R.id.btn_trim, R.id.btn_middle, R.id.btn_duplicate};
        // With 5.00 to 10.00 selected: trim keeps 5 s, middle removes 5 s, and duplicate adds 5 s.
        double[] lengths = {5, total - 5, total + 5};
        int[] kinds = {R.id.save_kind_alarm, R.id.save_kind_notification, R.id.save_kind_ringtone};
        String[] columns = {MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_RINGTONE};
        // "clip" is taken by the first save, so later saves get _1 and _2 suffixes.
        String[] names = {"clip.mp3", "clip_1.mp3", "clip_2.mp3"};
        for (int i = 0; i < 3; i++) {
            RingtoneEditActivity a = open(in);
            select(a, "5.00", "10.00");
            a.findViewById(modes[i]).performClick();
            a.findViewById(R.id.btn_save_preview).performClick();
            SaveNameDialog dialog = (SaveNameDialog) ShadowDialog.getLatestDialog();
            EditText name = dialog.findViewById(R.id.save_name);
            // The name field starts with the input's name without extension.
            assertEquals("voice", name.getText().toString());
            name.setText("clip");
            ((RadioButton) dialog.findViewById(kinds[i])).setChecked(true);
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Saving runs off the main thread and ends by finishing the activity.
            waitFor(a::isFinishing);
            idle(0);

            File out = new File(dir, names[i]);
            // Each output has the expected length within 0.03 s, was registered with its path and
            // chosen kind, not as music, and was broadcast to the list.
            assertEquals(lengths[i], seconds(SoundFile.create(out.getPath(), null)), 0.03);
            ContentValues values = mediaStore.rows.get(mediaStore.rows.size() - 1);
            assertEquals(out.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(columns[i]));
            assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            assertEquals(out.getPath(), saved.get(i));
        }
        // The last saved file opens and loads as audio again.
        assertTrue(waveform(open(new File(dir, "clip_2.mp3").getPath())).isInitialized());

        RingtoneEditActivity a = open(in);
        // An empty selection, 5.00 to 5.00, fails with the too-small error once the save is
        // confirmed.
        select(a, "5.00", "5.00");
        a.findViewById(R.id.btn_save_preview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.too_small_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void e5_guideShowsOnTheFirstLaunchesAndFromItsButton() throws Exception {
        String path = file("short.mp3", short5);
        // An open count of 2 shows the guide on launch.
        RatePrefs.setOpenCount(app, 2);
        RingtoneEditActivity a = open(path);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof GuideDialog && guide.isShowing());
        guide.dismiss();
        // The guide button opens a new guide dialog.
        a.findViewById(R.id.btn_guide).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog && ShadowDialog.getLatestDialog() != guide);

        // Neither a count of 3 nor a count of 0 with the app starred shows the guide on launch.
        long guides = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GuideDialog).count();
        RatePrefs.setOpenCount(app, 3);
        open(path);
        RatePrefs.setOpenCount(app, 0);
        RatePrefs.setStarred(app, true);
        open(path);
        assertEquals(guides, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GuideDialog).count());
    }

    @Test
    public void e6_recordAsksTheSystemRecorderAndEditsItsRecording() throws Exception {
        // The data "record" makes the editor ask for a recording with RECORD_SOUND_ACTION.
        RingtoneEditActivity a = start("record");
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, asked.intent.getAction());

        String path = file("recorded.mp3", short5);
        ContentValues recording = new ContentValues();
        recording.put(MediaStore.MediaColumns.DATA, path);
        // The insert goes to LegacyMediaStore, so the returned Uri resolves back to the file's
        // path.
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, recording);
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> waveform(a).isInitialized());
        idle(250);
        // The recorded 5 s file is selected whole.
        assertEquals(5, Double.parseDouble(text(a, R.id.endtext)), 0.1);
    }

    @Test
    public void e7_leavingEndsTheTimeAndProgressRefreshes() throws Exception {
        RingtoneEditActivity a = open(file("long.mp3", long30));
        // With a preview running, back and the full lifecycle end leave no main-looper task a
        // second later, so the 200 ms refreshes stopped.
        a.findViewById(R.id.play_preview).performClick();
        a.findViewById(R.id.btn_back).performClick();
        controller.pause().stop().destroy();
        idle(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
