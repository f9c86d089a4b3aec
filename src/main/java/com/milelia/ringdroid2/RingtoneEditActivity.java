/*
 * Edits one audio file: a SoundFile is decoded on one background thread while another prepares a
 * MediaPlayer, the result is drawn in a WaveformView with two MarkerViews that bound a selection,
 * and a new file is written from that selection. Every position kept here (startPos, endPos,
 * maxPos, offsetPos) is a waveform pixel at the current zoom, converted by the waveform into
 * seconds, milliseconds or frames when used. selectionMode 0 keeps the selection, 1 removes it and
 * 2 plays it twice, and it steers the duration text, preview playback and the file SaveWorker
 * writes. Worker threads reach the UI mostly by posting Runnables to handler, and updateWaveform
 * is the shared redraw that also advances scrolling and places the markers.
 */
package com.milelia.ringdroid2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.ads.AdHelper;
import com.google.android.gms.ads.AdView;
import com.lib.rate.RatePrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * The activity for the Ringdroid editor.  Loads up a file for editing,
 * displays a UI, handles clicks, and calls the appropriate SoundFile
 * methods to modify the file, save it, etc.
 */
public class RingtoneEditActivity extends Activity
    implements MarkerView.MarkerListener,
               WaveformView.WaveformListener
{
	
	/**
	 * Path of a file returned by the recorder activity, or null; onDestroy deletes that file and
	 * the media record behind tmpUri.
	 */
	private String tmpPath;
	private Uri tmpUri;
	// sele mode have three mode 0,1,2
	private int selectionMode;
	/**
	 * Set by marker key nudges and cleared by onStopScroll or onMarkerLostFocus; while it is true,
	 * onLayoutChanged does not redraw only because targetOffset and offsetPos differ.
	 */
	private boolean markerDragging;
	// false when loading was cancelled; the activity is then finished
	private boolean loading;
    /**
     * Result of the SeekSupport test run by PlayerInitializer; the play methods hand the player a
     * byte range of the file only when this is true, and otherwise play the whole file and seek.
     */
    private boolean seekable;
    
	/**
	 * Text of the intent data; the literal "record" means a recording is made first, and
	 * onActivityResult then replaces this with the recorded file's path.
	 */
	private String inputPath;
	// save the data from the file
    private SoundFile soundFile;
    
    // read the file information
    private File inputFile;
    /**
     * Both come from TrackInfo in loadAudioFile and only form the window title.
     */
    private String artist;
    private String title;
	// extension of the input file
	private String extension;
	/**
	 * Owns the conversions between pixels, seconds, milliseconds and frames, so each pixel field
	 * here only has meaning at the zoom level it currently holds.
	 */
	private WaveformView waveform;
	//for data display 
	private TextView infoView;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView durationText;
	private TextView playTimerText;
	
	/**
	 * Shared by loading and saving; saveRingtone assigns a new dialog, so later dismiss calls
	 * reach only the most recent one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Time of the last progress bar update, used to limit updates to one per 100 ms.
	 */
	private long lastProgressUpdate;
	
	// displayed playing 
	private boolean playing;
	//used for decoding the audio
	private MediaPlayer mediaPlayer;
	// playing the display,seekbar display,the button
	private Button playButton;
	/**
	 * The preview button plays the result of the current mode; the plain play button plays the
	 * original audio.
	 */
	private ImageView playPreviewButton;
	/**
	 * Its maximum is the preview length in milliseconds and it only reacts to touches while a
	 * preview is running.
	 */
	private SeekBar previewSeekBar;
	
	// Marker(draged mark)
	private MarkerView startMarker;
	/**
	 * Both markers are focusable so focus and key events arrive through the MarkerListener
	 * callbacks.
	 */
	private MarkerView endMarker;
	
	private ImageView backButton;
	
	// layout width or height srceen parm 
    private int maxPos;
    /**
     * Selection start in waveform pixels; onMarkerDragMove and the key nudges keep it within 0 to
     * maxPos through clampToRange.
     */
    private int startPos;
    /**
     * Selection end in waveform pixels; typed and stepped values are capped at maxPos before use.
     */
    private int endPos;
    /**
     * Each flag records whether its marker is shown so alpha is changed only when the state flips.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * Measured width of the waveform view, taken in onLayoutChanged; half of it centres a position
     * on screen.
     */
    private int waveWidth;
    /**
     * Number of waveform pixels scrolled off the left edge; updateWaveform moves it toward
     * targetOffset a step per call.
     */
    private int offsetPos;
    /**
     * Scroll position updateWaveform eases toward; setViewportOffset writes it only while no
     * finger drag is under way.
     */
    private int targetOffset;
    
    private int topMargin;
    private int bottomMargin;
    /**
     * False until updateWaveform gives the background and waveform their absolute layout params;
     * onConfigurationChanged clears it so the rebuilt views get them again.
     */
    private boolean layoutReady;
    
    /**
     * Screen size in pixels, read in initViews; the width sizes the wave background.
     */
    private int screenWidth;
    private int screenHeight;
    
    // touch event for control parm 	
    private boolean touchDragging;
    /**
     * X coordinate of the touch that began the current drag; onDragEnd also uses it as the tap
     * position.
     */
    private float touchX;
    /**
     * Start time of a finger drag; onDragEnd treats a drag shorter than 300 ms as a tap.
     */
    private long touchDownTime;
    
    /**
     * Scroll speed from onFling; updateWaveform moves by a thirtieth of it per call and lowers it
     * by 80 each time.
     */
    private int flingVelocity;
	/**
	 * File position in milliseconds where the player's data begins: playStartPos when the player
	 * holds a byte range, 0 when it holds the whole file. Player position plus this value is the
	 * file position.
	 */
	private int playOffset;

    /**
     * Last values written into the time texts; -1 forces TextRefresher to write them again.
     */
    private int lastStartPos;
    private int lastEndPos;
	/**
	 * Start and end of the current playback in file milliseconds; updateWaveform stops
	 * non-repeating playback once the end is reached.
	 */
	private int playStartPos;
	private int endPlayPos;
    
    /**
     * Screen density, used for marker margins and when the waveform recomputes its heights.
     */
    private float density;
    
    /**
     * Path chosen by saveRingtone; it is returned as the "result" extra after a successful save.
     */
    private String outputPath;
	/**
	 * offsetPos at the start of a finger drag; onDragMove adds the finger's travel to it.
	 */
	private int dragStartOffset;
	
    /**
     * Created in onCreate on the UI thread; worker threads post their results here, and
     * TextRefresher and ScrollRefresher run from it.
     */
    private Handler handler;
    /**
     * Carries only the progressUpdater chain, and onDestroy clears it.
     */
    private Handler progressHandler = new Handler();
    
	/**
	 * Kind chosen in the save dialog; insertMediaRecord maps 3 to ringtone, 2 to notification, 1
	 * to alarm and 0 to music.
	 */
	private int fileType;
	private AdView adView;
	/**
	 * Set in onCreate and passed to FileNames.onFileSaved after a save.
	 */
	private Context appContext;

    private Button startBackButton, startAheadButton, endBackButton, endAheadButton;
    private LinearLayout trimButtonLayout, middleBtnLayout, duplicateBtnLayout;
    private ImageView zoomInButton, zoomOutButton;
    private TextView audioNameText;
    private Button ffwdButton, rewButton;
    private ImageView saveButton;
    
    /**
     * Selection bounds captured in onMarkerDragStart; onMarkerDragMove offsets these by the
     * finger's travel instead of adding up small steps.
     */
    private int dragEndPos;
    private int dragStartPos;
    /**
     * True while the preview button owns playback; it picks which button shows the playing state
     * and whether the controller is marked as previewing.
     */
    private boolean previewMode = false;

    private ImageView waveBackground;
    private ImageView guideButton;
    
	/**
	 * Steps the start back by 0.01 s, read from the text field in seconds so a step is the same at
	 * any zoom. For "3.07" it gives 3.06, startPos becomes secondsToPixels(3.06) and the field
	 * shows "3.06". Text that does not parse is ignored by the empty catch.
	 */
	View.OnClickListener startBackListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				double start = Double.parseDouble(startTimeText.getText().toString());
				start -= 0.01; // Decrement by 1/100th of a second.
				if(start < 0) start = 0;
				startPos = waveform.secondsToPixels(start);
				// String.format uses the default locale and can give a decimal comma; replacing it
				// keeps the text readable by Double.parseDouble on the next click.
				String startString = String.format("%.2f", start).replace(",", ".");
				startTimeText.setText(startString);
				updateDurationText();
				updateWaveform();
			} catch(Exception e) {
			}
			
		}
		
	};
	/**
	 * Same step for the end time, with the result held at no less than 0 seconds.
	 */
	View.OnClickListener endBackListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				double end = Double.parseDouble(endTimeText.getText().toString());
				end -= 0.01; // Decrement by 1/100th of a second.
				if(end < 0) end = 0;
				endPos = waveform.secondsToPixels(end);
				String endString = String.format("%.2f", end).replace(",", ".");
				endTimeText.setText(endString);
				updateDurationText();
				updateWaveform();
			} catch(Exception e) {
			}
			
		}
		
	};    
	/**
	 * Moves the start forward by 0.01 s in the same way as startBackListener.
	 */
	View.OnClickListener startAheadListener= new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				double start = Double.parseDouble(startTimeText.getText().toString());
				start += 0.01; // Increment by 1/100th of a second.
				if(start < 0) start = 0;
				startPos = waveform.secondsToPixels(start);
				String startString = String.format("%.2f", start).replace(",", ".");
				startTimeText.setText(startString);
				updateDurationText();
				updateWaveform();
			} catch(Exception e) {
			}
			
		}

		
	};
	/**
	 * Moves the end forward by 0.01 s, but returns without any change when the new end would lie
	 * past maxPos.
	 */
	View.OnClickListener endAheadListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try {
				double end = Double.parseDouble(endTimeText.getText().toString());
				end += 0.01; // Increment by 1/100th of a second.
				if(end < 0) end = 0;
				if(maxPos < waveform.secondsToPixels(end)){
					return;
				}
				endPos = waveform.secondsToPixels(end);
				String endString = String.format("%.2f", end).replace(",", ".");
				endTimeText.setText(endString);
				updateDurationText();
				updateWaveform();
			} catch(Exception e) {
			}			
		}
		
	};
	
	// Refresh the seekbar and progress per 100ms
    private Runnable progressUpdater = new Runnable(){
		@Override
		public void run() {
			updatePlayProgress();
		}    	
    };
	
    // Refreshes the start and end time texts every 200ms
    private Runnable textRefresher = new TextRefresher();
    
    /**
     * Kept as a field so initViews can show the file details again after a configuration change.
     */
    private String infoText = "";
    
    // Save the file
    private View.OnClickListener saveListener = new View.OnClickListener() {
	 @Override
	 public void onClick(View sender) {
		 onSaveClicked();
	 }
    };
    
    // when click the guide button
    private View.OnClickListener guideListener = new View.OnClickListener(){

		// Passing true opens the guide from the button, while onCreate opens it with false.
		@Override
		public void onClick(View v) {
			GuideDialog guideDialog = new GuideDialog(RingtoneEditActivity.this, true);
			guideDialog.show();
		}
	};
    // the seek bar only takes touches while previewing
	private View.OnTouchListener seekTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the touch, so the seek bar cannot be moved unless a preview
			// is playing.
			return !playbackController.isPreviewing();
		}
		
	};
	
	// seek bar to adjust playback position
	private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener(){

		// Turns a user move of the preview seek bar into a player position. Mode 0 seeks straight
		// to the progress value. Modes 1 and 2 ask the controller which segment the value falls
		// in: segment 0 restarts the first part, segment 2 starts the second part, and in the
		// second part the preview timeline runs ahead of the player by getOffset. Example in mode
		// 1 with a selection of 10–25 s: offset is 10000, the second part starts at 25 s, so
		// progress 12000 seeks to 2000, which is 27 s in the file.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
            if (fromUser) {
				// Segments other than 0, 1 and 2 leave the player untouched.
				int segment = playbackController.getSegment(progress);
    			switch (selectionMode){
    			case 0:
    				mediaPlayer.seekTo(progress);
    				break;
    			case 1:
    				if(segment == 0){
    					playbackController.setSecondPart(false);
    					playing = false;
    					playbackController.setRepeat(true);
    					// playing is cleared just before because playWithoutMiddle stops and
    					// returns when it finds playing set.
    					playWithoutMiddle(playbackController.isRepeat(),0,0,startPos);
    					if(!playbackController.isSecondPart()){
        					mediaPlayer.seekTo(progress);
    					}else{
        					mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else if(segment == 1){
    					if(!playbackController.isSecondPart()){
    						mediaPlayer.seekTo(progress);
    					}else{
    						mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else if(segment == 2){
    					playbackController.setSecondPart(true);
    					playing = false;
    					playbackController.setRepeat(false);
    					// The second part of a middle removal runs from the selection end to the
    					// file end.
    					playWithoutMiddle(playbackController.isRepeat(),0,endPos,maxPos);
    					if(!playbackController.isSecondPart()){
        					mediaPlayer.seekTo(progress);
    					}else{
        					mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else{
    					return;
    				}
    				break;
    			case 2:
    				if(segment == 0){
    					playbackController.setSecondPart(false);
    					playing = false;
    					playbackController.setRepeat(true);
    					// In duplicate mode the first part runs from the file start to the
    					// selection end.
    					playDuplicate(playbackController.isRepeat(),0,0,endPos);
    					if(!playbackController.isSecondPart()){
        					mediaPlayer.seekTo(progress);
    					}else{
        					mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else if(segment == 1){
    					if(!playbackController.isSecondPart()){
    						mediaPlayer.seekTo(progress);
    					}else{
    						mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else if(segment == 2){
    					playbackController.setSecondPart(true);
    					playing = false;
    					playbackController.setRepeat(false);
    					// The second duplicate part starts again at the selection start and runs
    					// to the file end, so the selection is heard twice.
    					playDuplicate(playbackController.isRepeat(),0,startPos,maxPos);
    					if(!playbackController.isSecondPart()){
        					mediaPlayer.seekTo(progress);
    					}else{
        					mediaPlayer.seekTo(progress - playbackController.getOffset());
    					}
    				}else{
    					return;
    				}
    				break;
    			}
            }			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	};
	
	// control Class
	private PlaybackController playbackController;
	
	// Trim Selection
	private View.OnClickListener trimListener = new View.OnClickListener(){

		// Each mode button stops playback, since a running preview was built for the previous
		// mode.
		@Override
		public void onClick(View v) {
			selectionMode = 0;
			highlightModeButton();
			updateDurationText();
			
			stopPlayback();
		}
		
	};
	
	// Middle Selection
	private View.OnClickListener middleListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			selectionMode = 1;
			highlightModeButton();
			updateDurationText();
			stopPlayback();
		}		
	};
	
	// Duplicate Selection
	private View.OnClickListener duplicateListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			selectionMode = 2;
			highlightModeButton();
			updateDurationText();
			stopPlayback();
		}		
	};
	
	/**
	 * A running preview is stopped first. If plain playback is running, playFromPos sees playing
	 * and stops it, so a second tap on this button acts as stop.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(playing){
				if(previewMode)
					stopPlayback();
			}
			previewMode = false;
			playFromPos(startPos);
		}		
	};
	
	/**
	 * Mirrors playListener: plain playback is stopped first, and a running preview is stopped by
	 * the play method it calls.
	 */
	private View.OnClickListener playPreviewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(playing){
				if(!previewMode)
					stopPlayback();
			}

			previewMode = true;
			
			switch (selectionMode){
			case 0:
			default:
				playFromPos(startPos);
				break;
			case 1:
				// Seek bar length for middle removal, the file minus the selection. With 60 s in
				// total and 10–25 s selected this is 60000 − 15000 = 45000 ms, and the offset of
				// 10000 maps the second part onto the seek bar.
				int previewLength = waveform.pixelsToMillisecs(maxPos)
						- (waveform.pixelsToMillisecs(endPos) - waveform.pixelsToMillisecs(startPos));
				// 将进度条设置到开始位置
				playbackController.setOffset(waveform.pixelsToMillisecs(startPos));
				
				playbackController.setRepeat(true);
				playWithoutMiddle(playbackController.isRepeat(),previewLength,0,startPos);
				break;
			case 2:
				// For duplication the length is 60000 + 15000 = 75000 ms in the same example, and
				// the offset is the selection end (25000) because the second part begins after
				// 0–25 s have played.
				previewLength = waveform.pixelsToMillisecs(maxPos)
						+ (waveform.pixelsToMillisecs(endPos) - waveform.pixelsToMillisecs(startPos));
				// 将进度条设置到开始位置
				playbackController.setOffset(waveform.pixelsToMillisecs(endPos));
				
				playbackController.setRepeat(true);
				playDuplicate(playbackController.isRepeat(),previewLength,0,endPos);
				break;
			}			
		}
		
	};

    /**
     * Every exit goes through finishEditing, so the player and waveform are released.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
        	finishEditing();
        }
    };
    
    // Zoom in Selection
    private View.OnClickListener zoomInListener = new View.OnClickListener(){

		// The waveform rescales its own start, end and offset when zooming, so all pixel fields
		// are copied back. Setting targetOffset to the new offset stops any easing toward an old
		// value.
		@Override
		public void onClick(View v) {
			waveform.zoomIn();
			startPos = waveform.getStart();
			endPos = waveform.getEnd();
			maxPos = waveform.maxPos();
			offsetPos = waveform.getOffset();
			targetOffset = offsetPos;
			updateZoomButtons();
			updateWaveform();
		}
		
	};
	
	// Zoom Out Selection
    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
        // Same copy-back as zoomInListener after zooming out.
        @Override
        public void onClick(View sender) {
        	waveform.zoomOut();
			startPos = waveform.getStart();
			endPos = waveform.getEnd();
			maxPos = waveform.maxPos();
			offsetPos = waveform.getOffset();
			targetOffset = offsetPos;
			updateZoomButtons();
			updateWaveform();
        }
    };
    
    /**
     * While playing, jumps back 5 s in file time, not before playStartPos, and converts to player
     * time by subtracting playOffset. Example: player at 3000, playOffset 10000, file position
     * 13000 − 5000 = 8000 is raised to 10000, so it seeks to 0. When idle it focuses the start
     * marker and centres the view on it.
     */
    private View.OnClickListener rewListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(playing){
				int newPos = mediaPlayer.getCurrentPosition() + playOffset - 5000; // 5
				// seconds
				if (newPos < playStartPos)
					newPos = playStartPos;
				mediaPlayer.seekTo(newPos - playOffset);
			}else {
				startMarker.requestFocus();
				onMarkerLostFocus(startMarker);
			}
		}
		
	};
	
	/**
	 * While playing, jumps ahead 5 s, at most to endPlayPos; when idle it focuses the end marker
	 * and centres the view on it.
	 */
	private View.OnClickListener ffwdListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(playing){
				int newPos = 5000 + mediaPlayer.getCurrentPosition() + playOffset;
				if (newPos > endPlayPos)
					newPos = endPlayPos;
				mediaPlayer.seekTo(newPos - playOffset);
			}else{
				endMarker.requestFocus();
				onMarkerLostFocus(endMarker);
			}
		}
		
	};

	/**
	 * Applies typed times only while the field has focus. TextRefresher writes only into unfocused
	 * fields, so its own updates do not feed back here.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (startTimeText.hasFocus()) {
				try {
					startPos = waveform.secondsToPixels(Double.parseDouble(startTimeText.getText().toString()));
					updateWaveform();
				} catch (NumberFormatException e) {
				} 
			}
			if (endTimeText.hasFocus()) {
				try {
					// A typed end past the file is held at maxPos; text that does not parse leaves
					// both positions unchanged.
					endPos = maxPos < waveform.secondsToPixels(Double.parseDouble(endTimeText.getText().toString())) ? 
							maxPos : waveform.secondsToPixels(Double.parseDouble(endTimeText.getText().toString()));
					updateWaveform();
				} catch (NumberFormatException e) {
				}
			}

			updateDurationText();
		}
	};

	/**
	 * Loads a banner into layout_ads using the id string from resources.
	 */
	private void initAds(float density) {
		LinearLayout adsLayout = findViewById(R.id.layout_ads);
		AdHelper.loadBanner(this, adsLayout, getString(R.string.str_ads));
	}

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title bar is removed before initViews calls setContentView.
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		tmpPath      = null;
		tmpUri=null;
		mediaPlayer  = null;
		playing    = false;
		layoutReady  = false;
		
		Intent intent = getIntent();
		
		// Without data the editor closes at once and skips the rest of the setup.
		if (intent == null || intent.getData() == null) {
			finishEditing();
		}else{
			// 设置输入文件路径
			inputPath = intent.getData().toString();
		
			soundFile      = null;
			markerDragging       = false;
			selectionMode       = 0;
				
			// For "record" the recorder is started with request code 1, and onActivityResult loads
			// its result. The views are still built below so they exist when that result arrives.
			if(inputPath.equals("record")){
				try {
				    Intent recordIntent = new Intent(
				            MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				    startActivityForResult(recordIntent, 1);
				} catch (Exception e) {
				    showErrorRes(e, R.string.record_error);
				}
			}
			
			// handler exists before initViews because initViews ends in updateWaveform, which can
			// post to it.
			handler = new Handler();
			playbackController = new PlaybackController();
			initViews();

			appContext = RingtoneEditActivity.this;
			
			 // Starts the 200 ms text refresh chain, which reposts itself until onDestroy clears
			 // handler.
			 handler.postDelayed(textRefresher, 200);
			if(!inputPath.equals("record")){
				loadAudioFile();		
			}
			
			updateDurationText();
			
	        // Shows the guide automatically while the app is not starred and RatePrefs reports
	        // fewer than 3 opens.
	        if(!RatePrefs.isStarred(this))
	        {
				int openCount = RatePrefs.getOpenCount(this);
				if(openCount < 3)
				{
					GuideDialog guideDialog = new GuideDialog(RingtoneEditActivity.this, false);
					guideDialog.show();
				}
	        }
		}				
    }

	/**
	 * Routes closing through onBackPressed so player, sound file and waveform are released before
	 * finish.
	 */
	private void finishEditing(){
		onBackPressed();
	}
	/**
	 * Shows the length of the result for the current mode, computed in pixels and formatted as
	 * seconds. Example: maxPos 600, selection 100–250: mode 0 formats 150, mode 1 formats 450 and
	 * mode 2 formats 750. formatTime returns an empty string until the waveform holds data.
	 */
	private void updateDurationText(){
		int durationRaw = 0;
		switch (selectionMode){
		case 0:

			durationRaw = endPos - startPos;
			durationText.setText(formatTime(durationRaw));
			break;
		case 1:
			durationRaw = maxPos - (endPos - startPos);
			durationText.setText(formatTime(
					durationRaw));
			break;
		case 2:
			durationRaw = maxPos + (endPos - startPos);									
			durationText.setText(formatTime(
					durationRaw));
			break;
		default:
			durationText.setText("00:00");
			break;
		}				
	}
	/**
	 * Sets a new scroll target and redraws at once.
	 */
	private void scrollViewportTo(int pos){
		setViewportOffset(pos);
		updateWaveform();
	}
	/**
	 * Aims to centre the end marker and redraws immediately.
	 */
	private void scrollEndIntoView(){
		scrollViewportTo(endPos - this.waveWidth / 2);
	}
	/**
	 * Same target as scrollEndIntoView without a redraw; onMarkerLostFocus schedules one
	 * afterwards.
	 */
	private void scrollEndToCenter(){
		 setViewportOffset(endPos - this.waveWidth / 2);
	}
	/**
	 * Stores a scroll target clamped to 0..maxPos − waveWidth/2, ignored during a finger drag.
	 * Example: waveWidth 400, maxPos 1000, a target of 900 is lowered to 800, so the file end can
	 * sit at the centre of the view.
	 */
	private void setViewportOffset(int pos){
		if (!touchDragging) {
			targetOffset = pos;
			if (targetOffset + this.waveWidth / 2 > maxPos){
				targetOffset = maxPos - this.waveWidth / 2;
			}
			if (targetOffset < 0){
				targetOffset = 0;		
			}
		}
	}
	
	/**
	 * Centres the start marker and redraws.
	 */
	private void scrollStartIntoView(){
		scrollViewportTo(startPos - this.waveWidth / 2);
	}

	/**
	 * Centres the start marker without redrawing.
	 */
	private void scrollStartToCenter(){
		setViewportOffset(startPos - this.waveWidth / 2);
	}
		
	/**
	 * Clears all three mode backgrounds, then marks the active one; any value other than 1 or 2
	 * marks trim.
	 */
	private void highlightModeButton(){
		trimButtonLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		middleBtnLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		duplicateBtnLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		
		LinearLayout selectedButton = null;
		
		switch(selectionMode) {
		case 0:
		default:
			selectedButton = trimButtonLayout;
			break;
		case 1:
			selectedButton = middleBtnLayout;
			break;
		case 2:
			selectedButton = duplicateBtnLayout;
			break;
		}
		
		selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_kind_editor));
	}
	
    /**
     * Shows the string resource through showResultDialog as a failure or success message.
     */
    private void showErrorRes(Exception exception, int strResource) {
    	CharSequence err = getResources().getText(strResource);
        showResultDialog(exception, err);
    }
    
	/**
	 * The second argument is the dialog message. An exception turns the title into failure and
	 * sets RESULT_CANCELED. The dialog cannot be cancelled and its OK button closes the editor.
	 */
	private void showResultDialog(Exception exception, CharSequence title) {
		CharSequence alertTitle = null;
		if(exception != null) {
			alertTitle = getResources().getText(R.string.alert_title_failure);
			setResult(RESULT_CANCELED, new Intent());
		} else 
			alertTitle = getResources().getText(R.string.alert_title_success);
		new AlertDialog.Builder(RingtoneEditActivity.this)
				.setTitle(alertTitle)
				.setMessage(title)
				.setPositiveButton(com.banana.lib.R.string.common_str_ok, new DialogInterface.OnClickListener() {
								
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishEditing();
					}
				})
				.setCancelable(false)
				.show();
	}

    /**
     * Holds a pixel position within 0..maxPos.
     */
    private int clampToRange(int value){
		if (value < 0) 
		return 0;
		else if (value > maxPos)
			return maxPos;
		else
			return value;
    }
    
    /**
     * Reports a failure while creating the media player
     */
	private class PlaybackErrorReporter implements Runnable {
        /**
         * Read error from PlayerInitializer, posted to handler so the dialog is built on the UI
         * thread.
         */
        final IOException mException;

		PlaybackErrorReporter(IOException exception) {
            mException = exception;
        }

		@Override
		public void run() {
			showLoadError("ReadError",getResources().getText(R.string.read_error),mException);
		}
	}

	/**
	 * Function prepare the play component
	 * Started when first Init 
	 * 
	 */
    private class PlayerInitializer extends Thread{

		/**
		 * mediaPlayer is written only after prepare, so UI code that checks it for null never gets
		 * a player that is not prepared.
		 */
		@Override
		public void run() {
			// The player is stored only after prepare succeeds. A failed prepare releases it,
			// leaves mediaPlayer null and reports a read error on the UI thread.
			seekable = SeekSupport.canSeekAccurately(getPreferences(MODE_PRIVATE));			
			System.out.println("Seek test done, creating media player.");
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(inputFile.getAbsolutePath());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepare();
				mediaPlayer = player;
			} catch (IOException e) {
				player.release();
				handler.post(new PlaybackErrorReporter(e));
			}			
		}
    	
    }

    /**
     * Moves the load bar at most once per 100 ms; with a maximum of 100 and 0.37 done it shows 37.
     */
    private class LoadProgressListener implements SoundFile.ProgressListener {
        @Override
        public boolean onProgress(double fractionComplete) {
            long now = System.currentTimeMillis();
            if (now - lastProgressUpdate > 100) {
            	progressDialog.setProgress(
            			(int)(progressDialog.getMax() *
            			      fractionComplete));
            	lastProgressUpdate = now;
            }
			// Returns loading, which CancelListener clears when the dialog is cancelled.
			return loading;
        }
    }

    /**
     * Cancelling the load dialog only clears loading; SoundLoader then finishes the editor instead
     * of showing the sound.
     */
    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            loading = false;
        }
    }

    /**
     * Writes startPos and endPos into their fields only when they changed and the field is not
     * being edited, then schedules itself again 200 ms later.
     */
    private class TextRefresher implements Runnable {
        @Override
        public void run() {
            if (startPos != lastStartPos && !startTimeText.hasFocus()) {
                startTimeText.setText(formatTime(startPos));
                lastStartPos = startPos;
            }
            if (endPos != lastEndPos && !endTimeText.hasFocus()) {
                endTimeText.setText(formatTime(endPos));
                lastEndPos = endPos;
            }
            handler.postDelayed(textRefresher, 200);
        }
    }

    /**
     * Reads the track information and loads the sound file in background threads
     */
    private void loadAudioFile() {
		// The extension found here is also used for the saved file's name.
		inputFile = new File(inputPath);
        extension = getFileExtension(inputFile);
        TrackInfo trackInfo = new TrackInfo(this, inputPath);
    	title = trackInfo.title;
    	artist = trackInfo.artist;
    	if (artist != null && artist.length() > 0) {
    		setTitle(title + " - " + artist);
    	} else {
    		setTitle(title);
    	}

        // Resetting the stamp makes the first progress update wait 100 ms.
        lastProgressUpdate = System.currentTimeMillis();
        loading = true;
        
        // Horizontal and cancellable, so the user can abort a long decode.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show(); 
        
        // Player preparation and decoding run on two threads at once, and either can finish first.
        final SoundFile.ProgressListener listener = new LoadProgressListener();

        // Load the sound file in a background thread
        seekable = false;
        // seekable is set to false just before this, so playback stays in whole-file mode until
        // the new PlayerInitializer finishes its test.
        Thread thr = new PlayerInitializer();
        thr.start();
        Thread loadThread = new SoundLoader(listener);
        loadThread.start();
    }
    
	/**
	 * Initialize the ui about sound and etc
	 *  
	 */
	private void initViews(){
		// Rebuilds the whole content view, so every view field is looked up again and its listener
		// attached again. startPos and endPos are left as they are, which keeps the selection when
		// called again from onConfigurationChanged.
		setContentView(R.layout.editor_2);

		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		initAds(screenHeight / density);
		
		// Margins of 10 dp that keep the start marker off the top and the end marker off the
		// bottom.
		topMargin = (int)(10 * density);
		bottomMargin = (int)(10 * density);
		
        // Both time fields report edits to textWatcher.
        startTimeText =
                findViewById(R.id.starttext);
        startTimeText.addTextChangedListener(textWatcher);
        endTimeText =
            findViewById(R.id.endtext);
        endTimeText.addTextChangedListener(textWatcher);
        
        playButton         =
            findViewById(R.id.play);
        playButton.setOnClickListener(playListener);

        playPreviewButton         =
                findViewById(R.id.play_preview);
        playPreviewButton.setOnClickListener(playPreviewListener);

        int bottomSpace = getExtraSpace(this).y;
        durationText =
                findViewById(R.id.time_size_preview);
        
        playTimerText =
                findViewById(R.id.timer_current_preview);
       
        rewButton          =
            findViewById(R.id.rew);
        rewButton.setOnClickListener(rewListener);
        ffwdButton         =
            findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdListener);
        
        zoomInButton         =
                findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomInButton.bringToFront();
        
        zoomOutButton         =
                findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutListener);
        zoomOutButton.bringToFront();
        
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backListener);
        
        trimButtonLayout=
                findViewById(R.id.btn_trim);
        trimButtonLayout.setOnClickListener(trimListener);
        
        previewSeekBar = findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(seekTouchListener);
        previewSeekBar.setOnSeekBarChangeListener(seekChangeListener);
        
        middleBtnLayout=
                findViewById(R.id.btn_middle);
        middleBtnLayout.setOnClickListener(middleListener);
        
        duplicateBtnLayout=
                findViewById(R.id.btn_duplicate);
        duplicateBtnLayout.setOnClickListener(duplicateListener);
        
        guideButton = findViewById(R.id.btn_guide);
        guideButton.setOnClickListener(guideListener);
        
        saveButton= findViewById(R.id.btn_save_preview);
        saveButton.setOnClickListener(saveListener);
        
        startBackButton =  findViewById(R.id.start_time_back);
        startBackButton.setOnClickListener(startBackListener);
        
        startAheadButton =  findViewById(R.id.start_time_ahead);
        startAheadButton.setOnClickListener(startAheadListener);
        
        endBackButton =  findViewById(R.id.end_time_back);
        endBackButton.setOnClickListener(endBackListener);
        
        endAheadButton =  findViewById(R.id.end_time_ahead);
        endAheadButton.setOnClickListener(endAheadListener);
        
        waveBackground = findViewById(R.id.wave_background);
                
        updatePlayButtons();

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);
        
        
        infoView        =
            findViewById(R.id.info);
        
        infoView.setText(infoText);
        
        // lastStartPos and lastEndPos set to -1 make TextRefresher rewrite both times.
        maxPos = 0;
        lastStartPos = -1;
        lastEndPos   = -1;    	
    	// soundFile is non-null here only when initViews runs again after loading, and the new
    	// waveform view then receives it again.
    	if (soundFile != null) {
    		soundFile.reset();
    		waveform.setSoundFile(soundFile);
    		waveform.recomputeHeights(density);
    		maxPos = waveform.maxPos();	       		
    	}        
        
        // The markers must be focusable in touch mode so onMarkerFocus and onMarkerLostFocus are
        // called.
        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        
        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;
        
        audioNameText = findViewById(R.id.audio_name);
        String displayName = getDisplayName();
        audioNameText.setText(displayName);
        
        updateWaveform();     

    }

    // file name of the input when it exists, otherwise the raw input path
    private String getDisplayName() {
        // A content URI string is not an existing file, so it is shown as given.
        File file = new File(inputPath);
        return file.exists() ? file.getName() : inputPath;
    }
	
    /**
     * Runs on the UI thread once loading succeeds. It gives the data to the waveform, resets
     * scroll and fling, and selects the first 15 s, cut to the file length. Example: an 8 s file
     * gives endPos = secondsToPixels(15) > maxPos, so endPos becomes maxPos.
     */
    private void applyLoadedSound() {
    	
        waveform.setSoundFile(soundFile);
		waveform.recomputeHeights(density);
		maxPos = waveform.maxPos();	   	
		lastStartPos = -1;
		lastEndPos = -1;

		touchDragging = false;
		
		offsetPos = 0;
		targetOffset = 0;
		
		flingVelocity = 0;
		resetSelectionBounds();
		if (endPos > maxPos){
			endPos = maxPos;
		}
		// Format, sample rate, average bitrate and total length in seconds, shown in the info
		// line.
		infoText = soundFile.getFiletype() + ", " +
						soundFile.getSampleRate() + " Hz, " +
						soundFile.getAvgBitrateKbps() + " kbps, " +
						formatTime(maxPos) + " " +
						getResources().getString(R.string.time_seconds);
        
	    infoView.setText(infoText);
    	updateWaveform();				
   	
    }
    /**
     * Central redraw, synchronized against the play methods. It moves the playback cursor and
     * makes the view follow it, applies fling or eases toward targetOffset, then hands the
     * selection to the waveform and places both markers.
     */
    private synchronized void updateWaveform(){
	      	
    	if(playing){
    		if (mediaPlayer == null) {
    			return;
    		}

    		// File time is player time plus playOffset, which is 0 when the whole file is loaded.
    		int now = mediaPlayer.getCurrentPosition() + playOffset;
    		int nowPixels = waveform.millisecsToPixels(now);
   			waveform.setPlayback(nowPixels);    			
   			int offsetGoal = nowPixels - waveWidth / 2;

            setViewportOffset(offsetGoal);
            
    		// When the repeat flag is set, stopping is left to the completion listener, which
    		// chains the second part.
    		if (now >= endPlayPos && !playbackController.isRepeat()){
    			stopPlayback();
    		}
        }
	       		
    	// During a fling each call moves by velocity/30 and lowers the speed by 80. Example: 1000
    	// moves 33 px and leaves 920, which next moves 30 px and leaves 840. Reaching either end
    	// of the file stops the fling.
    	if (!touchDragging) {
    		if (flingVelocity != 0){
    			int offset = flingVelocity / 30;
	        	if (flingVelocity > 80) {
	    			flingVelocity -= 80;
	    		} else if (flingVelocity < -80) {
	    			flingVelocity += 80;
	    		} else {
	    			flingVelocity = 0;
	    		}
		        
	    		offsetPos += offset;
	    		if (offsetPos + waveWidth / 2 > maxPos) {
	    			offsetPos = maxPos - waveWidth / 2;
	    			flingVelocity = 0;
	    		}
	    		if (offsetPos < 0) {
	    			offsetPos = 0;
	    			flingVelocity = 0;
	    		}
	    		targetOffset = offsetPos;	    		
    		}else{
    			// Without a fling, the scroll covers a tenth of the remaining distance when it is
    			// more than 10 px, otherwise 1 px. Example: 250 px left moves 25, 7 px left moves
    			// 1; integer division gives −2 for −25.
    			int offsetDelta = targetOffset - offsetPos;
	           	
    			if (offsetDelta > 10)
    				offsetDelta = offsetDelta / 10;
	    		else if (offsetDelta > 0)
	    			offsetDelta = 1;
    			else if (offsetDelta < -10)
    				offsetDelta = offsetDelta / 10;
    			else if (offsetDelta < 0)
    				offsetDelta = -1;
    			else
    				offsetDelta = 0;
	        	

	    		offsetPos += offsetDelta;

    		}			
    	}

    	// The waveform draws the selection and its scroll from these values before the markers are
    	// placed.
    	waveform.setParameters(startPos, endPos, offsetPos);
		waveform.invalidate();
		int startX, endX;
		// The marker's left edge is chosen so its centre sits on startPos in view coordinates.
		// Once it is wholly off the left edge it is made transparent and held at x 0; when it
		// comes back, a posted ShowStartHandle shows it again.
		startX = startPos - offsetPos - startMarker.getWidth() / 2;
		if (startX + startMarker.getWidth() < 0) {
			// mOffset从0开始增加时,startX不能为负数
			if (startMarkerVisible) {
				startMarker.setAlpha(0f);
				startMarkerVisible = false;
			}
			startX = 0;
		}else{
			if(!startMarkerVisible){
				handler.postDelayed(new ShowStartHandle(), 0);
			}
		}
		// Same rule for the end marker.
		endX = endPos - offsetPos - endMarker.getWidth() / 2;
		if (endX + endMarker.getWidth() < 0) {
			if(endMarkerVisible){
				endMarker.setAlpha(0f);
				endMarkerVisible = false;
			}
			endX = 0;
		}else{
			if(!endMarkerVisible){
				handler.postDelayed(new ShowEndHandle(), 0);	
			}
		}

		// The background is given the screen width and both views are placed at 0,0 only once per
		// layout.
		if (!layoutReady) {
			AbsoluteLayout.LayoutParams paramsWaveBackground =
				new AbsoluteLayout.LayoutParams(
					screenWidth,
		    	    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
		    	    0,
		    	    0);
			waveBackground.setLayoutParams(paramsWaveBackground);
			
			AbsoluteLayout.LayoutParams paramsWaveform =
					new AbsoluteLayout.LayoutParams(
						AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			    	    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			    	    0,
			    	    0);
			waveform.setLayoutParams(paramsWaveform);
			
			layoutReady = true;
		}

		// The start marker hangs from the top margin.
		AbsoluteLayout.LayoutParams paramsStart =
				new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
		    	    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
		    	    startX,
		    	    topMargin);
		startMarker.setLayoutParams(paramsStart);
		
		// The end marker is aligned to the bottom of the waveform using the measured heights.
		AbsoluteLayout.LayoutParams paramsEnd =
				new AbsoluteLayout.LayoutParams(
						AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			    	    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			    	    endX,
			    	    waveform.getMeasuredHeight() - endMarker.getHeight() - bottomMargin);
		endMarker.setLayoutParams(paramsEnd); 
    	
    }
    /**
     * Shows the start marker again and records that it is visible.
     */
    private class ShowStartHandle implements Runnable{

		@Override
		public void run() {
			startMarkerVisible = true;
			startMarker.setAlpha(1f);
		}
    	
    }
    /**
     * Shows the end marker again and records that it is visible.
     */
    private class ShowEndHandle implements Runnable{

		@Override
		public void run() {
			endMarkerVisible = true;
			endMarker.setAlpha(1f);
		}
    	
    }
    
    /**
     * Formats seconds with two rounded decimals. Example: 2.346 gives 34.6 + 0.5 = 35, so "2.35";
     * 2.05 gives "2.05"; 3.999 rounds to 100 hundredths, carries into the seconds and gives
     * "4.00".
     */
    private String formatSeconds(double sec){
    	int seconds = (int) sec;
    	double fraction = sec - seconds;
    	int hundredths = (int) ((fraction * 100) + 0.5);    	
    	if (hundredths >= 100) {
    		seconds++;
    		hundredths -= 100;
    		if (hundredths < 10)
    			hundredths = hundredths * 10;
    	}
    	if (hundredths < 10) {
    		return seconds + ".0" + hundredths;
    	} else {
    		return seconds + "." + hundredths;
    	}    	
    }
    /**
     * Pixel position as seconds text, or an empty string until the waveform holds data.
     */
    private String formatTime(int pixels){
    	if (waveform != null && waveform.isInitialized()) {
    		return formatSeconds(waveform.pixelsToSeconds(pixels));
    	} else {
    		return "";
    	}    	
    }

    /**
     * Posted by SoundLoader so the loaded sound is applied on the UI thread.
     */
    private class LoadSuccess implements Runnable {
        @Override
        public void run() {
            applyLoadedSound();
        }
    }    
    /**
     * Shows the message under the failure title; the dialog cannot be cancelled and OK closes the
     * editor.
     */
    private void showLoadError(CharSequence title,
    	                          CharSequence message,
    	                          Exception exception) {
    	new AlertDialog.Builder(RingtoneEditActivity.this)
    		.setTitle(R.string.alert_title_failure)
    		.setMessage(message)
    		.setPositiveButton(com.banana.lib.R.string.common_str_ok, new DialogInterface.OnClickListener() {
								
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishEditing();
				}
			})
    		.setCancelable(false)
    		.show();
	}
    /**
     * Shows the unsupported-type message that SoundLoader built, on the UI thread.
     */
    private class UnsupportedExtReporter implements Runnable{
    	final String mMessage;
		public UnsupportedExtReporter(String message) {
			mMessage=message;
		}		
		@Override
		public void run() {
            showLoadError("UnsupportedExtension",mMessage,new Exception());
		}

		
    }   
    /**
     * Shows the generic read error on the UI thread after decoding threw.
     */
    private class ReadErrorReporter implements Runnable {
        final Exception mException;

        ReadErrorReporter(
                          Exception exception) {
            mException = exception;
        }

        @Override
        public void run() {
            showLoadError("ReadError",
                            getResources().getText(R.string.read_error),
                            mException);
        }
    }
	/**
	 * Decodes the input file with progress reports. A null result means the file type is not
	 * handled, and the message names the last dot-separated part of the lowercased name. After
	 * success it shows the sound only if loading was not cancelled; a cancelled load closes the
	 * editor.
	 */
	private class SoundLoader extends Thread {
        final SoundFile.ProgressListener mListener;

		SoundLoader(SoundFile.ProgressListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            try {
				soundFile = SoundFile.create(inputFile.getAbsolutePath(), mListener);

				if (soundFile == null) {
					progressDialog.dismiss();

					// Example: "song.Mix.WAV" splits into three parts and names "wav"; "readme"
					// has one part and gets the no-extension message.
					String[] components = inputFile.getName().toLowerCase(
							Locale.getDefault()).split("\\.");
					String err;
					if (components.length < 2) {
						err = getResources().getString(
								R.string.no_extension_error);
					} else {
						err = getResources().getString(
								R.string.bad_extension_error)
								+ " " + components[components.length - 1];
					}
					handler.post(new UnsupportedExtReporter(err));
					return;
				}
				progressDialog.dismiss();

				if (loading) {
					handler.post(new LoadSuccess());
				} else {
					finishEditing();
				}
			} catch (final Exception e) {
				progressDialog.dismiss();
				e.printStackTrace();

				handler.post(new ReadErrorReporter(e));
			}
		}
	}
    /**
     * Called when the orientation changes and when the screen density changes
     * 
     * 专注监听手机的横竖屏和分辨率变更切换
     * 
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	// The zoom level is read before initViews replaces the waveform view, which would
    	// otherwise lose it.
    	int zoomLevel = waveform.getZoomLevel();
    	super.onConfigurationChanged(newConfig);
    	
    	// Refresh the view and set the zoom level
    	layoutReady = false;
    	// layoutReady is cleared just before so the rebuilt views get their absolute layout params
    	// again; the saved zoom is restored by a ZoomRestorer posted 500 ms later.
    	initViews();
    	updateZoomButtons(); 

        // 更新波形图时保存原来的大小
    	handler.postDelayed(new ZoomRestorer(zoomLevel), 500);
    }
    
    /**
     * Restores the zoom after a configuration change. It first focuses the start marker and
     * centres the view on it, then sets the level, recomputes the heights for the density and
     * redraws.
     */
    private class ZoomRestorer implements Runnable {
    	
    	final int mZoomLevel;
    	
    	ZoomRestorer(int zoomLevel) {
    		mZoomLevel = zoomLevel;
        }
    	
    	@Override
    	public void run() {
    		startMarker.requestFocus();
    		onMarkerLostFocus(startMarker);
    		
    		waveform.setZoomLevel(mZoomLevel);
    		waveform.recomputeHeights(density); 
    		updateWaveform();
        }
        
    }
    
    /**
     * Pauses and resumes the banner only when adView is set.
     */
    @Override
    public void onPause(){
    	if(adView != null)
    	{
    		adView.pause();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if(adView != null){
    		adView.resume();
    	}
    }
    
    // Result of the recording activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // Code 1 is the recorder: on success the recorded file's path is read from the content URI
        // and loaded. A cancelled or empty result closes the editor, and code 2 also closes it.
        switch(requestCode) {
        case 1: // for .record
        	if(resultCode == RESULT_OK && data != null){
                tmpUri = data.getData();

                tmpPath = getPathFromUri(tmpUri);

                inputPath = tmpPath;
                
                loadAudioFile();
                return;
        	}
        	finishEditing();
        	break;
        case 2:
        	finishEditing();
        	break;
        default:
    	   break;
        }
    }

    
    /**
     * Returns the DATA column of the first row of the URI's query, or null when the query returns
     * no rows.
     */
    private String getPathFromUri(Uri uri) {
    	Cursor cursor = getContentResolver().query(uri, null, "", null, null);
    	if (cursor.getCount() == 0) {
    		cursor.close();
    		return null;
    	}
    	cursor.moveToFirst();
    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	String path = cursor.getString(column_index);
    	cursor.close();
    	return path;
    }

    /**
     * Stops and releases the player, resets the sound file and releases the waveform before
     * finishing. IllegalStateException from isPlaying or stop is ignored so the release still
     * runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (soundFile != null) {
            soundFile.reset();
        }
        if (waveform != null) {
            waveform.release();
        }
        finish();
    }

    /**
     * Called when destory the activity 
     */
    @Override
    public void onDestroy(){
    	// Dismisses any open dialog before the window goes away.
    	Log.i("RingtoneMaker", "EditActivity OnDestroy");
    	
    	if(progressDialog != null){
    		progressDialog.dismiss();
    	}
    	// The time and progress refreshes repost themselves, so they end here.
    	if(handler != null){
    		// Passing null removes every pending callback and message on handler.
    		handler.removeCallbacksAndMessages(null);
    	}
    	progressHandler.removeCallbacksAndMessages(null);
    	
    	// A recording made for this session is deleted from storage and from the media store; a
    	// toast reports a failed delete.
    	if (tmpPath != null){
    		// 删除后如果存在文件提示
    		try {
				if(!new File(tmpPath).delete()){
					Toast.makeText(getApplicationContext(), R.string.delete_tmp_error, Toast.LENGTH_SHORT).show();
				}
				getContentResolver().delete(tmpUri, null, null);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.delete_tmp_error, Toast.LENGTH_SHORT).show();
			}
    	}
    	if(adView != null){
    		adView.destroy();
    	}
    	super.onDestroy();
    }

    /**
     * Space plays from the selection start, or stops playback when already playing, since
     * playFromPos toggles.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE) {
            return super.onKeyDown(keyCode, event);
        }
        playbackController.setPreviewing(false);
        playFromPos(startPos);
        return true;
    }
    
    /**
     * 设置初始操作值.
     * */
    private void resetSelectionBounds() {
		// 每次重新设置波形图后初始化裁减内容：1.开始位置 2.结束位置(0-15s)
    	this.startPos = waveform.secondsToPixels(0.0);
    	// New selection after each load: 0 to 15 s. applyLoadedSound caps the end at maxPos for
    	// shorter files.
    	this.endPos = waveform.secondsToPixels(15.0);
    }

    /**
     * Function play from current position 
     * play the UI  SeekBar update
     * 
     * @param startPosition current pixel
     */
    private synchronized void playFromPos(int startPosition){
    	// Works as a toggle: a second call while playing only stops.
    	if (playing) {
    		stopPlayback();
    		
    		return;
    	}
    	
    	if (mediaPlayer == null) {
    		// Not initialized yet
    		return;
    	}

    	try {
        	// The playback end depends on where playing starts: before the selection it ends at
        	// the selection start, past the selection end it runs to the file end, and inside the
        	// selection it ends at the selection end. Example: selection 100–250 px and a tap at
        	// 300 px plays from 300 to maxPos.
        	playStartPos    = waveform.pixelsToMillisecs(startPosition);
        	
        	if(startPosition < startPos)
            	this.endPlayPos = waveform.pixelsToMillisecs(startPos);
            else if(startPosition > endPos)
            	this.endPlayPos = waveform.pixelsToMillisecs(maxPos);
            else
            	this.endPlayPos = waveform.pixelsToMillisecs(endPos);
        	
        	playOffset = 0;

    		// Millisecond positions become seconds, then frames, then the byte offset of a
    		// seekable frame; a negative offset rules out a byte-range source.
    		int startByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(playStartPos * .001));
    		int endByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(this.endPlayPos * .001));

    		// In the byte-range case the player is reset to that range and playOffset becomes
    		// playStartPos, so player time 0 is file time playStartPos. If that fails the whole
    		// file is loaded and playOffset is 0. With no usable range the prepared player is kept
    		// and only seeks.
    		if (seekable && startByte >= 0 && endByte >= 0) {
    			try{
	    			mediaPlayer.reset();
	    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    			FileInputStream subsetStream = new FileInputStream(inputFile.getAbsolutePath());
	    			mediaPlayer.setDataSource(subsetStream.getFD(), startByte, endByte - startByte);
	    			subsetStream.close();
	    			mediaPlayer.prepare();
                	this.playOffset = playStartPos;
                	
                	if(previewMode){
                		playbackController.setPreviewing(true);
                	}
        			previewSeekBar.setMax(mediaPlayer.getDuration());
                	updatePlayProgress();                	
	    		} catch (Exception e) {
	    			System.out.println("Exception trying to play file subset");
	    			mediaPlayer.reset();
	    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    			mediaPlayer.setDataSource(inputFile.getAbsolutePath());
	    			mediaPlayer.prepare();	        	                
                	this.playOffset = 0;
                	previewSeekBar.setMax(mediaPlayer.getDuration());
                	updatePlayProgress();
	    		}    			
    		}
    		
            playing = true;
            // Only a player holding the whole file needs this seek; a byte-range player already
            // starts at playStartPos.
            if (this.playOffset == 0){
            	mediaPlayer.seekTo(playStartPos);
            }
    		mediaPlayer.start();
    		
    		// When the player runs out of data the buttons and preview state are reset.
    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			@Override
    			synchronized public void onCompletion(MediaPlayer arg0) {
    				stopPlayback();
				}
    		});

    		updateWaveform();
    		updatePlayButtons();    		
    	 } catch (Exception e) {
         	showErrorRes(e, R.string.play_error);
         }
    }

    /**
     * 播放选择项
     * 
     * @param repeat
     */
    private synchronized void playDuplicate(final boolean repeat,int offset,int start,int end){
    	// Plays the duplicate preview in two calls. The first call (repeat true) plays 0 to
    	// endPos. Its completion sets the second-part flag, clears repeat and plays startPos to
    	// maxPos, so the selection is heard twice. Each call builds a new player from a byte range
    	// when it can.
    	if (playing) {
    		stopPlayback();
    		
    		return;
    	}
    	
    	if (mediaPlayer == null) {
    		// Not initialized yet
    		return;
    	}
    	try {
    		// With repeat set and an empty selection there is nothing to duplicate, so the whole
    		// file is played once from the start instead.
    		if(!repeat || this.endPos != this.startPos){
	        	playStartPos    = waveform.pixelsToMillisecs(start);
	        	
            	this.endPlayPos = waveform.pixelsToMillisecs(end);
            	this.playOffset = 0;
	
	    		int startByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(playStartPos * .001));
	    		int endByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(this.endPlayPos * .001));
	
	    		if (seekable && startByte >= 0 && endByte >= 0) {
	    			try{
	    				// The old player is released and replaced, and the new one is assigned
	    				// before prepare; if setup fails, the catch falls back to the whole file
	    				// on that new player.
	    				mediaPlayer.release();
	                	mediaPlayer = null;
	
	    				mediaPlayer = new MediaPlayer();
	    				
	    				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    				mediaPlayer.setLooping(false);
	    				FileInputStream subsetStream = new FileInputStream(inputFile.getAbsolutePath());
	    				mediaPlayer.setDataSource(subsetStream.getFD(), startByte, endByte - startByte);
	    				subsetStream.close();
	    				mediaPlayer.prepare();
	                	
	                	if(previewMode){
	                		playbackController.setPreviewing(true);
	                	}
	                	this.playOffset = playStartPos;
	                	// Only the first call from the preview button passes a length; chained
	                	// calls pass 0 and keep the seek bar maximum.
	                	if(offset > 0){
	                		previewSeekBar.setMax(offset);
	                	}
	                	updatePlayProgress();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			System.out.println("Exception trying to play file subset");
		    			mediaPlayer.reset();
		    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    			mediaPlayer.setDataSource(inputFile.getAbsolutePath());
		    			mediaPlayer.prepare();	        	                
	                	this.playOffset = 0;
		    		}    			
	    		}
	            playing = true;
	            if (this.playOffset == 0){
	            	mediaPlayer.seekTo(playStartPos);
	            }
	    		mediaPlayer.start();
	    		// In the first part the completion listener chains the second part; in the second
	    		// part it stops playback.
	    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			@Override
	    			synchronized public void onCompletion(MediaPlayer arg0) {
	        			if(repeat){
		                	playbackController.setSecondPart(true);
		                	playing = false;
		        			playbackController.setRepeat(false);
		                	playDuplicate(playbackController.isRepeat(),0,startPos,maxPos);
	        			}else{
		        			stopPlayback();    
	        			}

					}
	    		});
            
	    		updateWaveform();
	    		updatePlayButtons();
    		}else{
    			// playing is cleared so the recursive call starts playback rather than only
    			// stopping.
    			playing = false;
    			playDuplicate(false,offset,0,maxPos);  
    		}
    	 } catch (Exception e) {
         	showErrorRes(e, R.string.play_error);
         }    	
    }
    /**
     * Plays the preview with the selection removed: 0 to startPos, then, from the completion
     * listener, endPos to maxPos with the second-part flag set so the seek bar adds the
     * controller's offset.
     */
    private synchronized void playWithoutMiddle(final boolean repeat,int offset,int start,int end){
    	if (playing) {
    		stopPlayback();
    		
    		return;
    	}
    	
    	if (mediaPlayer == null) {
    		// Not initialized yet
    		return;
    	}
    	try {
    		// A first part starting at the selection start would be empty, which happens when the
    		// selection begins at 0, so playback then goes straight to the part after the
    		// selection.
    		if(!repeat || start != this.startPos){
	        	playStartPos    = waveform.pixelsToMillisecs(start);
	        	
            	this.endPlayPos = waveform.pixelsToMillisecs(end);
            	this.playOffset = 0;
	
	    		int startByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(playStartPos * .001));
	    		int endByte = soundFile.getSeekableFrameOffset(waveform.secondsToFrames(this.endPlayPos * .001));
	
	    		if (seekable && startByte >= 0 && endByte >= 0) {
	    			try{
	    				mediaPlayer.release();
	                	mediaPlayer = null;

	    				mediaPlayer = new MediaPlayer();
	    				
	    				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    				FileInputStream subsetStream = new FileInputStream(inputFile.getAbsolutePath());
	    				mediaPlayer.setDataSource(subsetStream.getFD(), startByte, endByte - startByte);
	    				subsetStream.close();
	    				mediaPlayer.prepare();
	                	
	                	if(previewMode){
	                		playbackController.setPreviewing(true);
	                	}
	                	this.playOffset = playStartPos;
	                	if(offset > 0){
	                		previewSeekBar.setMax(offset);
	                	}
	                	updatePlayProgress();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			System.out.println("Exception trying to play file subset");
		    			mediaPlayer.reset();
		    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    			mediaPlayer.setDataSource(inputFile.getAbsolutePath());
		    			mediaPlayer.prepare();	        	                
	                	this.playOffset = 0;
		    		}    			
	    		}
	            playing = true;
	            if (this.playOffset == 0){
	            	mediaPlayer.seekTo(playStartPos);
	            }
	    		mediaPlayer.start();
	    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			@Override
	    			synchronized public void onCompletion(MediaPlayer arg0) {
	        			if(repeat){
		                	playbackController.setSecondPart(true);
		                	playing = false;
		        			playbackController.setRepeat(false);
		        			playWithoutMiddle(playbackController.isRepeat(),0,endPos,maxPos);
	        			}else{
		        			stopPlayback();    
	        			}

					}
	    		});
            
	    		updateWaveform();
	    		updatePlayButtons();
    		}else{
    			playing = false;
    			playWithoutMiddle(false,offset,endPos,maxPos);  
    		}
    	 } catch (Exception e) {
         	showErrorRes(e, R.string.play_error);
         }    	
    }

    /**
     * Function displayed the play button
     */
	private void updatePlayButtons(){
		// Only the button that owns playback shows the playing image; both go back to idle when
		// playback stops.
		if(playing){
			if(previewMode)
				playPreviewButton.setImageResource(R.drawable.editor_preview_previewing);
			else
				playButton.setBackgroundResource(R.drawable.editor_play_playing);
		}else{
			playPreviewButton.setImageResource(R.drawable.editor_preview_idle);
			playButton.setBackgroundResource(R.drawable.editor_play_idle);
		}    	
	}
    /**
     * Enables the zoom buttons as far as zooming is possible
     */
	private void updateZoomButtons() {

		// Each zoom button is enabled only while the waveform can zoom further in that direction.
		zoomInButton.setEnabled(waveform.canZoomIn());
		zoomOutButton.setEnabled(waveform.canZoomOut());
	}
	
    /**
     * Pauses rather than stops so the player stays prepared for the next seekTo and start. The
     * seek bar, timer and controller state are cleared, and a playback position of −1 takes the
     * cursor off the waveform.
     */
    private void stopPlayback(){
    	synchronized (this){
    		if (mediaPlayer != null)
    			if(mediaPlayer.isPlaying()){
    				mediaPlayer.pause();
    			}
    		previewSeekBar.setProgress(0);
    		playTimerText.setText("0.00");
    		playbackController.setOffset(0);
    		playbackController.setSecondPart(false);
			playbackController.setPreviewing(false);
            waveform.setPlayback(-1);
    		playing = false;
    		
    		updatePlayButtons();
    	}
    }
    
    /**
     * Updates the seek bar and timer only during a preview. In the second part the controller
     * offset is added: player 2000 with offset 10000 shows 12000 and "12.00". Each call schedules
     * progressUpdater again after 100 ms.
     */
    private void updatePlayProgress(){
        if (mediaPlayer != null && mediaPlayer.isPlaying() && playbackController.isPreviewing()) {
        	int now;
        	if(!playbackController.isSecondPart()){
	        	now =
	            mediaPlayer.getCurrentPosition();
        	}else{
	        	now =
	            mediaPlayer.getCurrentPosition() + playbackController.getOffset();        		
        	}
            previewSeekBar.setProgress(now);
            String playTimeText = String.format("%.2f", 
    				((double)now) / (double)1000);
    		try{
    			playTimeText = playTimeText.replace(",", ".");
    		}catch(NullPointerException e){
    			// Ignore..
    		}        
    		playTimerText.setText(playTimeText);
        }
        progressHandler.postDelayed(progressUpdater,100);    	
    }

    /**
     * Save pop displays functions
     *
     */
    private void onSaveClicked() {

		
		// Playback is stopped before the name dialog opens.
		if(playing)
			stopPlayback();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        // The default name is the input name without its extension. The dialog replies through the
        // Message: obj carries the title and arg1 the file kind.
        SaveNameDialog saveDialog =  new SaveNameDialog(
        		this,
        		getResources(),
                inputFile.getName().substring(0, inputFile.getName().lastIndexOf(".")), 
                Message.obtain(new Handler(){
                	@Override
                	public void handleMessage(Message msg	) {
                		CharSequence title = (CharSequence)msg.obj;
                		fileType = msg.arg1;
                		saveRingtone(title);
                	}
                }));
        saveDialog.show();
    }
		
	/**
	 * Called when saving the output file
	 * 
	 * @param title stored output filename.
	 */
	private void saveRingtone(final CharSequence title) {
		// A null path means all 100 candidate names in the recording folder are already taken.
		String outPath = buildOutputPath(title, extension);
		if(outPath == null)
		{
			showErrorRes(new Exception(), R.string.no_unique_filename);
			return;
		}
		outputPath = outPath;

        // The marker pixels are turned into seconds once here; all frame numbers below come from
        // these two times.
        double startTime = waveform.pixelsToSeconds(startPos);
        double endTime = waveform.pixelsToSeconds(endPos);

        // An end before the start gives an empty selection instead of a negative length.
        if(startTime > endTime) startTime = endTime;
        int duration;

		int startFrame;
        int endFrame;
		int secondStartFrame = 0;
		int secondEndFrame = 0;
		
		// Each mode turns the times into up to two frame ranges that SaveWorker writes in order.
		switch(selectionMode) {
		case 0: 
			// Trim Audio
			startFrame = waveform.secondsToFrames(startTime);
			endFrame = waveform.secondsToFrames(endTime);
			// duration is the result length in whole seconds, rounded for trim and truncated for the
			// other modes. With 60 s in total and 10–25 s selected, middle removal gives 45 and
			// duplicate gives 75.
			duration =((int) (endTime - startTime + 0.5));
			break;
		case 1: 
			// Middle Part
			double maxTime = waveform.pixelsToSeconds(maxPos);
			
			// Middle removal keeps frames 0 to start, then end to the file end.
			startFrame = waveform.secondsToFrames(0.0);
			endFrame = waveform.secondsToFrames(startTime);
			secondStartFrame = waveform.secondsToFrames(endTime);
			secondEndFrame = waveform.secondsToFrames(maxTime);			
			
			duration = (int)(maxTime - (endTime - startTime));
			break;
		case 2: 
			//Duplicate Selection!
			maxTime = waveform.pixelsToSeconds(maxPos);
			
			// Duplication writes frames 0 to end, then start to the file end, so the selection
			// appears twice in a row.
			startFrame = waveform.secondsToFrames(0.0);
			endFrame = waveform.secondsToFrames(endTime);
			secondStartFrame = waveform.secondsToFrames(startTime);
			secondEndFrame = waveform.secondsToFrames(maxTime);	
				
			duration = (int)(maxTime + (endTime - startTime));
			break;
		default:
			startFrame = 0;
			endFrame = 0;
			duration = 0;
			break;
		}
		// Spinner that cannot be cancelled; SaveWorker dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.progress_dialog_saving);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new SaveWorker(selectionMode, outPath, startFrame, endFrame,
				secondStartFrame, secondEndFrame, title, duration).start();
	}    
    /**
     * Registers a written file. Files of 512 bytes or less are deleted and reported as not saved.
     * Otherwise a media scan is requested, a MediaStore row is inserted with the title, size,
     * duration in milliseconds and one kind flag from fileType, and the success counter in
     * preferences goes up by one.
     */
    private boolean insertMediaRecord(CharSequence saveTitle,
    		String outPath,
            File mOutputFile,
            int duration){
		if(mOutputFile.length() <= 512){
        	mOutputFile.delete();
        	return false;
        }	
        
        sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                Uri.fromFile(new File(mOutputFile.getAbsolutePath()))));
		
		long fileSize = mOutputFile.length();
		
		String artistName = getResources().getString(R.string.artist_name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, saveTitle.toString());
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, artistName);
		// duration is in whole seconds, and the column takes milliseconds.
		values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, fileType == 3);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, fileType == 2);
		values.put(MediaStore.Audio.Media.IS_ALARM, fileType == 1);
		values.put(MediaStore.Audio.Media.IS_MUSIC, fileType == 0);
		
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
		getContentResolver().insert(uri, values);
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);// 指定操作的文件名称
		int successCnt = sp.getInt("success_count", 0);
		
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putInt("success_count", successCnt + 1);

		editor.commit();// 提交修改
		
		return true;
    }
    /**
     * Writes the result off the UI thread. It reads the written file back with SoundFile.create,
     * so a file that cannot be read back takes the write-error path; it then registers the file
     * and posts the outcome to handler.
     */
    private class SaveWorker extends Thread{
    	private final String path;
        private final int startFrame;
        private final int endFrame;
        private final CharSequence saveTitle;
        private final int duration;
        private final int secondStartFrame;
        private final int secondEndFrame;
        private final int selectMode;
    	        				
		public SaveWorker(int selectMode, String path,
				int startFrame,
				int endFrame,
				int secondStartFrame,
				int secondEndFrame,
				final CharSequence title,
				int duration){
			this.path = path;
			this.startFrame = startFrame;
			this.endFrame = endFrame;
			this.saveTitle = title;
			this.duration = duration;
			this.secondStartFrame = secondStartFrame;
			this.secondEndFrame = secondEndFrame;
			this.selectMode = selectMode;
		}
		@Override
		public void run() {
			// Frame ranges reach the write methods as a start and a length.
			File outFile =new File(path);
			try {
	            switch(selectMode) {
	            case 0: 
	            	// Trim Audio
	                soundFile.writeFile(outFile,
	                		startFrame,
	                		endFrame - startFrame);
	            	break;
	            case 1: 
		            // Middle Part
	            	soundFile.writeFileWithoutMiddle(outFile,
			                startFrame,
			                endFrame - startFrame,
			                secondStartFrame,
			                secondEndFrame - secondStartFrame);
	            	break;
	            case 2: 
		            //Duplicate Selection!
	                soundFile.writeDuplicateFile(outFile,
	                		startFrame,
	                		endFrame - startFrame,
	                		secondStartFrame,
	                		secondEndFrame - secondStartFrame);
	            	break;
	            default:				           			           
	            }
				
				// The parsed result is discarded; only an exception thrown here matters.
				SoundFile.create(path, new NoopProgressListener());
				// Runs on this worker thread, not as a separate thread.
				final SavedFileChecker finalChecker = new SavedFileChecker(outFile);
				finalChecker.run();
				handler.post(new Runnable(){
					@Override
					public void run() {
						progressDialog.dismiss();
						// On success the path goes back to the caller, a toast is shown, the
						// editor closes and FileNames is told about the new file. A file judged
						// too small instead gets a failure dialog and the editor stays open.
						if(finalChecker.isSaved()){
	    					Intent intent = new Intent();
	    					intent.putExtra("result", outputPath);
	    					setResult(RESULT_OK, intent);
	    					
	    					Toast.makeText(RingtoneEditActivity.this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
	    					finishEditing();
	    					
	    					FileNames.onFileSaved(appContext, finalChecker.getFile().getPath());
						}else{		        	
							new AlertDialog.Builder(RingtoneEditActivity.this)
		    					.setTitle(R.string.alert_title_failure)
		    					.setMessage(R.string.too_small_error)
		    		        	.setPositiveButton(com.banana.lib.R.string.common_str_ok, null)
		    		        	.setCancelable(false)
		    		        	.show();							
						}
					}
				});        							
			} catch (Exception e) {
				progressDialog.dismiss();
				CharSequence errSave;
				// A message exactly matching "No space left on device" gets its own text, and the
				// exception is dropped before reporting.
				if("No space left on device".equals(e.getMessage())){
					errSave = getResources().getText(R.string.no_space_error);
					e = null;
				}else{
	                errSave = getResources().getText(R.string.write_error);   
				}
				handler.post(new WriteErrorReporter(errSave,e));
			}
		}
		
    	/**
    	 * Always returns true, the value LoadProgressListener returns while loading has not been
    	 * cancelled.
    	 */
    	private class NoopProgressListener implements SoundFile.ProgressListener {
            public NoopProgressListener() {
            }

            @Override
			public boolean onProgress(double frac) {
                return true;
            }            
        }

		/**
		 * Records the outcome of insertMediaRecord; any Throwable counts as not saved.
		 */
		private class SavedFileChecker implements Runnable {
			
	    	private boolean saved;
	    	final File file;
	    	
			public SavedFileChecker(File file) {
				this.file = file;
			}
			
			public File getFile(){
				return this.file;
			}
			
			public boolean isSaved(){
				return this.saved;
			}
			@Override
			public void run() {
	            try {
	            	this.saved =
	                insertMediaRecord(saveTitle,
	                                    path,
	                                    file,
	                                    duration);
	            }catch (Throwable e) {
	            	this.saved = false;
	            }
			}
			
		}
    }
    /**
     * Shows a save failure through showLoadError on the UI thread.
     */
    private class WriteErrorReporter implements Runnable{
    	final CharSequence msg;
    	final Exception exception;
		public WriteErrorReporter(CharSequence msg,Exception exception) {
			this.msg = msg;
			this.exception = exception;
		}

		@Override
		public void run() {
	        showLoadError("WriteError",
	                msg,
	                exception);
		}
    	
    }
    
    /**
     * Returns the extension with its dot: "a.mp3" gives ".mp3", a name without a dot gives "", and
     * a missing file gives ".null".
     */
    private String getFileExtension(File f){
    	if (f.exists()) {
	    	int lastDot = f.getName().lastIndexOf(".");
	    	return lastDot < 0 ? "" : f.getName().substring(lastDot);    	
        }
    	return ".null";
    }
    
    /**
     * Usable display size, which leaves out system bars.
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize(Context c){
    	Display display = 
    			((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
    	return p;
    }

    /**
     * Full display size: getRealSize from API 17, hidden raw width and height methods by
     * reflection on API 14 to 16. Reflection errors leave 0, and older levels return 0,0.
     */
    @SuppressLint("NewApi")
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) // only post jelly bean we can use this method.
        {
            display.getRealSize(p);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // only post honeycomb, ice cream we can use these method.
        {
            try {
                p.x = ((Integer)Display.class.getMethod("getRawWidth").invoke(display)).intValue();
                p.y = ((Integer)Display.class.getMethod("getRawHeight").invoke(display)).intValue();
            }
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
            catch (NoSuchMethodException e) {}
        }
 
        return p;
    }
    
    /**
     * Space taken by system bars on the axis where the usable size is smaller. Example: real
     * 1080×1920 and usable 1080×1794 give (1080, 126). Below API 13, or when the sizes match, it
     * returns 0,0.
     */
    public static Point getExtraSpace(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return new Point();
        } else {
            Point sizeDisplay = getDisplaySize(context);
            Point sizeRealDisplay = getRealDisplaySize(context);
 
            if (sizeDisplay.x < sizeRealDisplay.x) {
                return new Point(sizeRealDisplay.x - sizeDisplay.x, sizeDisplay.y);
            }
            else if (sizeDisplay.y < sizeRealDisplay.y) {
                return new Point(sizeDisplay.x, sizeRealDisplay.y - sizeDisplay.y);
            }
        }
        return new Point();
    }
    
    /**
     * Redraw posted by onMarkerLostFocus 100 ms after it sets the new target.
     */
    private class ScrollRefresher implements Runnable{
		@Override
		public void run() {
			updateWaveform();
		}
    	
    }
    
    
    /**
     * Starts a finger drag: the touch x and scroll are recorded, any fling stops, and the time is
     * noted for tap detection.
     */
    @Override
    public void onDragStart(float x) {
    	touchDragging    = true;
        touchX      = x;
        dragStartOffset = offsetPos;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    /**
     * The content follows the finger: offset 200, touch at 500 and finger now at 450 give 250,
     * held within 0..maxPos.
     */
    @Override
    public void onDragMove(float x) {
		offsetPos = clampToRange((int) (dragStartOffset + (touchX - x)));
		updateWaveform();
    }

    /**
     * A drag shorter than 300 ms counts as a tap at the x where it began. While playing, a tap
     * inside the play range seeks there and a tap outside stops playback; when idle, plain
     * playback starts from the tapped pixel.
     */
    @Override
    public void onDragEnd() {
    	touchDragging = false;
		targetOffset = offsetPos;
		if(System.currentTimeMillis() - touchDownTime < 300){
			if(playing){
				final int pos = waveform.pixelsToMillisecs((int) (touchX + offsetPos));
				// Converts the tapped file time back to player time with playOffset.
				if(pos >= playStartPos && pos < endPlayPos){
					mediaPlayer.seekTo(pos - playOffset);
					return;
				}else{
					stopPlayback();
					return;
				}
			}
			playbackController.setPreviewing(false);
			playFromPos((int)(touchX + offsetPos));
		}
    }

    /**
     * The velocity's sign is flipped so a leftward fling scrolls toward later audio;
     * updateWaveform then carries it out.
     */
    @Override
    public void onFling(float vx) {
    	touchDragging = false;
		targetOffset = offsetPos;
    	flingVelocity = (int)-vx;
    	updateWaveform();
    }
    
    
    /**
     * Records the measured width and redraws while a scroll is pending and no marker key nudge is
     * active, while playing, or while a fling runs, so these continue across layout passes.
     */
    @Override
    public void onLayoutChanged() {
        this.waveWidth = waveform.getMeasuredWidth();
    	if(targetOffset != offsetPos && !this.markerDragging
    			|| playing || flingVelocity != 0){
    		updateWaveform();
    	}
    }

	/**
	 * Clears the marker flag and redraws so pending scrolling can resume.
	 */
	@Override
	public void onStopScroll() {
        this.markerDragging = false;
		updateWaveform();
	}

	@Override
	public void onMarkerMoved() {
	}

	/**
	 * A focused marker is brought to the centre and redrawn at once.
	 */
	@Override
	public void onMarkerFocus(MarkerView view) {
		this.touchDragging = false;
		if (view == this.startMarker) {
			scrollStartIntoView();        
        } else {
        	scrollEndIntoView();	
        }
	}

	/**
	 * Sets a target centred on the marker and redraws after 100 ms through ScrollRefresher.
	 */
	@Override
	public void onMarkerLostFocus(MarkerView view) {
    	this.markerDragging = false;
        if (view == startMarker) {
        	scrollStartToCenter();
        } else {
        	scrollEndToCenter();
        }
        handler.postDelayed(new ScrollRefresher(),100);
	}

	@Override
	public void onMarkerIdle(MarkerView view) {
	}

	/**
	 * Captures the bounds the move offsets from and hides the soft keyboard so it does not cover
	 * the waveform.
	 */
	@Override
	public void onMarkerDragStart(MarkerView view, float x) {
        this.touchDragging = true;
        this.touchX = x;
        this.dragStartPos  = startPos;
        this.dragEndPos    = endPos;		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Dragging the start marker moves the whole selection, with each end clamped on its own, so
	 * the selection can shrink at the file end. Example: 100–250 with maxPos 300 and a move of +80
	 * becomes 180–300. Dragging the end moves only the end, never below the start.
	 */
	@Override
	public void onMarkerDragMove(MarkerView view, float x) {
		float delta = x - this.touchX;
		if (view == startMarker) {
			startPos = clampToRange((int) (dragStartPos + delta));
			endPos    = clampToRange((int) (dragEndPos + delta));
        }else{
        	endPos    = clampToRange((int) (dragEndPos + delta));
            if(endPos < startPos)
            	endPos = startPos;
        }
		updateWaveform();
	}

	/**
	 * Moves a marker pos pixels left. For the start marker the end follows by the distance the
	 * start actually moved: start 5, end 50 and pos 10 give 0 and 45. The end marker moves alone
	 * unless the selection is empty, when both ends move together.
	 */
	@Override
	public void onMarkerLeft(MarkerView view, int pos) {
        this.markerDragging = true;
        if (view == this.startMarker) {
        	int saveStart = startPos;
        	this.startPos = clampToRange(startPos - pos);
        	this.endPos    = clampToRange(endPos - (saveStart - startPos));
        	scrollStartIntoView();        
        }
        if (view == this.endMarker) {
            if (endPos == startPos) {
            	startPos = clampToRange(startPos - pos);
            	endPos   = startPos;
            } else {
            	endPos = clampToRange(endPos - pos);
            }
            scrollEndIntoView();
        }
        updateWaveform();
	}

	/**
	 * Moves a marker pos pixels right, capped at maxPos. For the start marker the end follows by
	 * the distance the start actually moved: start 100, end 280, maxPos 300 and pos 30 give 130
	 * and 300.
	 */
	@Override
	public void onMarkerRight(MarkerView view, int pos) {
        this.markerDragging = true;
        if (view == this.startMarker) {
        	int saveStart = this.startPos;
        	this.startPos += pos;
        	if(this.startPos > this.maxPos){
        		this.startPos = this.maxPos;
        	}
        	this.endPos += (this.startPos - saveStart);
        	if(this.endPos > this.maxPos){
        		this.endPos = this.maxPos;
        	}
        	scrollStartIntoView();        
        }
        if (view == this.endMarker) {
        	this.endPos += pos;
        	if(this.endPos > this.maxPos){
        		this.endPos = this.maxPos;
        	}
        	scrollEndIntoView();
        }
        updateWaveform();		
	}	
    /**
     * Picks the first free name in the recording folder: the sanitized title, then title_1 up to
     * title_99, with the input file's extension. A name counts as free when opening it for reading
     * fails; null is returned when all 100 are taken.
     */
    private String buildOutputPath(CharSequence title, String extension) {
		// Build the slice path and verify uniqueness
		String path = SoundRecorderPreferenceActivity.getRecordingDir(this);
		File mFolder = new File(path);
		mFolder.mkdirs();
		String baseName = FileNames.sanitize(title.toString());
		// The folder is created first so the candidate checks and the later write have a
		// directory.
		for (int i = 0; i < 100; ++i) {
			String candidate = (i > 0) ? (baseName + "_" + i) : baseName;

			// Any exception while opening, not only a missing file, makes the candidate count as
			// free.
			try {
				String name = path + "/" + candidate + extension;
				// opening fails when the file does not exist yet
				new RandomAccessFile(new File(name), "r").close();
			} catch (Exception e) {
				return path + "/" + candidate + extension;
			}
		}
		return null;
	}
}
