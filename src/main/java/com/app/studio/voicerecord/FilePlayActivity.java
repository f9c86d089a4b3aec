/*
 * Plays the recordings of a PlaybackQueue passed in the intent, starting at its position. Previous
 * and next buttons step through the list, and a seek bar follows playback. Each move goes through
 * playRecording, which releases the old MediaPlayer before preparing a new one, so at most one
 * player exists. progressUpdater reschedules itself once a second only while playing, so every
 * start posts it again.
 */
package com.app.studio.voicerecord;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.studio.voicerecord.data.PlaybackQueue;
import com.app.studio.voicerecord.util.AudioData;
import com.app.studio.voicerecord.util.RecordingItem;

import java.io.File;
import java.util.List;

/**
 * Plays one recording of the list handed over by PlayerAdapter.openPlayer, and steps to the
 * previous and next recordings of that list.
 */
public class FilePlayActivity extends Activity {
    private List<RecordingItem> items;
    private int position;
    private MediaPlayer mediaPlayer;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView fileNameView;
    private TextView elapsedView;
    private TextView totalTimeView;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_play);
        // The queue arrives serialized inside the bundle_object bundle; its list is kept for
        // stepping, and its position picks the first recording played below.
        PlaybackQueue queue = (PlaybackQueue) getIntent().getBundleExtra("bundle_object").getSerializable("bundle_data");
        items = queue.getItems();

        fileNameView = findViewById(R.id.tv_play_file_name);
        elapsedView = findViewById(R.id.tv_play_elapsed);
        totalTimeView = findViewById(R.id.tv_play_total);
        seekBar = findViewById(R.id.seek_play);
        playButton = findViewById(R.id.btn_play_pause);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No player exists after a failed play, so pressing play tries the same recording
                // again. Otherwise the button toggles pause and reposts the updater on resume,
                // because the updater stops while paused.
                if (mediaPlayer == null) {
                    playRecording(position);
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setBackgroundResource(R.drawable.player_play_state);
                } else {
                    mediaPlayer.start();
                    playButton.setBackgroundResource(R.drawable.play_stop);
                    handler.post(progressUpdater);
                }
            }
        });
        ((Button) findViewById(R.id.btn_play_previous)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing at the first recording.
                if (position > 0) {
                    playRecording(position - 1);
                }
            }
        });
        ((Button) findViewById(R.id.btn_play_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing at the last recording.
                if (position < items.size() - 1) {
                    playRecording(position + 1);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, since the updater's own setProgress calls pass fromUser
                // false. Progress is in milliseconds because the bar's max is the duration.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    elapsedView.setText(AudioData.formatTime(progress / 1000));
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playRecording(queue.getPosition());
    }

    /** Releases the current player, then plays the recording at pos from its start. */
    private void playRecording(int pos) {
        // Releasing first also removes any updater posts left from the old player.
        releasePlayer();
        position = pos;
        File file = items.get(pos).getFile();
        fileNameView.setText(file.getName());
        elapsedView.setText(AudioData.formatTime(0));
        seekBar.setProgress(0);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getPath());
            // prepare is synchronous, so the duration is known right after it.
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            totalTimeView.setText(AudioData.formatTime(mediaPlayer.getDuration() / 1000));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The player is kept after completion, so the next play press starts it again
                    // from the beginning.
                    seekBar.setProgress(0);
                    playButton.setBackgroundResource(R.drawable.player_play_state);
                }
            });
            mediaPlayer.start();
            playButton.setBackgroundResource(R.drawable.play_stop);
            handler.post(progressUpdater);
        } catch (Exception e) {
            // On failure no player is kept and the total time is blanked; pressing play retries.
            e.printStackTrace();
            releasePlayer();
            totalTimeView.setText("");
            playButton.setBackgroundResource(R.drawable.player_play_state);
            Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** Moves the seek bar and elapsed time once a second while a recording plays. */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Stops rescheduling once playback pauses or completes, or the player is released.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                elapsedView.setText(AudioData.formatTime(mediaPlayer.getCurrentPosition() / 1000));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending updates, so none run after the activity is gone.
        releasePlayer();
        super.onDestroy();
    }
}
