/*
 * Binds one player or equalizer activity's views to the playback service in PlayerUtils.service,
 * keeping the transport buttons, shuffle and repeat icons, track labels, progress display and DFX
 * toggle in step with it. The constructor picks widgets by activity class, wires listener objects
 * that call back into this instance, and rewrites the static broadcast action names for the
 * installed edition. A handler message loop drives updateProgress through scheduleUpdate. In trial
 * mode each tick also runs refreshPlaybackState, which locks the DFX toggle and shows the trial
 * splash once the service reports expiry; enableDfxUi undoes that. The toggle state persists in
 * default shared preferences under "dfxToggle".
 */
package com.welrono.android.dfxplayer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;

import com.welrono.android.dfxplayer.trial.R;

/**
 * Shared playback controls, trial handling and DFX toggle logic for the player activities.
 */
public class PlaybackController 
{
	/**
	 * Static, so every controller shares it; each constructor call overwrites it and the action
	 * strings below from the package name, so these initial values only hold until the first
	 * controller is built.
	 */
	public static boolean trialMode = true;
	public static String playStateChangedAction = "com.welrono.android.dfxplayer.library.playstatechanged";
	public static String metaChangedAction = "com.welrono.android.dfxplayer.library.metachanged";
	public static String queueChangedAction = "com.welrono.android.dfxplayer.library.queuechanged";
	
	public static String serviceCommandAction = "com.welrono.android.dfxplayer.library.musicservicecommand";
	public static String commandExtraKey = "command";
	public static String commandTogglePause = "togglepause";
	public static String commandStop = "stop";
	public static String commandPause = "pause";
	public static String commandPlay = "play";
	public static String commandPrevious = "previous";
	public static String commandNext = "next";
	public static String togglePauseAction = "com.welrono.android.dfxplayer.library.musicservicecommand.togglepause";
	public static String pauseAction = "com.welrono.android.dfxplayer.library.musicservicecommand.pause";
	public static String previousAction = "com.welrono.android.dfxplayer.library.musicservicecommand.previous";
	public static String nextAction = "com.welrono.android.dfxplayer.library.musicservicecommand.next";
	/**
	 * Service volume seen at the previous refreshPlaybackState call, kept across controllers as
	 * the baseline for the next difference.
	 */
	private static int lastVolume = 0;
	/**
	 * Static so showTrialSplash can dismiss a dialog opened from any activity before covering the
	 * UI.
	 */
	public static DialogFragment dialog = null;
	
	/**
	 * Sends one event with category "ui_action", the given action and label, and no value, through
	 * the analytics tracker for this context.
	 */
	public static void trackUiAction(Context context, String action, String label) {
		// This sends events to Google Analytics
		com.google.analytics.tracking.android.EasyTracker tracker =
			com.google.analytics.tracking.android.EasyTracker.getInstance(context);
		
		com.google.analytics.tracking.android.MapBuilder builder =
			com.google.analytics.tracking.android.MapBuilder.createEvent("ui_action", action, label, null);
		tracker.send(builder.build());
	}
	
	// Toast stuff
	private Toast toast;
	/**
	 * Reuses one Toast per controller, so a quick run of messages replaces the shown text instead
	 * of queueing separate toasts; needs activity set, which the constructor does first.
	 */
	void showToast(int resId) {
		if (this.toast == null) {
			this.toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
		}
		
		this.toast.setText(resId);
		this.toast.show();
	}
	
	public Preset presetData;
	
	// Connection to the playback service
	public ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
	
	// Receives playback status broadcasts
	public BroadcastReceiver statusReceiver = new PlaybackStatusReceiver(this);
	
	// Displays messages from other threads on the parent activity
	public final Handler handler = new PlaybackHandler(this);
	/**
	 * Set outside this class; while true, scheduleUpdate posts nothing, which stops the progress
	 * timer loop until it is restarted.
	 */
	public boolean isPaused;
	/**
	 * True once the trial lock has run, so refreshPlaybackState performs it only once; enableDfxUi
	 * clears it.
	 */
	public boolean playbackEnded;
	public Cursor cursor;
	public String pendingText;
	
	/**
	 * Only looked up for non-equalizer activities, so updateMessageTextSize needs the player
	 * layout.
	 */
	private TextView splashMessageView;
	private Button buyButton, evaluateButton;
	
	private View.OnClickListener buyClickListener = new BuyClickListener(this);
	private View.OnClickListener evaluateClickListener = new EvaluateClickListener(this);
	
	private boolean seeking;
	/**
	 * Playback position captured when a scan starts (repcnt 0); every later step offsets from it
	 * rather than from the moving position.
	 */
	private long seekBase;
	/**
	 * Offset last actually sent to seek in the current scan, used to skip seeks that would move
	 * less than 250 ms further.
	 */
	long lastSeekDelta;
	/**
	 * Position shown while a scan is in progress; -1 means show the service's real position.
	 */
	long seekTarget = -1L;
	/**
	 * Track length in ms, read by updateTrackInfo; updateProgress shows no position until it is
	 * positive.
	 */
	long duration;
	
	// Most ui elements
	public ToggleButton dfxToggle;
	public TextView contextView;
	ImageButton playlistButton, shuffleButton, repeatButton;
	public RepeatingImageButton prevButton;
	public ImageButton pauseButton;
	public RepeatingImageButton nextButton;
	public ImageButton optionMenuButton;
	public View tabBorder;
	
	public PopupMenu popupMenu = null;
	
	private TextView trackNameView;
	private TextView albumNameView;
	ImageView albumArt;
	private ProgressBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Set first in the constructor; every toast, preference read, view lookup and intent goes
	 * through it.
	 */
	Activity activity = null;
	
	/**
	 * Records that showTrialSplash hid the track description, so hideTrialSplash only reshows a
	 * view it hid itself.
	 */
	private boolean descriptionHidden = false;
	
	/**
	 * Flips the service between playing and paused, then refreshes progress and the play/pause
	 * icon at once instead of waiting for the next timer tick. Does nothing without a bound
	 * service; a RemoteException is dropped and the UI stays as it was.
	 */
	public void togglePlayPause ()
	{
		try {
    		if (PlayerUtils.service != null) {
				if (PlayerUtils.service.isPlaying()) {
					PlayerUtils.service.pause();
				} else {
					PlayerUtils.service.play();
				}
				
				updateProgress();
				updatePlayPauseIcon();
			}
		} catch (RemoteException ex) {
		}
	}
	
	/**
	 * Shows the pause icon only while the service reports playing, and the play icon when it is
	 * not or no service is bound; pauseButton exists only in the player layout.
	 */
	public void updatePlayPauseIcon ()
	{
    	try {
    		if (PlayerUtils.service != null && PlayerUtils.service.isPlaying()) {
    			pauseButton.setImageResource(R.drawable.icon_transport_pause);
			} else {
				pauseButton.setImageResource(R.drawable.icon_transport_play);
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Makes the preset current, applies it, stores it in PlayerUtils.presetStore and checks the
	 * DFX toggle. The analytics label carries the preset number for type 2 presets and a fixed
	 * user label for any other type.
	 */
	public void selectPreset (PresetId presetId)
	{
		PlayerUtils.currentPreset = PlayerUtils.getPreset(presetId);
		PlayerUtils.applyPreset(PlayerUtils.currentPreset);
		PlayerUtils.storePreset(PlayerUtils.presetStore, PlayerUtils.currentPreset);
		setToggleChecked(true);
		
		if(PlayerUtils.currentPreset.type==2)
    	{
			trackUiAction(activity, "button_press", "selected_preset_" + Integer.toString(PlayerUtils.currentPreset.number));
    	}
    	else
    	{
    		trackUiAction(activity, "button_press", "selected_preset_user");
    	}			
	}

	/**
	 * Applies a preset without making it current or storing it, so applyCurrentPreset later goes
	 * back to the stored choice.
	 */
	public void applyPreset (PresetId presetId)
	{
		PlayerUtils.applyPreset(PlayerUtils.getPreset(presetId));
		setToggleChecked(true);
	}
	
	/**
	 * CLASS:
	 *  PrevRepeatListener
	 *
	 * DESCRIPTION:
	 *  Listen to repeat button and scan backward from current position.
	 */
	private RepeatListener prevRepeatListener = new PrevRepeatListener(this);

	/**
	 * CLASS:
	 *  NextRepeatListener
	 *
	 * DESCRIPTION:
	 *  Listen to repeat button and scan forward from current position.
	 */
	private RepeatListener nextRepeatListener = new NextRepeatListener(this);

	private View.OnClickListener pauseClickListener = new PauseClickListener(this);
	private View.OnClickListener prevClickListener = new PrevClickListener(this);
	private View.OnClickListener nextClickListener = new NextClickListener(this);
	public SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);
	private View.OnClickListener playlistClickListener = new PlaylistClickListener(this);
	private View.OnClickListener shuffleClickListener = new ShuffleClickListener(this);
	private View.OnClickListener repeatClickListener = new RepeatClickListener(this);
	private View.OnClickListener optionMenuClickListener = new OptionMenuClickListener(this);
	private View.OnClickListener dfxToggleClickListener = new DfxToggleClickListener(this);
	private View.OnLongClickListener dfxToggleLongClickListener = new DfxToggleLongClickListener(this);

	/**
	 * Uses commit, which writes synchronously, so the value is saved before another activity reads
	 * it through isDfxEnabled.
	 */
	public void saveToggleState (boolean toggle)
	{
		// Store the toggle value for the next run
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("dfxToggle", toggle);
		editor.commit();
	}
	
	/**
	 * Must run after the activity's content view is set, since it looks up views at once; the
	 * trial buy and evaluate buttons must exist in both layouts or the listener calls fail.
	 */
	public PlaybackController (Activity argActivity)
	{
		activity = argActivity;
		
		String ClassName =
			activity.getClass().getSimpleName();
    	
		playbackEnded = false;
		
		// Sets up to listen for the buy and evaluate button clicks
	    buyButton = (Button) activity.findViewById(R.id.trial_splash_buy);
	    buyButton.setOnClickListener(buyClickListener);
	    
	    evaluateButton = (Button) activity.findViewById(R.id.trial_splash_evaluate);
	    evaluateButton.setOnClickListener(evaluateClickListener);
	    
	    // The equalizer activity only gets its own DFX toggle, so the transport views, progress
	    // bar and text views stay null there and methods touching them need the player layout.
	    if (ClassName.equals("DfxPlayerEQActivity")) {
	    	dfxToggle = (ToggleButton) activity.findViewById(R.id.dfx_toggle_eq);
	    } else {
		    // Initialize the player controls
		    currentTimeView = (TextView) activity.findViewById(R.id.currenttime);
		    totalTimeView = (TextView) activity.findViewById(R.id.totaltime);
		    progressBar = (ProgressBar) activity.findViewById(android.R.id.progress); 
		    
		    // Set up listeners for the 3 buttons
		    prevButton = (RepeatingImageButton) activity.findViewById(R.id.prev);
			prevButton.setOnClickListener(prevClickListener);
			prevButton.setRepeatListener(prevRepeatListener, 260L);
			
			pauseButton = (ImageButton) activity.findViewById(R.id.pause);
			// Starts with focus on play/pause so key navigation begins there.
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseClickListener);
			
			nextButton = (RepeatingImageButton) activity.findViewById(R.id.next);
			nextButton.setOnClickListener(nextClickListener);
			nextButton.setRepeatListener(nextRepeatListener, 260L);
		    
		    // The track, album and artist names
		    albumArt = (ImageView) activity.findViewById(R.id.album);
		    albumNameView = (TextView) activity.findViewById(R.id.albumname);
		    trackNameView = (TextView) activity.findViewById(R.id.trackname);
			
			// 3 more buttons		
			contextView = (TextView) activity.findViewById(R.id.context_description);
			
			playlistButton = (ImageButton) activity.findViewById(R.id.curplaylist);
			playlistButton.setOnClickListener(playlistClickListener);
			
			shuffleButton = (ImageButton) activity.findViewById(R.id.shuffle);
			shuffleButton.setOnClickListener(shuffleClickListener);
			
			repeatButton = (ImageButton) activity.findViewById(R.id.repeat);
			repeatButton.setOnClickListener(repeatClickListener);
			
			optionMenuButton = (ImageButton) activity.findViewById(R.id.optionmenu2);
			optionMenuButton.setOnClickListener(optionMenuClickListener);
			
			// Small 'DFX' icon. Handles both single and long press
		    dfxToggle = (ToggleButton) activity.findViewById(R.id.dfx_toggle);
		    dfxToggle.setOnClickListener(dfxToggleClickListener);
		    dfxToggle.setOnLongClickListener(dfxToggleLongClickListener);
		    
		    // This is the text above the buttons
		    splashMessageView = (TextView) activity.findViewById(R.id.trial_splash_message);
		    
		    tabBorder = activity.findViewById(R.id.tab_bottom_border);
		    
		    // Initialize the toggle state to what it was when the app was closed
		    restoreToggleState();
	    }
		
		// Broadcast actions depend on which edition is installed
		if (activity.getApplicationContext().getPackageName().equals("com.welrono.android.dfxplayer.full")) {
			trialMode = false;
	    	playStateChangedAction = "com.welrono.android.dfxplayer.full.playstatechanged";
	    	metaChangedAction = "com.welrono.android.dfxplayer.full.metachanged";
	    	queueChangedAction = "com.welrono.android.dfxplayer.full.queuechanged";
	    	
	    	serviceCommandAction = "com.welrono.android.dfxplayer.full.musicservicecommand";
	    	togglePauseAction = "com.welrono.android.dfxplayer.full.musicservicecommand.togglepause";
	    	pauseAction = "com.welrono.android.dfxplayer.full.musicservicecommand.pause";
	    	previousAction = "com.welrono.android.dfxplayer.full.musicservicecommand.previous";
	    	nextAction = "com.welrono.android.dfxplayer.full.musicservicecommand.next";
		}
		else {
			trialMode = true;
	    	playStateChangedAction = "com.welrono.android.dfxplayer.trial.playstatechanged";
	    	metaChangedAction = "com.welrono.android.dfxplayer.trial.metachanged";
	    	queueChangedAction = "com.welrono.android.dfxplayer.trial.queuechanged";
	    	
	    	serviceCommandAction = "com.welrono.android.dfxplayer.trial.musicservicecommand";
	    	togglePauseAction = "com.welrono.android.dfxplayer.trial.musicservicecommand.togglepause";
	    	pauseAction = "com.welrono.android.dfxplayer.trial.musicservicecommand.pause";
	    	previousAction = "com.welrono.android.dfxplayer.trial.musicservicecommand.previous";
	    	nextAction = "com.welrono.android.dfxplayer.trial.musicservicecommand.next";
		}
	    // The command keys are the same for both editions and are reset here to their defaults.
	    commandExtraKey = "command";
    	commandTogglePause = "togglepause";
    	commandStop = "stop";
    	commandPause = "pause";
    	commandPlay = "play";
    	commandPrevious = "previous";
    	commandNext = "next";
	}
	
    /**
     * Plays a URI delivered with the activity's intent: file URIs are opened by path, others by
     * their full string. After a successful start the intent is replaced with an empty one, so
     * calling this again, for example on resume, does not reopen the same file. Track info and the
     * progress timer are refreshed whether or not a URI was present; an open failure is only
     * logged.
     */
    final void playFromIntent()
    {
    	if (PlayerUtils.service != null) {
    		Intent toHandle = activity.getIntent();
    		Uri uri = toHandle.getData();
    		if (uri != null && uri.toString().length() > 0) {
    			String filename = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    			try {
    				PlayerUtils.service.stop();
    				PlayerUtils.service.openFile(filename);
    				PlayerUtils.service.play();
        		    activity.setIntent(new Intent());
    			} catch (Exception ex) {
    	            Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);				
    			}
    		}
    		
    		updateTrackInfo();
    		scheduleUpdate(updateProgress());
    	}
    }

    /**
     * Turns shuffle on from mode 0 and off from mode 1 or 2. Turning it on while repeat is in mode
     * 1 (the repeat-once icon) moves repeat to mode 2, keeping repeat-current and shuffle
     * exclusive as cycleRepeat also does.
     */
    final void toggleShuffle()
    {
    	int shuffleMode;
    	if( PlayerUtils.service != null ) try {
    		shuffleMode = PlayerUtils.service.getShuffleMode();
			if (shuffleMode == 0) {
				PlayerUtils.service.setShuffleMode(1);
				if (PlayerUtils.service.getRepeatMode() == 1) {
					PlayerUtils.service.setRepeatMode(2);
					updateRepeatIcon();
				}
				showToast(R.string.shuffle_on_notif);
			} else if (shuffleMode == 1 || shuffleMode == 2) {
				PlayerUtils.service.setShuffleMode(0);
				showToast(R.string.shuffle_off_notif);
			} else {
				Log.e("MediaPlaybackActivity", "Invalid shuffle mode: " + shuffleMode);
			}
    		updateShuffleIcon();
    	} catch (RemoteException ex) {
    	}
    }
    
    /**
     * Repeat mode 2 shows the repeat-all icon, 1 repeat-once, and any other mode, or no service,
     * the off icon.
     */
    final void updateRepeatIcon()
    {
    	if(PlayerUtils.service != null) try {
    		switch (PlayerUtils.service.getRepeatMode()) {
    		case 2:
    			repeatButton.setImageResource(R.drawable.ic_mp_repeat_all_btn);
    			break;
    		case 1:
    			repeatButton.setImageResource(R.drawable.ic_mp_repeat_once_btn);
    			break;
    		default:
    			repeatButton.setImageResource(R.drawable.ic_mp_repeat_off_btn);
    			break;
    		}
    	} catch (RemoteException ex) {
    	}
    	else repeatButton.setImageResource(R.drawable.ic_mp_repeat_off_btn);
    }

    /**
     * Cycles repeat from off (0) to all (2) to current (1) and back to off; entering mode 1 turns
     * shuffle off. Any mode other than 0 or 2 goes to 0.
     */
    final void cycleRepeat()
    {
    	if( PlayerUtils.service == null ) return;
    	try {
			switch (PlayerUtils.service.getRepeatMode()) {
				case 0:
				PlayerUtils.service.setRepeatMode(2);
				showToast(R.string.repeat_all_notif);
				break;
				
				case 2:
				PlayerUtils.service.setRepeatMode(1);
				if (PlayerUtils.service.getShuffleMode() != 0) {
					PlayerUtils.service.setShuffleMode(0);
					updateShuffleIcon();
				}
				showToast(R.string.repeat_current_notif);
				break;
				
				default:
				PlayerUtils.service.setRepeatMode(0);
				showToast(R.string.repeat_off_notif);
				break;
			}
    		updateRepeatIcon();
    	} catch (RemoteException ex) {
    	}
    }
    
    /**
     * Mode 0 shows shuffle off, mode 2 the party-shuffle icon, and any other mode the shuffle-on
     * icon.
     */
    public void updateShuffleIcon()
    {
    	if( PlayerUtils.service == null ) {
    		shuffleButton.setImageResource(R.drawable.ic_mp_shuffle_off_btn);
    		return;
    	}
    	try {
    		switch (PlayerUtils.service.getShuffleMode()) {
    			case 0:
    			shuffleButton.setImageResource(R.drawable.ic_mp_shuffle_off_btn);
    			break;
    			case 2:
    			shuffleButton.setImageResource(R.drawable.ic_mp_partyshuffle_on_btn);
    			break;
    			default:
    			shuffleButton.setImageResource(R.drawable.ic_mp_shuffle_on_btn);
    			break;
    		}
    	} catch (RemoteException ex) {
    	}
    }
    

	/**
	 * Adds action to the volume read from PlayerUtils, so a negative action lowers it; no range
	 * check happens here.
	 */
	public void adjustVolume (int action)
	{
		int volume = PlayerUtils.getVolume(activity) + action;
		PlayerUtils.setVolume(activity, volume);
	}
	
	/**
	 * Handles one step of a held next button, where delta is the hold time in ms. repcnt 0 starts
	 * a scan from the current position; a negative repcnt forces the seek and clears seekTarget.
	 * The offset grows at 10x for the first 5 s and 40x after: delta 3000 gives 30000 ms, delta
	 * 7000 gives 50000 + 2000 * 40 = 130000 ms.
	 */
	public void scanForward (int repcnt, long delta)
	{
	    if (PlayerUtils.service == null) {return;}
		try {
		    if(repcnt == 0) {
		        seekBase = PlayerUtils.service.position();
		        lastSeekDelta = 0;
		        seeking = false;
		    } else {
		    	seeking = true;
		        long offset;
		    	if (delta < 5000) {
		    		// seek at 10x speed for the first 5 seconds
		    		offset = delta*10;
		    	} else {
		    		// seek at 40x after that
		    		offset = 50000 + (delta-5000)*40;
		        }
		        long newpos = seekBase + offset;
		        long duration = PlayerUtils.service.duration();
		        // Past the end, the service moves to the next track and base and target are
		        // shifted back by the old track's length so the scan continues there: base 170000,
		        // offset 50000 and duration 200000 give newpos 20000 in the next track.
		        if (newpos >= duration) {
		        	// move to next track
		        	PlayerUtils.service.next();
		        	seekBase -= duration;
		        	newpos -= duration;
		        }
		        // Seeks only once the offset has grown more than 250 ms since the last seek,
		        // limiting service calls; a negative repcnt always seeks.
		        if (offset - lastSeekDelta > 250 || repcnt < 0) {
		        	PlayerUtils.service.seek(newpos);
		        	lastSeekDelta = offset;
		        }
		        if (repcnt >= 0) {
		            seekTarget = newpos;
		        } else {
		            seekTarget = -1;
		        }
		        updateProgress();
		    }
		} catch (RemoteException ex) {
		}
	}
	
	/**
	 * Mirrors scanForward backward with the same speed curve. Going below zero steps to the
	 * previous track and adds that track's length, read after prev(), so the position lands near
	 * its end: base 20000 and offset 50000 give -30000, which with a 200000 ms previous track
	 * becomes 170000.
	 */
	public void scanBackward (int repcnt, long delta)
	{
	    if (PlayerUtils.service == null) {
	    	return;
	    }
	    try {
	        if(repcnt == 0) {
	            seekBase = PlayerUtils.service.position();
	            lastSeekDelta = 0;
	            seeking = false;
	        } else {
	        	seeking = true;
	            long offset;
	        	if (delta < 5000) {
	        		// seek at 10x speed for the first 5 seconds
	        		offset = delta*10;
	        	} else {
	        		// seek at 40x after that
	        		offset = 50000 + (delta-5000)*40;
	            }
	        	long newpos = seekBase - offset;
	        	if (newpos < 0) {
	        		// move to previous track
	        		PlayerUtils.service.prev();
		        	long duration = PlayerUtils.service.duration();
	        		seekBase += duration;
	        		newpos += duration;
	            }
	            if (offset - lastSeekDelta > 250 || repcnt < 0) {
	            	PlayerUtils.service.seek(newpos);
	            	lastSeekDelta = offset;
	            }
	            if (repcnt >= 0) {
	                seekTarget = newpos;
	            } else {
	                seekTarget = -1;
	            }
	            updateProgress();
	        }
		} catch (RemoteException ex) {
		}
	}
	
	/**
	 * Replaces any pending progress message with one due after time ms, so at most one tick is
	 * queued; while isPaused is set nothing is posted and the PlaybackHandler loop stops.
	 */
	public void scheduleUpdate (long time)
	{
		if (!isPaused) {
			Message msg = handler.obtainMessage(1);
			handler.removeMessages(1);
			handler.sendMessageDelayed(msg, time);
		}
	}
	
	/**
	 * Returns the delay in ms until the next refresh, aimed at the next whole second of playback:
	 * position 12300 gives 700. While not playing, the time label blinks by flipping visibility
	 * every 500 ms. Without a service, or on a remote failure, it returns 500.
	 */
	public long updateProgress ()
	{
		long remaining = 500;
		
		if (PlayerUtils.service == null) {
			return remaining;
		}
		
		/*
		 * In trial mode, during each (progress) update, refresh the
		 * state of the playback to check if the trial period has expired.
		 */
		if (trialMode) {
			refreshPlaybackState();
		}
		
		if (progressBar != null && currentTimeView != null) {
			try {
				// During a scan the target is shown instead of the real position, so the display
				// keeps moving between the throttled seeks.
				long position = seekTarget < 0 ? PlayerUtils.service.position() : seekTarget;
				remaining = 1000 - (position % 1000);
				if ((position >= 0) && (duration > 0)) {
					currentTimeView.setText(PlayerUtils.formatTime(activity, position / 1000));
					if (PlayerUtils.service.isPlaying()) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						// blink the counter
				        int vis = currentTimeView.getVisibility();
						currentTimeView.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
						remaining = 500;
					}
					// The bar runs 0 to 1000, set in restoreToggleState; the product is a long, so
					// 60000 of 240000 ms gives 250 without int overflow.
					progressBar.setProgress((int) (1000 * position / duration));
				} else {
					// No usable position or no known duration yet: the label shows dashes and the
					// bar is full.
					currentTimeView.setText("--:--");
					progressBar.setProgress(1000);				
				}
			} catch (RemoteException ex) {
				remaining = 500;
			}
		}
		
		return remaining;
	}
	
	/**
	 * [TRIAL MODE]
	 * Checks the trial state reported by the service and locks the DFX UI once it has expired.
	 */
	public void refreshPlaybackState() {
		// Runs the lock at most once until enableDfxUi clears playbackEnded.
		if (!playbackEnded) {
			if (PlayerUtils.service != null) {
				try {
					// Passes any rise in the service volume since the previous call to
					// adjustVolume, and 0 when it fell or stayed the same.
					int volume = PlayerUtils.service.getVolume();
					int change = volume - PlaybackController.lastVolume;
					int action = 0;
					if (change >= 0) {
						action += change;
					}
					adjustVolume(action);
					PlaybackController.lastVolume = volume;
					
					// Setting the flag for this time
					if (PlayerUtils.service.getTrialStatus() == 1) {
						PlayerUtils.trialExpired = true;
					}
					
					// Expired time flag has been set
					if (PlayerUtils.trialExpired) {
						// Disables toggle
						dfxToggle.setEnabled(false);
						dfxToggle.setChecked(false);
						
						// If on eq activity, uncheck the activity state as well
						String ClassName =
							activity.getClass().getSimpleName();
						
						// The equalizer activity keeps its own DFX state and preset display, which
						// are switched off to match the toggle.
						if (ClassName.equals("DfxPlayerEQActivity")) {
							DfxPlayerEQActivity eqa =
								(DfxPlayerEQActivity) activity;
							eqa.setDfxState(false);
							eqa.initEqPreset();
						}
						// Set before showing the splash so later timer ticks skip this block.
						playbackEnded = true;
						
						// Disables / covers up the UI
						showTrialSplash(); 					
					}
				} catch (RemoteException ex) {
				}
			}
		}
	}

	public void updateTrackInfo ()
	{
	    if (PlayerUtils.service == null) {
	    	return;
	    }
	    
	    try {
	        String path = PlayerUtils.service.getPath();
	        if (path == null) {
	            return;
	        } 
	        long songid = PlayerUtils.service.getAudioId();
	        if (songid < 0 && path.toLowerCase().startsWith("http://")) {
	            // Display the URL of any open streams
	            trackNameView.setText(path);
	        } else if (songid == -1) {
	        	// No media id: read the tags from the file itself
	        	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	        	mmr.setDataSource(path);
	        	String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
	        	String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
	        	release(mmr);
	        	if(artist!=null && !artist.isEmpty() && title!=null && !title.isEmpty() ) {
					trackNameView.setText(title + " / " + artist);
	        	} else {
	        		trackNameView.setText(path);
	        	}
	        } else {
	            String artistName = PlayerUtils.service.getArtistName();
	            if (MediaStore.UNKNOWN_STRING.equals(artistName)) {
	                artistName = activity.getString(R.string.unknown_artist_name);
	            }
	            String albumName = PlayerUtils.service.getAlbumName();
	            PlayerUtils.service.getAlbumId();
	            if (MediaStore.UNKNOWN_STRING.equals(albumName)) {
	                albumName = activity.getString(R.string.unknown_album_name);
	            }
	            
	            String trackName = PlayerUtils.service.getTrackName();
				trackNameView.setText( trackName + " / " + artistName);
				albumNameView.setText(albumName);
	        }
	        if (!path.toLowerCase().startsWith("http://")) {
	        	// The track's embedded picture goes to the album view through the handler
	        	MediaMetadataRetriever art = new MediaMetadataRetriever();
	        	art.setDataSource(path);
	        	byte[] picture = art.getEmbeddedPicture();
	        	release(art);
	        	if (picture == null) {
	        		albumArt.setImageDrawable(null);
	        	} else {
	        		// The decoded bitmap is posted as message 4, which PlaybackHandler sets on
	        		// albumArt with dithering.
	        		handler.obtainMessage(4, BitmapFactory.decodeByteArray(picture, 0, picture.length)).sendToTarget();
	        	}
	        }
	        duration = PlayerUtils.service.duration();
	        totalTimeView.setText(PlayerUtils.formatTime(activity, duration / 1000));
	    } catch (RemoteException ex) {
	        activity.finish();
	    }
	}
	
	// Frees the retriever's native resources once its tags or picture have been read.
	private static void release (MediaMetadataRetriever retriever)
	{
		try {
			retriever.release();
		} catch (IOException ex) {
			// Already read; a failed release changes nothing shown.
		}
	}
	
    /**
     * Skips the change when the layout had no toggle.
     */
    public void setToggleChecked (boolean checked)
    {
    	if (dfxToggle != null) {
    		dfxToggle.setChecked(checked);
    	}
    }

    /**
     * Unlocks the DFX UI before opening the full edition's store page.
     */
    public void onTrialExpired () {
    	enableDfxUi();
    	openFullVersionPage();
    }
    
    public void onResume ()
    {
    	enableDfxUi();
    }
    
    /**
     * Reverses the trial lock: clears playbackEnded so refreshPlaybackState checks again,
     * re-enables the toggle, sets it from the stored preference so player and equalizer activities
     * agree, reloads settings and hides the splash.
     */
    public void enableDfxUi ()
    {
    	playbackEnded = false;
    	if (dfxToggle != null) {
    		dfxToggle.setEnabled(true);
    	}

    	// We must store the toggle state across player and equalizer activities
    	setToggleChecked(isDfxEnabled());
    	PlayerUtils.reloadSettings(activity);
    	hideTrialSplash();
    	
    	// Activity equalizer state
		String ClassName =
			activity.getClass().getSimpleName();
		
		if (ClassName.equals("DfxPlayerEQActivity")) {
			DfxPlayerEQActivity eqa =
				(DfxPlayerEQActivity) activity;
			eqa.setDfxState(true);
		}
    }
	
	/**
	 * Covers the UI after trial expiry by hiding the playlist list and track description and
	 * showing whichever trial splash view the layout has; each view may be absent, so every lookup
	 * is null-checked.
	 */
	public void showTrialSplash ()
	{
	    // Dismisses any open dialog and popup menu so they don't cover the splash
		if (dialog != null) {
			dialog.dismiss();
		}
		
	    if(popupMenu != null) {
	    	popupMenu.dismiss();
	    }
	    
	    // Disables / covers up the playlists view
		View playlistsView = activity.findViewById(android.R.id.list);
		if (playlistsView != null && playlistsView.getVisibility() == View.VISIBLE) {
			playlistsView.setVisibility(View.GONE);
		}
		
	    // Disables / covers up the track/album/artist info
		View trackInfoContainer = activity.findViewById(R.id.context_description);
		if (trackInfoContainer != null && trackInfoContainer.getVisibility() == View.VISIBLE) {
			trackInfoContainer.setVisibility(View.GONE);
			descriptionHidden = true;
		}
		
	    // Enables trial splash text above buttons
		View trialSplash = activity.findViewById(R.id.trial_splash);
		if (trialSplash != null && trialSplash.getVisibility() == View.GONE) {
			trialSplash.setVisibility(View.VISIBLE);
		}
		
	    // Enables trial splash text above buttons in eq mode
		 View trialSplashEq = activity.findViewById(R.id.trial_splash_eq);
		 if (trialSplashEq != null && trialSplashEq.getVisibility() == View.GONE) {
			 trialSplashEq.setVisibility(View.VISIBLE);
		  }	
		
	}
	
	/**
	 * Reverses showTrialSplash; the description is reshown only if showTrialSplash hid it, so one
	 * hidden for another reason stays hidden.
	 */
	public void hideTrialSplash ()
	{
	    // Enables playlist view
		View playlistsView = activity.findViewById(android.R.id.list);
		if (playlistsView != null && playlistsView.getVisibility() == View.GONE) {
			playlistsView.setVisibility(View.VISIBLE);
		}
		
		// Enables the track labels
		View trackInfoContainer = activity.findViewById(R.id.context_description);
		if (trackInfoContainer != null && descriptionHidden) {
			trackInfoContainer.setVisibility(View.VISIBLE);
			descriptionHidden = true;
		}
		
		// Disables trial splash text above buttons
		View trialSplash = activity.findViewById(R.id.trial_splash);
		if (trialSplash != null && trialSplash.getVisibility() == View.VISIBLE) {
			trialSplash.setVisibility(View.GONE);
		}
		
		// Disables trial splash text above buttons in eq mode
		View trialSplashEq = activity.findViewById(R.id.trial_splash_eq);
		if (trialSplashEq != null && trialSplashEq.getVisibility() == View.VISIBLE) {
			 trialSplashEq.setVisibility(View.GONE);
			 		 
		}							
		
	}
	
	public void openFullVersionPage ()
	{
		openMarketPage("com.welrono.android.dfxplayer.full");
	}
	
	public void openOwnMarketPage () {
		openMarketPage(activity.getApplicationContext().getPackageName());
	}
	
	/**
	 * Builds a store link for packageName: the web link form only when this app was installed by
	 * one specific installer package, and the market scheme otherwise, including when no installer
	 * is recorded (null). The installer checked is this app's, not the target package's.
	 */
	public void openMarketPage (String packageName)
	{
		Uri uri;
		
	    String packageNameId = activity.getApplicationContext().getPackageName();
	    String installer = activity.getPackageManager().getInstallerPackageName(packageNameId);
		
	    if (installer == null) {
	    	uri = Uri.parse("market://details?id=" + packageName);
	    } else if (installer.equals("com.amazon.venezia")) {
	    	uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
	    } else {
	    	uri = Uri.parse("market://details?id=" + packageName);	    		
	    }

		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
	    activity.startActivity(marketIntent);
	}
	
	public void sendEmail (String address, String subject)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a string array, so the single address is wrapped in one.
        String[] to = {address};

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // Limits the chooser to email clients
        emailIntent.setType("text/plain");
        emailIntent.setType("message/rfc822");

        activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }
	
	/**
	 * Defaults to true when nothing is stored yet, so DFX starts on for a new install.
	 */
	public boolean isDfxEnabled ()
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dfxToggle", true);
	}	
	
	/**
	 * Sets 15 dip in landscape and 20 dip in portrait; any other orientation leaves the size
	 * unchanged.
	 */
	public void updateMessageTextSize ()
	{
		int orientation =
	    		activity.getResources().getConfiguration().orientation;
		
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	splashMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);		// Font size for landscape orientation
	    } 
	    
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	splashMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);	    // Font size for portrait orientation
	    }		
	}
	
	// Called from the constructor for the player activities
	public void restoreToggleState ()
    {    	
    	// Also sets up the progress bar: a 0 to 1000 scale as updateProgress expects, and seek
    	// handling only when the layout uses a SeekBar.
    	boolean dfxState = isDfxEnabled();
		dfxToggle.setChecked(dfxState);
		
		// We use a seek bar
		if (progressBar instanceof SeekBar) {
			SeekBar seeker = (SeekBar) progressBar;
			seeker.setOnSeekBarChangeListener(seekListener);
		}
		progressBar.setMax(1000);
    }
    
	/**
	 * Reapplies PlayerUtils.currentPreset, the one selectPreset last stored, after applyPreset may
	 * have applied another.
	 */
	public void applyCurrentPreset ()
	{
		PlayerUtils.applyPreset(PlayerUtils.currentPreset);
	}
}
