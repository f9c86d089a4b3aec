/*
 * Robolectric tests of the settings screen. Each test uses one SettingActivity built when the test
 * instance is created, reads its summary TextViews, and checks both what is shown and what
 * SoundRecorderPreferenceActivity reports from stored preferences. choose() taps a settings row
 * and then an item of the choice dialog it opens. The file-type test also records on a real
 * MainActivity through MainActivityTest's helpers to see the chosen format reach the recorder.
 * tearDown clears RecorderService's static file path so a recording made here cannot leak into
 * later tests.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh, fully
     * set-up activity.
     */
    private final ActivityController<SettingActivity> controller =
            Robolectric.buildActivity(SettingActivity.class).setup();
    private final SettingActivity activity = controller.get();

    @After
    public void tearDown() {
        // recordOnMainScreen leaves the recorder's static path pointing at its file; clearing it
        // keeps other test classes from starting with it.
        RecorderService.setFilePath(null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the settings screen, then the given item of the choice dialog it opens. */
    private void choose(int rowId, int item) {
        activity.findViewById(rowId).performClick();
        // The row must open an AlertDialog; clickOnItem picks by list index, and the idle lets the
        // screen's posted updates land.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records a moment on the main screen and returns the name of the file made. */
    private String recordOnMainScreen() {
        // Prepares the main screen the way MainActivityTest's own tests do: mounted storage, free
        // space, fed input and granted permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivityTest.setFreeBlocks(256000);
        MainActivityTest.feedTone(8000);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idle();
        // Start, about 300 ms of real time, stop; the name of the file made is read back from
        // RecorderService.
        main.findViewById(R.id.btn_record).performClick();
        MainActivityTest.sleep(300);
        main.findViewById(R.id.btn_record).performClick();
        MainActivityTest.idle();
        return new File(RecorderService.getFilePath()).getName();
    }

    @Test
    public void fileTypeIsStoredAndShownAndTheNextRecordingUsesIt() {
        // MP3 is the default. Item 1 of the type dialog switches to OGG, item 0 back, and each
        // time the next recording's extension follows.
        assertEquals("MP3", text(R.id.sumary_file_type));
        choose(R.id.layout_record_type, 1);
        assertEquals("OGG", text(R.id.sumary_file_type));
        assertTrue(SoundRecorderPreferenceActivity.isOggFormat(activity));
        assertTrue(recordOnMainScreen().endsWith(".ogg"));
        choose(R.id.layout_record_type, 0);
        assertEquals("MP3", text(R.id.sumary_file_type));
        assertFalse(SoundRecorderPreferenceActivity.isOggFormat(activity));
        assertTrue(recordOnMainScreen().endsWith(".mp3"));
    }

    @Test
    public void eachQualityGivesItsBitRate() {
        assertEquals("128 kbps", text(R.id.tv_quality));
        // Bit rates in the order the quality dialog lists them: item 0 gives 160, item 4 gives 16;
        // the untouched default shows 128.
        int[] rates = {160, 128, 64, 32, 16};
        for (int row = 0; row < rates.length; row++) {
            choose(R.id.recording_quality, row);
            assertEquals(rates[row], SoundRecorderPreferenceActivity.getBitRate(activity));
            // The summary shows the chosen rate plus " kbps", e.g. "64 kbps" for item 2.
            assertEquals(rates[row] + " kbps", text(R.id.tv_quality));
        }
    }

    @Test
    public void notificationToggleIsStoredAndShownOnReopening() {
        ToggleButton toggle = activity.findViewById(R.id.toggle_show_notification);
        // Notifications start on; tapping the row layout, not the toggle itself, turns them off.
        assertTrue(toggle.isChecked());
        activity.findViewById(R.id.layout_enable_notification).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(SoundRecorderPreferenceActivity.isNotificationEnabled(activity));
        // A newly built activity reads the stored off value, so the change was saved and not only
        // shown.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((ToggleButton) reopened.findViewById(R.id.toggle_show_notification)).isChecked());
    }

    @Test
    public void savePathIsTheRecordingsFolder() {
        // The shown save path is the recordings folder string itself.
        assertEquals(SoundRecorderPreferenceActivity.getRecordingDir(activity), text(R.id.tv_save_path));
    }

    @Test
    public void rateOpensTheStoreAndAboutOpensAboutActivity() {
        // Rating opens an ACTION_VIEW store link for the app's own package.
        activity.findViewById(R.id.layout_rate_star).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.app.studio.voicerecord", store.getDataString());

        // About is reached by an explicit intent; building AboutActivity from that intent checks
        // the version label it shows.
        activity.findViewById(R.id.layout_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutActivity.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void removeAdsEndsUnpaidAndTheRowStays() {
        activity.findViewById(R.id.layout_remove_ads).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Pressing OK in the remove-ads dialog closes it.
        dialog.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The row stays visible and AdGate still reports ads as not removed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_remove_ads).getVisibility());
        assertFalse(com.app.studio.voicerecord.util.AdGate.isAdsRemoved(activity));
    }
}
