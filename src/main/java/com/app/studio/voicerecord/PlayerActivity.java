/*
 * Shows the saved recordings from the recorder's folder as a list and lets the user delete, rename
 * or share the selected one, either from the bottom buttons or from option broadcasts. The
 * PlayerAdapter owns the item list and the selected position, and every action reads both from it
 * before touching a file. Delete and rename first check RecorderService so that the file being
 * recorded is left alone, and they broadcast a change when the recorder's current file is
 * affected. Banner and interstitial ads load unless AdGate reports them removed, and a launch
 * counter is kept in shared preferences.
 */
package com.app.studio.voicerecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.util.AdGate;
import com.app.studio.voicerecord.util.AudioData;
import com.app.studio.voicerecord.util.PlayerKeys;
import com.app.studio.voicerecord.util.RecordingItem;
import com.app.studio.voicerecord.player.PlayerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;

public class PlayerActivity extends Activity {
    private Activity activity;

    /**
     * List view inside the inflated fileListLayout; it is looked up from that layout rather than
     * from the activity.
     */
    private MyListView fileListView;

    /**
     * Holds the recordings and the current selection; created in setupFileList, so anything that
     * runs before that, or after setupFileList fails inside onCreate's try, sees null.
     */
    private PlayerAdapter recordingAdapter;
    private MediaPlayer mediaPlayer;
    private String recordingDir;

    LinearLayout adContainer;

    /**
     * Counter loaded from prefs in onCreate before updateLaunchCounter runs, so it holds the value
     * from before this launch.
     */
    private int recordCount = 0;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * Used as the name of the SharedPreferences file, not as a key.
     */
    public static String PREF_SHARING_CLICKED_MORE_APP = "PRE_SHARING_CLICKED_MORE_APP";
    /**
     * Key of the launch counter inside that preferences file.
     */
    public static String PREF_SHARING_COUNT_RECORD = "PRE_SHARING_COUNT_RECORD";
    AlertDialog warningDialog;

    private Context context;

    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton sendButton;

    private ImageView settingsButton;

    private LinearLayout mainBodyLayout;
    private LinearLayout bottomBodyLayout;
    private View fileListLayout;
    private View buttonsLayout;
    private LayoutInflater layoutInflater;
    private AdView adView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try{
            // Everything after setContentView depends on the content view, so a missing resource
            // skips the rest of the setup.
            setContentView(R.layout.activity_player);
            context=this;
            activity = this;
            layoutInflater = this.getLayoutInflater();

            settingsButton = findViewById(R.id.img_bar_settings);
            mainBodyLayout = findViewById(R.id.rl_main_body);
            // Inflated without a parent; setupFileList later places it into mainBodyLayout.
            fileListLayout = layoutInflater.inflate(R.layout.child_list_file, null);

            ImageView giftButton=findViewById(R.id.img_bar_gift);
            giftButton.setVisibility(View.GONE);
            bottomBodyLayout=findViewById(R.id.rl_bottom_body);
            buttonsLayout=layoutInflater.inflate(R.layout.child_buttons_player,null);
            // Attaching the buttons layout to the content view before setupFileList lets the
            // activity-level findViewById calls there reach views inside it.
            bottomBodyLayout.addView(buttonsLayout);
            // Folder that is both listed and used as the prefix stripped from file paths in the
            // dialogs.
            recordingDir = SoundRecorderPreferenceActivity.getRecordingDir(context);
               prefs = getApplicationContext().getSharedPreferences(PREF_SHARING_CLICKED_MORE_APP, Context.MODE_PRIVATE);
            recordCount = prefs.getInt(PREF_SHARING_COUNT_RECORD, 0);
            // A failure while building the list or wiring buttons is only logged; the receivers
            // below are still registered.
            try {
                setupFileList();
                setClickListeners();

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Registers the receivers so that this activity listens for broadcasts
                LocalBroadcastManager.getInstance(this).registerReceiver(listUpdateReceiver,
                        new IntentFilter(PlayerKeys.ACTION_REFRESH));
                // Delivers delete, rename and send requests identified by an option code.
                LocalBroadcastManager.getInstance(this).registerReceiver(fileActionReceiver,
                        new IntentFilter(PlayerKeys.ACTION_OPTION_SELECTED));
                IntentFilter intentFilter = new IntentFilter(PlayerKeys.BROADCAST_RELOAD_LIST);
                // refreshReceiver reloads the list on either action.
                intentFilter.addAction("notify_edit_file_success");
                LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                        intentFilter);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }

        try {
            this.loadBannerAd();
            this.loadInterstitialAd();
            // Ads and the counter come after the main setup and have their own catch, so an ad
            // failure cannot stop the list from showing.
            updateLaunchCounter();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Counts launches up to three and then parks the value at six. Trace: 0 becomes 1, 1 becomes
     * 2, 2 becomes 3, 3 becomes 6, and any value above 3 returns without writing, so the counter
     * changes at most four times.
     */
    private void updateLaunchCounter() {
        try {
            recordCount = prefs.getInt(PREF_SHARING_COUNT_RECORD, 0);
            prefsEditor = prefs.edit();
            if (recordCount > 3) return;
            else if (recordCount == 3) {
                prefsEditor.putInt(PREF_SHARING_COUNT_RECORD, 6);
                // commit writes synchronously, so the new count is on disk before the method
                // returns.
                prefsEditor.commit();
            } else {
                prefsEditor.putInt(PREF_SHARING_COUNT_RECORD, recordCount + 1);
                prefsEditor.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Shows a one-button alert with the system OK label; the returned dialog is already showing.
     */
    private AlertDialog showAlertDialog(String title, String content){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Stored in a field so the button listener can dismiss it; a second call replaces the field
     * with the newer dialog.
     */
    private void showWarningDialog(String message){
        warningDialog = new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        warningDialog.dismiss();

                    }
                })
                .create();
        warningDialog.show();
    }
    /**
     * Field rather than local so the button listeners can dismiss the dialog they belong to.
     */
    private AlertDialog deleteDialog;



   /**
    * Asks before deleting path; the message shows the path with recordingDir removed from its
    * front. isRecording is true when path is the recorder's current file, which is not being
    * recorded at the moment.
    */
   private AlertDialog showDeleteConfirmDialog(String title, String message, String path, boolean isRecording){
        // replaceFirst treats recordingDir as a regular expression, so the stripped text relies on
        // the folder path matching itself as a pattern.
        String fileEx = path.replaceFirst(recordingDir,"");
        deleteDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message+" "+fileEx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File delFile = new File(path);
                        // The list and selection change only if the file system delete succeeded;
                        // on failure the dialog just closes.
                        if(delFile.delete()){
                            // Removes by the adapter's selected position, which is assumed to
                            // still point at the item whose path was captured in deleteFile.
                            recordingAdapter.getItems().remove(recordingAdapter.getSelectedPosition());
                            // Keeps the selection inside the shortened list. Example: three items
                            // with the last one selected, index 2; after removal the size is 2, so
                            // 2 >= 2 and the selection moves to 1. With a single item, index 0
                            // stays 0 even though the list is now empty.
                            if (recordingAdapter.getSelectedPosition() >=  recordingAdapter.getItems().size()){
                                recordingAdapter.setSelectedPosition(recordingAdapter.getSelectedPosition()!=0?recordingAdapter.getSelectedPosition()-1:0);
                            }

                            recordingAdapter.notifyDataSetChanged();
                            if (isRecording ) {
                                // Tells listeners that the recorder's current file is gone by
                                // sending an empty path.
                                sendFileChangedBroadcast("");
                            }

                        }
                        deleteDialog.dismiss();
                        recordingAdapter.notifyDataSetChanged();
                        // The interstitial is shown after either answer, but only once it has
                        // finished loading; when ads are removed interstitialAd stays null.
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();

                        }

                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDialog.dismiss();
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();

                        }
                    }
                })
                .create();
        deleteDialog.show();
        return deleteDialog;
    }
    /**
     * Converts the screen width from pixels to density-independent pixels for the adaptive banner.
     * Example: 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the banner inside the ll_ads container; it stays hidden until a load succeeds, so a
     * failed load takes no space.
     */
    private void loadBannerAd(){
        if (AdGate.isAdsRemoved(this))
            return;
        adContainer = findViewById(R.id.ll_ads);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.voice_recorder_play_file_banner));
        // Added to the container before its size is set; the size is fixed before loadAd, which
        // the ad view requires.
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getBannerAdSize();
        adView.setAdSize(adSize);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(adError);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adView.loadAd(adRequest);
    }
    /**
     * Loads a single interstitial for the delete dialog; nothing here reloads it after it has been
     * shown.
     */
    private void loadInterstitialAd(){
        if (AdGate.isAdsRemoved(this))
            return;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.recorder_full_screen_del_files));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Replaces whatever is in mainBodyLayout with the file list and builds a fresh adapter over
     * recordingDir. The three action buttons are enabled only when the folder yields at least one
     * item, so the actions never start with an empty list from this screen.
     */
    private void setupFileList(){
        fileListView = fileListLayout.findViewById(R.id.list_file);
        deleteButton= findViewById(R.id.btn_player_delete);
        editButton=findViewById(R.id.btn_player_edit);
        sendButton=findViewById(R.id.btn_player_send);

        mainBodyLayout.removeAllViews();
        mainBodyLayout.addView(fileListLayout);
        File storageDir = new File(recordingDir);
        recordingAdapter = new PlayerAdapter(activity, context,storageDir, mediaPlayer);
        fileListView.setAdapter(recordingAdapter);
        if (recordingAdapter.getItems().size() > 0) {
            deleteButton.setEnabled(true);
            sendButton.setEnabled(true);
            editButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
            sendButton.setEnabled(false);
            editButton.setEnabled(false);
        }

        // Scrolls the list so that the adapter's selected item is visible.
        fileListView.setSelection(recordingAdapter.getSelectedPosition());
    }

    private void setClickListeners(){
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings icon in the bar acts as back, which also releases the adapter's
                // player through onBackPressed.
                onBackPressed();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    deleteFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    renameFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int currentSelectedPos = recordingAdapter.getSelectedPosition();
                    // Resolves the selected item's path at click time, so sharing always uses the
                    // current selection; an empty list throws here and is only logged.
                    String currentFilePath = recordingAdapter.getItems().get(currentSelectedPos).getFile().getPath();
                    shareFile(currentFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-applies the same button enable rule as setupFileList whenever the adapter signals a
     * refresh.
     */
    private BroadcastReceiver listUpdateReceiver = new BroadcastReceiver(){
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if(recordingAdapter.getItems().size() > 0){
                deleteButton.setEnabled(true);
                sendButton.setEnabled(true);
                editButton.setEnabled(true);
            }else{
                deleteButton.setEnabled(false);
                sendButton.setEnabled(false);
                editButton.setEnabled(false);
            }
        }
    };

    /**
     * Local broadcast with the affected path; an empty string means the file was deleted, a full
     * path means it was renamed to that path.
     */
    private void sendFileChangedBroadcast(String fullPath) {
        Intent intent = new Intent(PlayerKeys.ACTION_FILE_UPDATED);
        intent.putExtra(PlayerKeys.EXTRA_FILE_PATH, fullPath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Reloads the adapter's items from disk when a reload or edit-success broadcast arrives.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            recordingAdapter.loadRecordings();
        }
    };
    /**
     * Turns option broadcasts into the same actions as the bottom buttons.
     */
    private BroadcastReceiver fileActionReceiver=new BroadcastReceiver(){
        @Override
        public synchronized void onReceive(Context context, Intent intent){
            // Broadcasts without extras carry no option code and are ignored.
            if(intent==null) return;
            Bundle b=intent.getExtras();
            if(b==null) return;

            // Skips the action once the activity is finishing, since each action opens a dialog on
            // it.
            if(!((Activity)PlayerActivity.this.context).isFinishing()){
                int actionCode=b.getInt(PlayerKeys.EXTRA_OPTION);

                if(actionCode==PlayerKeys.OPTION_DELETE){
                    try{
                        deleteFile();
                    }catch(Exception e){e.printStackTrace();}
                }
                else if(actionCode==PlayerKeys.OPTION_RENAME){
                    try{
                        renameFile();
                    }catch(Exception e){e.printStackTrace();}
                } else if (actionCode==PlayerKeys.OPTION_SEND){
                    try{
                        int currentSelectedPos = recordingAdapter.getSelectedPosition();
                        String currentFilePath = recordingAdapter.getItems().get(currentSelectedPos).getFile().getPath();
                        shareFile(currentFilePath);
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        }
    };



    public void shareFile(String path) {
        try{
            if (path !=null) {

                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The address list holds one empty string, so no recipient is filled in.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                    emailIntent.setType("audio/mpeg");
                    activity.startActivity(Intent.createChooser(emailIntent, "Share file "));
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                showWarningDialog("No file was selected!");
            }
            // Redraws the list after either branch.
            recordingAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            showAlertDialog(context.getResources().getString(R.string.title_warning),context.getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    /**
     * Starts deleting the selected recording. If it is the recorder's current file and recording
     * is still going on, a warning is shown and nothing is deleted; if recording has stopped, the
     * confirm dialog is told so that the change is broadcast.
     */
    public void deleteFile(){
        // Reset on every call so a flag left by an earlier delete or rename cannot carry over.
        isRecordingFile = false;
        try{
            String title=getResources().getString(R.string.delete_file_title);
            String message=getResources().getString(R.string.delete_file_message);
            int currentSelectedPos = recordingAdapter.getSelectedPosition();
            String path = recordingAdapter.getItems().get(currentSelectedPos).getFile().getPath();
            String recordingPath = RecorderService.getRecordingFilePath();
            // Compared ignoring case, so paths that differ only in letter case count as the
            // recorder's file.
            if(recordingPath != null && path != null && recordingPath.equalsIgnoreCase(path)){
                if(RecorderService.isRecording() == true){
                    String warningMessage = getResources().getString(R.string.delete_warning_recording);
                    showWarningDialog(warningMessage);
                    return;
                }else{
                    isRecordingFile = true;
                }
            }
            if (path !=null) {
                showDeleteConfirmDialog(title,message,path, isRecordingFile);
            }
            else{
                showWarningDialog(getResources().getString(R.string.delete_file_no_file));
            }
        }catch (Exception e){
            // Reached when the selection cannot be resolved, for example an empty list or a
            // position out of range.
            showAlertDialog(getResources().getString(R.string.title_warning),context.getResources().getString(R.string.error_to_delete_file));
            e.printStackTrace();
        }
    }



    /**
     * Shows a rename dialog whose field holds the file name without its folder, leading slash or
     * extension. OK validates the new name, renames through AudioData and updates the selected
     * item in place; Cancel only closes. The dialog cannot be dismissed by tapping outside or
     * pressing back.
     */
    private void showRenameDialog(String path, boolean isRecording){
        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        try{
            // Makes the dialog 80 percent of the screen width; a failure here only leaves the
            // default size.
            dialog.getWindow().setLayout((int) (0.8*getResources().getDisplayMetrics().widthPixels),
                    LayoutParams.WRAP_CONTENT);
        }catch(Exception e){e.printStackTrace();}
        dialog.setCancelable(false);
        TextView btnOK=dialog.findViewById(R.id.btn_ok);
        TextView btnCancel=dialog.findViewById(R.id.btn_cancel);
        String ok=getResources().getString(android.R.string.ok);
        String cancel=getResources().getString(android.R.string.cancel);
        btnOK.setText(ok);
        btnCancel.setText(cancel);

        final EditText fileNameEdit=dialog.findViewById(R.id.edt_file_name);
        try{
            fileNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            fileNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }catch(Exception e){e.printStackTrace();}

        // Example: with recordingDir "/x/rec" and path "/x/rec/memo.amr", currentName is
        // "/memo.amr", the extension is ".amr" and the field shows "memo".
        final String currentName=path.replaceFirst(recordingDir,"");
        // The extension starts at the first dot, so "/a.b.amr" keeps ".b.amr" as its extension and
        // "a" as its editable name; a name with no dot makes substring throw, which the catch in
        // renameFile logs.
        final String extension=currentName.substring(currentName.indexOf("."));
        fileNameEdit.setText(currentName.substring(1,currentName.indexOf(".")));

        int textLength = fileNameEdit.getText().length();
        // Puts the cursor at the end of the prefilled name.
        fileNameEdit.setSelection(textLength);

        btnOK.setOnClickListener(new View.OnClickListener() {   //rename
            @Override
            public void onClick(View view) {
                String fromPath=currentName;
                String txtName=fileNameEdit.getText().toString();
                // An empty name leaves the dialog open without doing anything.
                if(txtName.equalsIgnoreCase("")) return;

                // An unchanged name closes the dialog without touching the file.
                if(txtName.equals(currentName.substring(1,currentName.indexOf(".")))){
                    dialog.dismiss();
                    return;
                }

                // Built like currentName, with a leading slash, so it can be appended to
                // recordingDir.
                String toPath="/"+txtName+extension;
                //check if file exist?
                File checkExist=new File(recordingDir+toPath);
                // An existing target keeps the dialog open and shows an alert rather than renaming
                // over another file.
                if(checkExist.exists()){
                    String warning = getString(R.string.title_warning);
                    String warningFileExist = getString(R.string.title_warning_file_exist);
                    showAlertDialog(warning, warningFileExist);
                    return;
                }



                boolean result=AudioData.renameFile(recordingDir,fromPath,toPath);
                if (!result) {
                    showWarningDialog("Error, File was not be renamed!");
                } else {

                    int currentSelectedPos = recordingAdapter.getSelectedPosition();
                    String fullPath = recordingDir + toPath;
                    File newFile = new File(fullPath);
                    // Updates the selected item's File in place instead of reloading, so the item
                    // keeps its position in the list.
                    recordingAdapter.getItems().get(currentSelectedPos).setFile(newFile);

                    recordingAdapter.setSelectedPosition(currentSelectedPos);
                    recordingAdapter.notifyDataSetChanged();
                    if (isRecording) {
                        // Tells listeners about the new full path when the renamed file was the
                        // recorder's current file.
                        sendFileChangedBroadcast(fullPath);
                    }
                }
                recordingAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Shared by deleteFile and renameFile; each call resets it before deciding whether the
     * selected file is the recorder's file.
     */
    boolean isRecordingFile = false;
    /**
     * Rename counterpart of deleteFile: the same recorder check blocks renaming the file being
     * recorded and flags it when recording has stopped.
     */
    public void renameFile(){
        isRecordingFile = false;
        try{
            int currentSelectedPos = recordingAdapter.getSelectedPosition();
            String path = recordingAdapter.getItems().get(currentSelectedPos).getFile().getPath();
            String recordingPath = RecorderService.getRecordingFilePath();
            if(recordingPath != null && path != null && recordingPath.equalsIgnoreCase(path)){
                if(RecorderService.isRecording() == true){
                    String warningMessage = getResources().getString(R.string.rename_warning_recording);
                    showWarningDialog(warningMessage);
                    return;
                }else{
                    isRecordingFile = true;
                }
            }
            if (path !=null) {
                showRenameDialog(path, isRecordingFile);
            } else {
                showWarningDialog("No file was selected!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the adapter's player before leaving; a failure there is only logged so that back
     * navigation still happens.
     */
    @Override
    public void onBackPressed() {
        try {
            recordingAdapter.releasePlayer();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        // adView is null when ads are removed, so the banner calls are guarded on every lifecycle
        // step.
        if(adView != null){
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy(){
        if(adView != null){
            adView.destroy();
        }
        // Releases the player again and unregisters all three receivers that onCreate registered.
        recordingAdapter.releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileActionReceiver);
        super.onDestroy();
    }

    /**
     * Unregisters the receivers as soon as the activity starts finishing, so no action broadcast
     * is handled during teardown; failures are only logged.
     */
    @Override
    public void finish() {
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(listUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileActionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    @Override
    public void onPause(){
        if(adView != null){
            adView.pause();
        }
        super.onPause();
    }

}
