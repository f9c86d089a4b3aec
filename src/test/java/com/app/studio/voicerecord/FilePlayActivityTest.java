/*
 * Drives the file list and the full player together: four recordings are written, the list
 * activity is opened, one row is tapped and the launched intent is followed into FilePlayActivity.
 * Durations come from media info registered on Robolectric's player shadow, and time passes only
 * when the main looper's clock is advanced, so elapsed and total labels can be checked exactly.
 * The list here runs x, c, b, a, and the player's next and previous buttons step along that same
 * order, including the file in a subfolder.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilePlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a label of the given player by id as plain text.
     */
    private String text(FilePlayActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void p7_tappedRowPlaysInFullPlayerAndStepsThroughList() throws IOException {
        // Runs AsyncTask work inline on the calling thread, so any background loading the
        // activities start finishes before the views are inspected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = new File(SoundRecorderPreferenceActivity.getRecordingDir(app));
        // The file in sub/ shows that files below the recording folder are listed as well; the
        // player shows only its name, b.mp3.
        File[] files = {new File(dir, "c.mp3"), new File(dir, "sub/b.mp3"), new File(dir, "a.mp3")};
        for (int i = 0; i < files.length; i++) {
            PlayerActivityTest.write(files[i], 3000 - i * 1000);
            // Registers 65 s, 130 s and 195 s for c, b and a, which the player prints as 01:05,
            // 02:10 and 03:15.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getPath()),
                    new ShadowMediaPlayer.MediaInfo((i + 1) * 65000, 0));
        }
        new File(dir, "x.mp3").createNewFile(); // newest, but nothing can play it
        // Clears the static path RecorderService keeps, which would otherwise carry over from
        // earlier tests.
        RecorderService.setFilePath(null);

        PlayerActivity list = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        ListView listView = (ListView) list.findViewById(R.id.list_file);
        // A ListView creates its row views only after measure and layout; 2000 px is tall enough
        // for all four rows, so child 2 is the third row, b.mp3.
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 2000);
        listView.getChildAt(2).findViewById(R.id.my_rl2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), intent.getComponent().getClassName());

        FilePlayActivity player = Robolectric.buildActivity(FilePlayActivity.class, intent).setup().get();
        assertEquals("b.mp3", text(player, R.id.tv_play_file_name));
        assertEquals("02:10", text(player, R.id.tv_play_total));
        // Advancing the looper clock by three seconds moves the shadow player's position and runs
        // the activity's scheduled progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("00:03", text(player, R.id.tv_play_elapsed));
        assertTrue(((SeekBar) player.findViewById(R.id.seek_play)).getProgress() >= 3000);

        player.findViewById(R.id.btn_play_pause).performClick(); // pause
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Three more seconds while paused leave the label at 00:03; after resuming, two seconds
        // bring it to 00:05.
        assertEquals("00:03", text(player, R.id.tv_play_elapsed));
        player.findViewById(R.id.btn_play_pause).performClick(); // resume
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("00:05", text(player, R.id.tv_play_elapsed));

        // Next loads a.mp3, resets elapsed to zero and shows its 195 s length.
        player.findViewById(R.id.btn_play_next).performClick();
        assertEquals("a.mp3", text(player, R.id.tv_play_file_name));
        assertEquals("03:15", text(player, R.id.tv_play_total));
        assertEquals("00:00", text(player, R.id.tv_play_elapsed));
        player.findViewById(R.id.btn_play_next).performClick(); // already the last one
        assertEquals("a.mp3", text(player, R.id.tv_play_file_name));

        // Two steps back pass b.mp3 and reach c.mp3.
        player.findViewById(R.id.btn_play_previous).performClick();
        player.findViewById(R.id.btn_play_previous).performClick();
        assertEquals("c.mp3", text(player, R.id.tv_play_file_name));
        assertEquals("01:05", text(player, R.id.tv_play_total));
        player.findViewById(R.id.btn_play_previous).performClick(); // x.mp3 cannot be played
        assertEquals("x.mp3", text(player, R.id.tv_play_file_name));
        // x.mp3 has no media info registered, so it cannot be prepared: the total label stays
        // empty and the play_error toast is shown.
        assertEquals("", text(player, R.id.tv_play_total));
        assertEquals(player.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
    }
}
