/*
 * Robolectric tests of the recordings list screen. Each test drives it through real clicks, long
 * presses and dialogs against three MP3 files written into the recordings folder. setUp gives each
 * file a modification time and a duration known to both the metadata retriever shadow and the
 * media player shadow. It also marks the recorder as stopped with the newest file as the current
 * recording, and listens for file-update broadcasts. Tests open the screen with open() or
 * openFromMain(), which keep the controller so tearDown can end the activity. row() lays the
 * ListView out before fetching a child, and AsyncTask work runs inline unless a test swaps the
 * executor.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.util.PlayerKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each ACTION_FILE_UPDATED intent received during a test, in arrival order; the delete test
     * counts them to tell which deletions reached the main screen.
     */
    private final List<Intent> fileUpdates = new ArrayList<>();
    /**
     * Registered in setUp and unregistered in tearDown, so one test's receiver never collects
     * another test's broadcasts.
     */
    private final BroadcastReceiver fileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fileUpdates.add(intent);
        }
    };
    private File dir;
    private File oldest;
    private File middle;
    private File newest;
    /**
     * Set only by open() or openFromMain(); tests that never open the screen leave it null and
     * tearDown skips them.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    /** Three recordings made at different times, the middle one in a sub-folder. */
    @Before
    public void setUp() throws IOException {
        // Runs AsyncTask work on the calling thread, so the list's file scan has finished by the
        // time open() returns; p8 swaps this out to hold the work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dir = new File(SoundRecorderPreferenceActivity.getRecordingDir(app));
        // Modification times of 1000, 2000 and 3000 s fix the newest-first order newest, middle,
        // oldest. Durations of 65 s, 3600 s and 5 s let p1 check both the mm:ss and the hh:mm:ss
        // forms.
        oldest = recording("2024_01_01_10_00_00.mp3", 1000, 65);
        // Kept in a sub-folder so the list has to find recordings below the top folder.
        middle = recording("sub/2024_01_02_10_00_00.mp3", 2000, 3600);
        newest = recording("2024_01_03_10_00_00.mp3", 3000, 5);
        // RecorderService.state is static and outlives a test, so each test starts from stopped.
        RecorderService.state = RecorderService.STATE_STOPPED;
        // The list selects the current recording on opening, so row 0 (newest) starts selected
        // unless a test changes this.
        RecorderService.setFilePath(newest.getPath());
        LocalBroadcastManager.getInstance(app).registerReceiver(fileUpdateReceiver,
                new IntentFilter(PlayerKeys.ACTION_FILE_UPDATED));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(fileUpdateReceiver);
        if (controller != null) {
            // Runs the activity through pause, stop and destroy so handlers and receivers it
            // started end with the test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Writes 3000 zero bytes, which the list shows as "3KB", and gives both the file and its
     * folder the same time, so a sub-folder carries its recording's time.
     */
    static File write(File file, long modifiedSeconds) throws IOException {
        // Creates sub/ for the middle recording; for top-level files the folder already exists or
        // is created here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3000]);
        }
        // setLastModified takes milliseconds: 3000 s becomes 3,000,000 ms, the value p1 formats
        // with java.sql.Date.
        file.setLastModified(modifiedSeconds * 1000);
        file.getParentFile().setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** A recording file whose duration the media framework reports as seconds long. */
    private File recording(String name, long modifiedSeconds, int seconds) throws IOException {
        File file = write(new File(dir, name), modifiedSeconds);
        // The duration is registered twice: under the file's Uri for the metadata retriever, as a
        // millisecond string (3600 becomes "3600000"), and under its path for the media player
        // shadow. Either way the app reads it, it gets the same length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)), 9,
                String.valueOf(seconds * 1000));
        // MediaInfo takes the duration in ms and a preparation delay, here 0, so prepare completes
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayerActivity open() {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // posted list work finish.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        activity = controller.get();
        return activity;
    }

    /** Opens the list the way a user does: the main screen's list button. */
    private MainActivity openFromMain() {
        // Storage mounted, free space set through the main screen's own test helper, and
        // permissions granted, so the main screen starts without a prompt or error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivityTest.setFreeBlocks(256000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Taps the main screen's list button; the intent it started is then fed to buildActivity,
        // so PlayerActivity sees exactly the extras a real launch gives it.
        main.findViewById(R.id.btn_play_list).performClick();
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        activity = controller.get();
        // Returned so p4 can read the main screen's status label after a rename.
        return main;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list_file);
    }

    private View row(int position) {
        ListView list = list();
        // An unlaid ListView has no child views; measuring to exactly 480 by 2000 px and laying
        // out makes it create rows. Three or four rows fit, so the first visible position stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Re-laid on every call so rows reflect adapter changes; getChildAt gives null for a
        // position with no laid-out row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_file_name)).getText().toString();
    }

    /** A button of the bar below the list (the rows hold buttons of the same ids). */
    private View button(int id) {
        // Searching inside rl_bottom_body keeps a row's button of the same id from being found
        // first.
        return activity.findViewById(R.id.rl_bottom_body).findViewById(id);
    }

    private void click(int id) {
        button(id).performClick();
        // Idles after the click so dialogs and posted list updates are in place before the test
        // looks.
        idle();
    }

    /**
     * which is an AlertDialog button constant; the newest dialog must be an AlertDialog.
     */
    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Opens rename from the bottom bar, types newName and presses OK. The dialog is returned so
     * callers can see whether it stayed open (name refused) or closed.
     */
    private Dialog rename(String newName) {
        click(R.id.btn_player_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(newName);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        return dialog;
    }

    @Test
    public void p1_listsNewestFirstWithDetailsAndSelectsCurrentRecording() {
        open();
        // Newest first by modification time, with the sub-folder's recording placed between the
        // other two.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(newest.getName(), name(0));
        assertEquals(middle.getName(), name(1));
        assertEquals(oldest.getName(), name(2));
        View first = row(0);
        // 5 s shows as "00:05"; 3600 s needs the hour field, "01:00:00".
        assertEquals("00:05", ((TextView) first.findViewById(R.id.tv_total_time)).getText().toString());
        assertEquals("01:00:00", ((TextView) row(1).findViewById(R.id.tv_total_time)).getText().toString());
        assertEquals("3KB", ((TextView) first.findViewById(R.id.tv_kb)).getText().toString());
        // The date column matches java.sql.Date's toString of the modification time, 3000 s, in
        // the default time zone.
        assertEquals(new java.sql.Date(3000 * 1000L).toString(),
                ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        // Only the selected row, the current recording, shows its option strip.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_row_option).getVisibility());
        assertTrue(button(R.id.btn_player_delete).isEnabled());
        assertTrue(button(R.id.btn_player_send).isEnabled());
    }

    @Test
    public void p1_currentRecordingAfterSubFolderIsSelected() {
        // oldest sits at position 2, after the sub-folder's entry; selecting it shows that finding
        // the current file's row is not thrown off by the sub-folder.
        RecorderService.setFilePath(oldest.getPath());
        open();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_row_option).getVisibility());
    }

    @Test
    public void p1_emptyFolderDisablesActions() {
        // All three files removed before opening, so the scan finds nothing and every bottom
        // action is disabled.
        oldest.delete();
        middle.delete();
        newest.delete();
        open();
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(button(R.id.btn_player_delete).isEnabled());
        assertFalse(button(R.id.btn_player_edit).isEnabled());
        assertFalse(button(R.id.btn_player_send).isEnabled());
    }

    @Test
    public void p2_playsAndStopsRowInlineAndTapSelects() {
        open();
        // Tapping selects a row: its background becomes opaque 0xFFFF8C00 while the others are 0,
        // fully transparent.
        row(2).performClick();
        assertEquals(0xFFFF8C00, ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());

        // The row's own play button, not the bottom bar's.
        row(1).findViewById(R.id.btn_listview_play).performClick();
        // Advancing the clock 2100 ms runs the progress updates and moves the shadow player to at
        // least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        View playing = row(1);
        // The playing row shows its option strip even though row 2 is the one selected.
        assertEquals(View.VISIBLE, playing.findViewById(R.id.layout_row_option).getVisibility());
        SeekBar bar = (SeekBar) playing.findViewById(R.id.progressBar_player_player);
        // The bar's range is the duration in ms: 3600 s gives 3,600,000.
        assertEquals(3600 * 1000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        // At 2.1 s the elapsed label reads "00:02".
        assertEquals("00:02", ((TextView) playing.findViewById(R.id.tv_player_start_time_play)).getText().toString());
        assertEquals(R.drawable.play_stop,
                shadowOf(playing.findViewById(R.id.btn_listview_play).getBackground()).getCreatedFromResId());

        // A second tap stops playback.
        playing.findViewById(R.id.btn_listview_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.player_play_state,
                shadowOf(row(1).findViewById(R.id.btn_listview_play).getBackground()).getCreatedFromResId());
        // Two more seconds leave the label at "00:02": updates stopped and the shown time was not
        // reset.
        assertEquals("00:02", ((TextView) row(1).findViewById(R.id.tv_player_start_time_play)).getText().toString());
        // After ten more seconds the main looper holds no task, so the screen stopped all its
        // repeating updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void p3_deletesSelectedAfterConfirmAndTellsMainScreen() {
        open();
        // Cancelling the confirmation leaves the file in place.
        click(R.id.btn_player_delete);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(newest.exists());

        click(R.id.btn_player_delete);
        // Confirming deletes the selected newest file, and middle moves up to row 0.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(newest.exists());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(middle.getName(), name(0));
        // Exactly one update, with an empty path, because the deleted file was the main screen's
        // current recording.
        assertEquals(1, fileUpdates.size());
        assertEquals("", fileUpdates.get(0).getStringExtra(PlayerKeys.EXTRA_FILE_PATH));

        // Deleting the last row moves the selection back into range; not the main screen's file.
        row(1).performClick();
        // Row 1 is now oldest, the last row. After it is deleted one row is left and it is
        // selected. The update count stays at 1 because oldest was not the current recording.
        click(R.id.btn_player_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(oldest.exists());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(1, fileUpdates.size());
    }

    @Test
    public void p3_refusesToDeleteFileBeingRecorded() {
        open();
        // The recorder counts as recording only across this click and is stopped again before the
        // checks, so later steps and tearDown see the usual state.
        RecorderService.state = RecorderService.STATE_RECORDING;
        click(R.id.btn_player_delete);
        RecorderService.state = RecorderService.STATE_STOPPED;
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_warning_recording),
                shadowOf(warning).getMessage().toString());
        // The warning is shown and no file or row is lost.
        assertTrue(newest.exists());
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void p4_renamesSelectedAndMainScreenFollows() {
        // Opened from the main screen so its status label can be checked after the rename.
        MainActivity main = openFromMain();
        // An empty name is refused: the dialog stays open.
        Dialog dialog = rename("");
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();

        // The current name, without extension, closes the dialog and leaves the file where it was.
        assertFalse(rename(newest.getName().replace(".mp3", "")).isShowing());
        assertTrue(newest.exists());

        // The name of another existing file is refused with the file-exists warning, and the
        // dialog stays open.
        dialog = rename(oldest.getName().replace(".mp3", ""));
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_warning_file_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(newest.exists());
        dialog.findViewById(R.id.btn_cancel).performClick();

        // A new name gets ".mp3" added, the file moves, and row 0 shows it.
        assertFalse(rename("meeting").isShowing());
        File renamed = new File(dir, "meeting.mp3");
        assertTrue(renamed.exists());
        assertFalse(newest.exists());
        assertEquals("meeting.mp3", name(0));
        // The main screen's status label and RecorderService's path both follow the renamed file.
        assertEquals(renamed.getPath(), ((TextView) main.findViewById(R.id.recoder_status)).getText().toString());
        assertEquals(renamed.getPath(), RecorderService.getFilePath());
    }

    @Test
    public void p5_sharesSelectedRecording() {
        open();
        // Row 2 (oldest) is selected, so sending acts on it rather than on the current recording.
        row(2).performClick();
        click(R.id.btn_player_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + oldest.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void p6_longPressOptionsActLikeTheButtons() {
        open();
        // Long-pressing row 1 (middle) opens a four-item menu; index 3 is the send entry.
        row(1).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, options.getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.btn_send),
                ((TextView) options.getListView().getAdapter().getView(3, null, options.getListView())
                        .findViewById(android.R.id.text1)).getText().toString());
        // Send acts on the long-pressed row, not on the selected newest one.
        shadowOf(options).clickOnItem(3);
        idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + middle.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(1).performLongClick();
        // Item 2 is rename; its field shows the path below the recordings folder without
        // extension, here "sub/" plus the name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("sub/" + middle.getName().replace(".mp3", ""),
                ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();

        row(1).performLongClick();
        // Item 1 is delete, which still asks for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(middle.exists());
        assertEquals(2, list().getAdapter().getCount());

        row(1).performLongClick();
        // Item 0 starts FilePlayActivity for the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), player.getComponent().getClassName());
    }

    @Test
    public void p6_selectedRowIconsActOnThatRow() {
        open();
        // Selecting row 2 moves the option strip off row 0.
        row(2).performClick();
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_row_option).getVisibility());
        View selected = row(2);
        assertEquals(View.VISIBLE, selected.findViewById(R.id.layout_row_option).getVisibility());
        // The row's own edit icon prefills that row's name (oldest), not the current recording's.
        selected.findViewById(R.id.btn_player_edit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(oldest.getName().replace(".mp3", ""),
                ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();

        // The row's delete icon removes that row's file and leaves the current recording alone.
        row(2).findViewById(R.id.btn_player_delete).performClick();
        idle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(oldest.exists());
        assertTrue(newest.exists());
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void p8_reloadsWhenEditorSavesFile() throws IOException {
        open();
        // From here on AsyncTask work is only collected, not run, so the scan the reload starts
        // can be run by hand.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // A fourth recording, newer than the rest at 4000 s, appears only after the open.
        recording("2024_01_04_10_00_00.mp3", 4000, 10);
        // The reload broadcast the editor sends after a save.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PlayerKeys.BROADCAST_RELOAD_LIST));
        idle();
        // Runs the scan's background part only; its result is posted to the main looper and not
        // yet delivered.
        background.remove(0).run();
        // the list keeps the rows it was told of until the scan's result is handed over
        assertEquals(3, list().getAdapter().getCount());
        // Restores the inline executor; idling then delivers the posted result to the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("2024_01_04_10_00_00.mp3", name(0));
        // The fourth row is laid out too, so the list was rebuilt and not just recounted.
        assertNotNull(row(3));
    }
}
