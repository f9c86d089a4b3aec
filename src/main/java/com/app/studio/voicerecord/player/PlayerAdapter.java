/*
 * Lists the audio files under a folder as rows, newest first, and lets each row play inline or
 * open a full player. The constructor starts FileScanTask, which walks the folder tree off the UI
 * thread. Back on the UI thread it swaps in the new list, sends a refresh broadcast, redraws, and
 * starts DurationLoadTask to fill in each file's length. getView binds each row's views and click
 * handlers. The play button drives one MediaPlayer held in a field that playMedia, stopPlayback
 * and updateProgress all read and replace, while delete, rename and send are sent out as local
 * broadcasts carrying an option code.
 */
package com.app.studio.voicerecord.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.FilePlayActivity;
import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.data.PlaybackQueue;
import com.app.studio.voicerecord.util.PlayerKeys;
import com.app.studio.voicerecord.util.RecordingItem;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlayerAdapter extends ArrayAdapter<RecordingItem> {
    /**
     * Static, so the highlighted row view and the row-0 view are shared by every instance of this
     * adapter; selectRow, the long-click handlers and getView set them, and releasePlayer clears
     * them.
     */
    private static RelativeLayout selectedRow = null;
    private static RelativeLayout firstRow = null;
    /**
     * loadLock is held while a scan is started in loadRecordings, and notifyLock while the base
     * redraw runs in notifyDataSetChanged.
     */
    private static String loadLock = "lockLoadData";
    private static String notifyLock = "lock";
    /**
     * Index into items of the highlighted row; it stays 0 unless a scan finds the file matching
     * currentPath or a click changes it.
     */
    private int selectedPosition = 0;
    private List<RecordingItem> items = new ArrayList<>();
    /**
     * Path reported by the recorder service, read once at construction; the scan selects the row
     * whose file path matches it.
     */
    private String currentPath = RecorderService.getFilePath();
    private String timeFormat = "%02d:%02d:%02d";
    private int currentPosition = 0;
    private File folder;
    private ImageButton playButton;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private Activity activity;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Static, so the play or stop state is shared across adapter instances; the play button reads
     * it to choose between stopping and starting.
     */
    private static boolean playing = false;
    private Handler handler = new Handler();
    /**
     * Scan state shared by every level of the recursive listRecordings. fileIndex counts the files
     * added so far, so it equals each file's index in the final list. foundCurrent stops matching
     * after the first hit. FileScanTask resets both before each scan.
     */
    boolean foundCurrent = false;
    int fileIndex = 0;

    /**
     * The list starts empty; rows appear only after the FileScanTask started here finishes on the
     * UI thread.
     */
    public PlayerAdapter(Activity activity, Context context, File folder, MediaPlayer mediaPlayer) {
        super(activity, R.layout.row_player_layout);
        this.context = context;
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.folder = folder;
        loadRecordings();
    }

    /**
     * Returns the live list, not a copy; each finished scan replaces the reference, so a caller
     * holding the old list does not see the new one.
     */
    public List<RecordingItem> getItems() {
        return this.items;
    }

    private void onDeleteClick() {
        broadcastSelection(PlayerKeys.OPTION_DELETE);
    }

    private void onEditClick() {
        broadcastSelection(PlayerKeys.OPTION_RENAME);
    }

    /**
     * Depth-first scan run on the FileScanTask background thread. Within each folder, entries are
     * visited newest first by modification time, a subfolder's files are inlined where the
     * subfolder sits, and only names containing a dot are kept.
     */
    @SuppressLint({"NewApi"})
    private List<RecordingItem> listRecordings(File path) {
        List<RecordingItem> results = new ArrayList<>();
        // listFiles returns null for a missing or unreadable path, which then adds no items.
        File[] files = path.listFiles();
        if (files == null) {
            return results;
        }
        if (files.length > 0) {
            if (files.length > 0) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Oldest first; the loop below walks backwards so the newest come first
                        Arrays.sort(files, new Comparator<File>() {
                            public int compare(File object1, File object2) {
                                return Long.compare(object1.lastModified(), object2.lastModified());
                            }
                        });
                    } else {
                        // Sorts wrappers that keep each file's time, then puts the files back in
                        // their order.
                        ModifiedTimeComparable[] timeComparables = new ModifiedTimeComparable[files.length];
                        for (int j = 0; j < files.length; j++) {
                            timeComparables[j] = new ModifiedTimeComparable(files[j]);
                        }
                        Arrays.sort(timeComparables);
                        for (int j = 0; j < files.length; j++) {
                            files[j] = timeComparables[j].file;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Example: files modified at times 10, 30 and 20 sort to 10, 20, 30 and are visited as 30,
        // 20, 10.
        for (int x = files.length - 1; x >= 0; x--) {
            if (files[x].isDirectory()) {
                results.addAll(listRecordings(files[x]));
            } else if (files[x].getName().contains(".")) {
                RecordingItem recordingItem = new RecordingItem(files[x], false, "", false);
                results.add(recordingItem);
                // Paths are compared in full, ignoring case, and only the first match sets
                // selectedPosition.
                if (!this.foundCurrent && this.currentPath != null && this.currentPath.equalsIgnoreCase(recordingItem.getFile().getPath())) {
                    this.selectedPosition = this.fileIndex;
                    this.foundCurrent = true;
                }
                this.fileIndex++;
            }
        }
        return results;
    }

    /**
     * Releases any current player, points the shared controls at this row, then builds a new
     * player on the file, prepares it synchronously and starts it. playing becomes true only if
     * every step succeeds; on failure the exception is logged and playing keeps its earlier value,
     * which the caller checks to pick the button image.
     */
    private void playMedia(RecordingItem data, PlayerViewHolder holder) {
        Log.d("myPlayMedia getPath", data.getFile().getPath());
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        try {
            setupControls(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String mediaPath = data.getFile().getPath();
            this.mediaPlayer = new MediaPlayer();
            this.currentTimeView.setText("00:00");
            this.mediaPlayer.setDataSource(mediaPath);
            // prepare runs on the calling thread until the file is ready; getDuration is read
            // after it and gives the seek bar's range in milliseconds.
            this.mediaPlayer.prepare();
            this.progressBar.setMax(this.mediaPlayer.getDuration());
            this.mediaPlayer.start();
            // Starts a one-second polling loop that posts itself again while the player plays.
            updateProgress();
            // On natural end, the bar resets, the player is released and the play image returns;
            // progressUpdater then finds no player and stops reposting.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (PlayerAdapter.this.mediaPlayer != null) {
                        PlayerAdapter.this.progressBar.setProgress(0);
                    }
                    PlayerAdapter.this.mediaPlayer.release();
                    PlayerAdapter.this.mediaPlayer = null;
                    PlayerAdapter.playing = false;
                    PlayerAdapter.this.playButton.setBackgroundResource(R.drawable.player_play_state);
                }
            });
            playing = true;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Moves the orange highlight from the previously selected row view to this one and records the
     * position. It then sends a refresh broadcast and redraws, so getView shows the options strip
     * under the new selection.
     */
    private void selectRow(RelativeLayout row, int position) {
        if (selectedRow != null) {
            selectedRow.setBackgroundResource(R.color.transfer);
        }
        row.setBackgroundResource(R.color.dark_orange);
        selectedRow = row;
        this.selectedPosition = position;
        // The first row is tracked separately as firstRow and is cleared here unless the row
        // selected is row 0 itself.
        if (!(position == 0 || firstRow == null)) {
            firstRow.setBackgroundResource(R.color.transfer);
        }
        broadcast(PlayerKeys.SELECTION_CHANGED, this.items.get(position).isChecked());
        notifyDataSetChanged();
    }

    /**
     * Stops and releases the inline player first. It then starts FilePlayActivity with a
     * PlaybackQueue of the whole list and the chosen index, stored as "bundle_data" inside a
     * Bundle that is put under "bundle_object".
     */
    private void openPlayer(int position) {
        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this.context, FilePlayActivity.class);
        PlaybackQueue queue = new PlaybackQueue(this.items, position);
        Bundle data = new Bundle();
        // putSerializable needs PlaybackQueue to be Serializable.
        data.putSerializable("bundle_data", queue);
        intent.putExtra("bundle_object", data);
        this.context.startActivity(intent);
    }

    private void onSendClick() {
        broadcastSelection(PlayerKeys.OPTION_SEND);
    }

    /**
     * Resets the play image, then, only if a player exists, stops it, releases it and clears the
     * playing flag.
     */
    private void stopPlayback() {
        try {
            this.playButton.setBackgroundResource(R.drawable.player_play_state);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                playing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dark dialog with icons unless the hosting activity is finishing, which assumes
     * context is an Activity. Entry 0 opens the full player at the selected row; entries 1 to 3
     * only broadcast the delete, rename and send option codes.
     */
    @SuppressLint({"NewApi"})
    private void showOptionsDialog() {
        if (!((Activity) this.context).isFinishing()) {
            AlertDialog.Builder builder;
            String[] playerOptions = new String[]{this.context.getString(R.string.btn_play), this.context.getString(R.string.btn_delete), this.context.getString(R.string.rename_file_title), this.context.getString(R.string.btn_send)};
            // Icons pair with the labels above by index, as IconListAdapter expects.
            Integer[] optionImages = new Integer[]{Integer.valueOf(R.drawable.player_play), Integer.valueOf(R.drawable.delete_icon_white_48), Integer.valueOf(R.drawable.new_48_white), Integer.valueOf(R.drawable.sharethis_48_white)};
            IconListAdapter optionsAdapter = new IconListAdapter(this.context, playerOptions, optionImages);
            android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        PlayerAdapter.this.openPlayer(PlayerAdapter.this.getSelectedPosition());
                    } else if (which == 1) {
                        PlayerAdapter.this.broadcastSelection(PlayerKeys.OPTION_DELETE);
                    } else if (which == 2) {
                        PlayerAdapter.this.broadcastSelection(PlayerKeys.OPTION_RENAME);
                    } else if (which == 3) {
                        PlayerAdapter.this.broadcastSelection(PlayerKeys.OPTION_SEND);
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else {
                builder = new AlertDialog.Builder(this.context);
            }
            builder.setTitle(this.context.getResources().getString(R.string.menu_choose_action_title))
                    .setAdapter(optionsAdapter, clickListener)
                    .show();
            // Redraws so getView shows the options strip under the long-pressed row.
            notifyDataSetChanged();
        }
    }

    /**
     * Seeks only while playing; a paused or released player ignores the request, and an
     * IllegalStateException is logged.
     */
    private void seekTo(int msec) {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.seekTo(msec);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Rebinds the shared control fields to the given row's views. The seek bar seeks when a drag
     * starts and when it ends, but not during the drag.
     */
    public void setupControls(PlayerViewHolder holder) {
        this.currentTimeView = holder.elapsedView;
        this.progressBar = holder.seekBar;
        this.playButton = holder.playButton;
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlayerAdapter.this.seekTo(seekBar.getProgress());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                PlayerAdapter.this.seekTo(seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Stops playback if a player exists and drops the static row references.
     */
    public void releasePlayer() {
        if (this.mediaPlayer != null) {
            stopPlayback();
        }
        selectedRow = null;
        firstRow = null;
    }

    /**
     * Starts a new FileScanTask. The lock covers only the execute call; the scan itself runs later
     * on a background thread.
     */
    public void loadRecordings() {
        try {
            synchronized (loadLock) {
                Log.d("synchronized", loadLock);
                new FileScanTask(this.folder).execute(new Object[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call updates the seek bar and the elapsed time, then posts progressUpdater to call it
     * again after 1000 ms. The loop ends on the first call that finds no player or a paused one.
     */
    public void updateProgress() {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.progressBar.setProgress(this.mediaPlayer.getCurrentPosition());
                this.currentPosition = this.mediaPlayer.getCurrentPosition();
                // Example: 3725000 ms is 3725 s, shown as 01:02:05; from 3600 s on it uses hh:mm:ss.
                long seconds = this.currentPosition / 1000;
                // Under an hour only minutes and seconds show; for example, 125 s gives 02:05.
                String currentTime = seconds >= 3600 ? String.format(Locale.US, this.timeFormat, new Object[]{Long.valueOf(seconds / 3600), Long.valueOf((seconds / 60) % 60), Long.valueOf(seconds % 60)}) : String.format(Locale.US, "%02d:%02d", new Object[]{Long.valueOf((seconds / 60) % 60), Long.valueOf(seconds % 60)});
                this.currentTimeView.setText(currentTime);
                this.handler.postDelayed(this.progressUpdater, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable progressUpdater = new Runnable() {
        public void run() {
            PlayerAdapter.this.updateProgress();
        }
    };

    /**
     * Sends a local ACTION_REFRESH broadcast with no extras.
     */
    public void broadcast(String action, boolean isChecked) {
        Intent intent = new Intent(PlayerKeys.ACTION_REFRESH);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Only the option code travels in the intent; the target row stays in selectedPosition,
     * readable through getSelectedPosition.
     */
    public void broadcastSelection(int selectionCode) {
        Intent intent = new Intent(PlayerKeys.ACTION_OPTION_SELECTED);
        intent.putExtra(PlayerKeys.EXTRA_OPTION, selectionCode);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Counts this adapter's own items list rather than the ArrayAdapter's storage, which stays
     * empty because the constructor passes it no list.
     */
    public int getCount() {
        return this.items.size();
    }

    /**
     * Row ids are positions, so they change when the list is rescanned.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row. On first use it inflates the row and caches its views in a PlayerViewHolder.
     * On every bind it reattaches all click handlers for the current position, highlights and
     * expands the selected row, then fills in the name, duration, date and size.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        final PlayerViewHolder itemHolder;
        RecordingItem item = this.items.get(position);
        final RelativeLayout relativeLayout;
        TextView file_name, total_time, time, size_of_the_file;
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.row_player_layout, null);
            itemHolder = new PlayerViewHolder();
            itemHolder.playButton = view.findViewById(R.id.btn_listview_play);
            itemHolder.rowLayout = view.findViewById(R.id.row_of_list_file);
            itemHolder.fileNameView = view.findViewById(R.id.tv_file_name);
            itemHolder.timeView = view.findViewById(R.id.tv_time);
            itemHolder.totalTimeView = view.findViewById(R.id.tv_total_time);
            itemHolder.sizeView = view.findViewById(R.id.tv_kb);
            itemHolder.seekBar = view.findViewById(R.id.progressBar_player_player);
            itemHolder.elapsedView = view.findViewById(R.id.tv_player_start_time_play);
            itemHolder.deleteButton = view.findViewById(R.id.btn_player_delete);
            itemHolder.sendButton = view.findViewById(R.id.btn_player_send);
            itemHolder.editButton = view.findViewById(R.id.btn_player_edit);
            itemHolder.optionsLayout = view.findViewById(R.id.layout_row_option);
            itemHolder.clickableRow = view.findViewById(R.id.my_rl2);
            view.setTag(itemHolder);
            try {
                // Also stores the play button and row under their ids as keyed tags; the plain tag
                // set above still holds the holder, which the recycling branch reads back.
                view.setTag(R.id.btn_listview_play, itemHolder.playButton);
                view.setTag(R.id.row_of_list_file, itemHolder.rowLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            relativeLayout = itemHolder.rowLayout;
            file_name = itemHolder.fileNameView;
            total_time = itemHolder.totalTimeView;
            time = itemHolder.timeView;
            size_of_the_file = itemHolder.sizeView;
        } else {
            // A recycled view already carries its holder as its plain tag.
            itemHolder = (PlayerViewHolder) view.getTag();
            relativeLayout = itemHolder.rowLayout;
            file_name = itemHolder.fileNameView;
            total_time = itemHolder.totalTimeView;
            time = itemHolder.timeView;
            size_of_the_file = itemHolder.sizeView;
        }
        final LinearLayout optionsLayout = itemHolder.optionsLayout;
        // Handlers are set again on every bind because a recycled view still holds handlers that
        // captured an earlier position.
        itemHolder.clickableRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerAdapter.this.openPlayer(position);
            }
        });
        // Tapping the row outside the inner area only selects it.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerAdapter.this.selectRow(relativeLayout, position);
            }
        });
        // Play toggles. While anything plays, any row's button stops it. Otherwise it selects this
        // row and starts playback here, showing the stop image only if playMedia set playing.
        itemHolder.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlayerAdapter.playing) {
                    PlayerAdapter.this.stopPlayback();
                    PlayerAdapter.playing = false;
                    itemHolder.playButton.setBackgroundResource(R.drawable.player_play_state);
                } else {
                    PlayerAdapter.this.selectRow(relativeLayout, position);
                    RecordingItem currentRecording = PlayerAdapter.this.items.get(position);
                    if (currentRecording != null) {
                        PlayerAdapter.this.playMedia(currentRecording, itemHolder);
                        if (PlayerAdapter.playing) {
                            itemHolder.playButton.setBackgroundResource(R.drawable.play_stop);
                        }
                    }
                }
                PlayerAdapter.this.notifyDataSetChanged();
            }
        });
        // A long press highlights the row like selectRow but sends no refresh broadcast, then
        // opens the options dialog. Returning false marks the press as unhandled, so the view's
        // click listener also runs on release.
        itemHolder.clickableRow.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (PlayerAdapter.selectedRow != null) {
                    PlayerAdapter.selectedRow.setBackgroundResource(R.color.transfer);
                }
                relativeLayout.setBackgroundResource(R.color.dark_orange);
                PlayerAdapter.selectedRow = relativeLayout;
                PlayerAdapter.this.selectedPosition = position;
                if (!(PlayerAdapter.this.selectedPosition == 0 || PlayerAdapter.firstRow == null)) {
                    PlayerAdapter.firstRow.setBackgroundResource(R.color.transfer);
                }
                PlayerAdapter.this.showOptionsDialog();
                return false;
            }
        });
        // Same steps as the inner area's long press, for presses on the rest of the row.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (PlayerAdapter.selectedRow != null) {
                    PlayerAdapter.selectedRow.setBackgroundResource(R.color.transfer);
                }
                relativeLayout.setBackgroundResource(R.color.dark_orange);
                PlayerAdapter.selectedRow = relativeLayout;
                PlayerAdapter.this.selectedPosition = position;
                if (!(PlayerAdapter.this.selectedPosition == 0 || PlayerAdapter.firstRow == null)) {
                    PlayerAdapter.firstRow.setBackgroundResource(R.color.transfer);
                }
                PlayerAdapter.this.showOptionsDialog();
                return false;
            }
        });
        itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PlayerAdapter.this.onDeleteClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        itemHolder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerAdapter.this.onEditClick();
            }
        });
        itemHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerAdapter.this.onSendClick();
            }
        });
        // Row 0's view is remembered so that a later selection elsewhere can clear its highlight.
        if (position == 0) {
            firstRow = relativeLayout;
        }
        if (relativeLayout != null) {
            // The selected row turns orange, shows its option buttons and becomes selectedRow;
            // other rows are plain with their options hidden. firstRow is cleared first so a
            // leftover highlight on row 0's view goes away, and if this is row 0 it is set orange
            // again just after.
            if (this.selectedPosition == position) {
                if (firstRow != null) {
                    firstRow.setBackgroundResource(R.color.transfer);
                }
                relativeLayout.setBackgroundResource(R.color.dark_orange);
                optionsLayout.setVisibility(View.VISIBLE);
                selectedRow = relativeLayout;
            } else {
                relativeLayout.setBackgroundResource(R.color.transfer);
                optionsLayout.setVisibility(View.GONE);
            }
        }
        String name = item.getFile().getName();
        try {
            // The duration text is whatever DurationLoadTask has written into the item so far;
            // that task redraws the list when it finishes.
            total_time.setText(this.items.get(position).getDuration());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // java.sql.Date.toString prints only the date as yyyy-mm-dd, without the time of day.
        time.setText(new Date(item.getFile().lastModified()).toString());
        long kbSize = item.getFile().length();
        // Size in KB, rounded up: 1 byte gives 1, 1024 gives 1 and 1025 gives 2. An empty or
        // missing file has length 0 and shows 1KB.
        if (kbSize <= 0) {
            kbSize = 1;
        } else {
            kbSize = (kbSize + 1023) / 1024;
        }
        size_of_the_file.setText(kbSize + "KB");
        file_name.setText(name);
        // The play button's tag is its row position.
        itemHolder.playButton.setTag(Integer.valueOf(position));
        return view;
    }

    /**
     * All redraw requests from this class go through here; the lock is held only around the base
     * call, and failures are logged.
     */
    public void notifyDataSetChanged() {
        try {
            synchronized (notifyLock) {
                super.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each item's length from the file metadata on a background thread, using one retriever,
     * and writes it into the item as mm:ss or hh:mm:ss. It redraws once on the UI thread after all
     * items are done.
     */
    class DurationLoadTask extends AsyncTask<Object, Void, String> {
        List<RecordingItem> items;

        public DurationLoadTask(List<RecordingItem> items) {
            this.items = items;
        }

        protected String doInBackground(Object... arg0) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                for (int i = 0; i < this.items.size(); i++) {
                    try {
                        metaRetriever.setDataSource(PlayerAdapter.this.context, Uri.fromFile(this.items.get(i).getFile()));
                        // The duration is in milliseconds; a file that fails keeps no
                        // duration and the loop goes on with the next.
                        long second = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                        this.items.get(i).setDuration(second >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Long.valueOf(second / 3600), Long.valueOf((second / 60) % 60), Long.valueOf(second % 60)}) : String.format(Locale.US, "%02d:%02d", new Object[]{Long.valueOf((second / 60) % 60), Long.valueOf(second % 60)}));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                metaRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Results go into the items themselves, so the returned string carries nothing.
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                PlayerAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs listRecordings off the UI thread. A scan that throws leaves found null, so the old list
     * is kept, but the broadcast, the redraw and the duration task still run.
     */
    class FileScanTask extends AsyncTask<Object, Void, String> {
        File folder = null;
        List<RecordingItem> found = null;

        public FileScanTask(File folder) {
            this.folder = folder;
        }

        protected String doInBackground(Object... arg0) {
            try {
                // Scans into the task's own list; onPostExecute hands it to the adapter on the UI
                // thread and notifies at once.
                PlayerAdapter.this.foundCurrent = false;
                PlayerAdapter.this.fileIndex = 0;
                this.found = PlayerAdapter.this.listRecordings(this.folder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                if (this.found != null) {
                    PlayerAdapter.this.items = this.found;
                }
                PlayerAdapter.this.broadcast(PlayerKeys.LOAD_COMPLETE, false);
                PlayerAdapter.this.notifyDataSetChanged();
                // Duration loading starts only after the new list is in place, so it fills the
                // items that are shown.
                new DurationLoadTask(PlayerAdapter.this.items).execute(new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders files by the modification time read once at construction, oldest first, so a file
     * changed during the sort cannot make the comparisons disagree.
     */
    private class ModifiedTimeComparable implements Comparable<Object> {
        public long modifiedTime;
        public File file;

        public ModifiedTimeComparable(File file) {
            this.file = file;
            this.modifiedTime = file.lastModified();
        }

        public int compareTo(Object o) {
            long o2ModifiedTime = ((ModifiedTimeComparable) o).modifiedTime;
            if (this.modifiedTime < o2ModifiedTime) {
                return -1;
            }
            return this.modifiedTime == o2ModifiedTime ? 0 : 1;
        }
    }

    /**
     * Holds a row's views, found once at inflation and kept as the row view's tag, so a recycled
     * row skips findViewById.
     */
    static class PlayerViewHolder {
        public ImageButton deleteButton;
        public TextView elapsedView;
        public ImageButton editButton;
        public TextView fileNameView;
        public LinearLayout optionsLayout;
        public ImageButton playButton;
        public RelativeLayout rowLayout;
        public ImageButton sendButton;
        public SeekBar seekBar;
        public TextView sizeView;
        public RelativeLayout clickableRow;
        public TextView timeView;
        public TextView totalTimeView;

        PlayerViewHolder() {
        }
    }
}
