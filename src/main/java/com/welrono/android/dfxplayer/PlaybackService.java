/*
 * Runs one MediaPlayer for either a queue of MediaStore ids or a single opened file, with all
 * control going through ServiceBinder, called directly by a bound screen or reached through
 * onStartCommand intents. Track changes and effective play or pause changes are broadcast within
 * this package for the player screen's receiver. The first-run time stored in onCreate feeds
 * getTrialStatus.
 */
package com.welrono.android.dfxplayer;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

/**
 * Plays a queue of MediaStore tracks, or one path, with one MediaPlayer.
 * The DFX signal processing is a renderer this project lacks: the service only keeps the DFX
 * on/off and preset state that the renderer would run with, and logs it.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener
{
	static final String TAG = "PlaybackService";
	// The trial runs this long from the first time the service ran
	static final long TRIAL_PERIOD = 14L * 24 * 60 * 60 * 1000;
	
	/**
	 * One binder for every client, so all bound screens share the same queue and modes.
	 */
	final ServiceBinder binder = new ServiceBinder();
	private MediaPlayer player;
	private final Random random = new Random();
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		// Only the first creation writes firstRun, so later restarts of the service do not extend
		// the trial.
		SharedPreferences preferences = getSharedPreferences("trial", MODE_PRIVATE);
		if (!preferences.contains("firstRun")) {
			preferences.edit().putLong("firstRun", System.currentTimeMillis()).commit();
		}
	}
	
	@Override
	public void onDestroy ()
	{
		player.release();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind (Intent intent)
	{
		return binder;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// A null intent, which a sticky restart can deliver, matches no branch and does nothing.
		String action = intent == null ? null : intent.getAction();
		// The command extra is read only for serviceCommandAction intents; other intents act by
		// their action alone.
		String command = PlaybackController.serviceCommandAction.equals(action)
			? intent.getStringExtra(PlaybackController.commandExtraKey) : null;
		
		if (PlaybackController.nextAction.equals(action) || PlaybackController.commandNext.equals(command)) {
			binder.next();
		} else if (PlaybackController.previousAction.equals(action) || PlaybackController.commandPrevious.equals(command)) {
			binder.prev();
		} else if (PlaybackController.togglePauseAction.equals(action) || PlaybackController.commandTogglePause.equals(command)) {
			if (player.isPlaying()) {
				binder.pause();
			} else {
				binder.play();
			}
		} else if (PlaybackController.pauseAction.equals(action) || PlaybackController.commandPause.equals(command)) {
			binder.pause();
		} else if (PlaybackController.commandPlay.equals(command)) {
			binder.play();
		} else if (PlaybackController.commandStop.equals(command)) {
			binder.stop();
		}
		return START_STICKY;
	}
	
	// At a track's end repeat current (1) replays it; any other mode goes next
	@Override
	public void onCompletion (MediaPlayer mp)
	{
		if (binder.repeatMode == 1) {
			binder.play();
		} else {
			binder.next();
		}
	}
	
	void notifyChange (String action)
	{
		// setPackage keeps the broadcast inside this app, matching the non-exported receiver the
		// player screen registers.
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}
	
	class ServiceBinder extends Binder implements IPlaybackService
	{
		/**
		 * Null after openFile, in which case step treats the single file as a one-entry queue.
		 */
		private long[] queue;
		private int queuePos;
		private String path, trackName, artistName, albumName;
		private long audioId = -1, albumId = -1;
		private int shuffleMode, repeatMode;
		// The service's own level, on top of the stream's volume: it adds none
		private int volume = 0;
		boolean dfxEnabled = true;
		int presetType = 2, presetNumber = 0;
		
		// Finds the track in MediaStore, by id for content://media URIs, else by path
		void load (String file)
		{
			boolean byId = file.startsWith("content://media/");
			Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "title", "artist", "album", "album_id", "_data"},
				byId ? "_id=?" : "_data=?", new String[] {byId ? Uri.parse(file).getLastPathSegment() : file}, null);
			// Cleared before the lookup so a miss leaves no stale id, and path stays null unless
			// prepare below succeeds.
			audioId = -1;
			path = null;
			if (c != null) {
				if (c.moveToFirst()) {
					audioId = c.getLong(0);
					trackName = c.getString(1);
					artistName = c.getString(2);
					albumName = c.getString(3);
					albumId = c.getLong(4);
					// A found row replaces the argument with its stored file path, so a content
					// URI is played from its _data.
					file = c.getString(5);
				}
				c.close();
			}
			player.reset();
			try {
				player.setDataSource(file);
				player.prepare();
				// Set only after prepare succeeds; play, seek, position and duration all treat a
				// null path as nothing open, and a failed open still broadcasts.
				path = file;
			} catch (IOException e) {
				Log.e(TAG, "couldn't open " + file, e);
			}
			notifyChange(PlaybackController.metaChangedAction);
		}
		
		// Shuffle picks another entry at random, repeat all (2) wraps, and otherwise an end of the queue stops there
		void step (int by)
		{
			// A null queue counts as one entry: with repeat off next and prev stop, and with
			// repeat all (1+1)%1 = 0 replays the file.
			int size = queue == null ? 1 : queue.length;
			int pos = queuePos + by;
			// Shuffle ignores direction; the loop redraws until the pick differs from the current
			// entry, which can only end when size is above 1.
			if (shuffleMode != 0 && size > 1) {
				do {
					pos = random.nextInt(size);
				} while (pos == queuePos);
			} else if (pos < 0 || pos >= size) {
				// E.g. size 3 at position 2 with next gives 3, out of range: repeat off only
				// rebroadcasts the unchanged state, repeat all gives (3+3)%3 = 0; prev from 0
				// gives (-1+3)%3 = 2.
				if (repeatMode != 2) {
					notifyChange(PlaybackController.playStateChangedAction);
					return;
				}
				pos = (pos + size) % size;
			}
			playEntry(pos);
		}
		
		void playEntry (int pos)
		{
			queuePos = pos;
			if (queue == null) {
				// With no queue the single file restarts from 0 instead of being reloaded.
				seek(0);
			} else {
				load(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queue[pos]).toString());
			}
			play();
		}
		
		// What the missing renderer would run with: no DFX once the trial has expired
		boolean dfxActive ()
		{
			return dfxEnabled && getTrialStatus() == 0;
		}
		
		void logDfx ()
		{
			Log.i(TAG, "DFX " + (dfxActive() ? "on" : "off") + ", preset " + presetType + "/" + presetNumber);
		}
		
		public void openFile (String file)
		{
			// Opening a file drops the queue and does not start playback, unlike open.
			queue = null;
			queuePos = 0;
			load(file);
		}
		
		public void open (long[] ids, int position)
		{
			queue = ids;
			notifyChange(PlaybackController.queueChangedAction);
			playEntry(position);
		}
		
		public boolean isPlaying ()
		{
			return player.isPlaying();
		}
		
		public void play ()
		{
			if (path != null) {
				player.start();
				logDfx();
				notifyChange(PlaybackController.playStateChangedAction);
			}
		}
		
		public void pause ()
		{
			if (player.isPlaying()) {
				player.pause();
				notifyChange(PlaybackController.playStateChangedAction);
			}
		}
		
		public void stop ()
		{
			// Stop is pause plus a rewind to 0; the track stays loaded, so a later play starts it
			// from the beginning.
			pause();
			seek(0);
		}
		
		public void prev ()
		{
			step(-1);
		}
		
		public void next ()
		{
			step(1);
		}
		
		public long position ()
		{
			return path == null ? -1 : player.getCurrentPosition();
		}
		
		public long duration ()
		{
			return path == null ? -1 : player.getDuration();
		}
		
		public void seek (long position)
		{
			if (path != null) {
				player.seekTo((int) position);
			}
		}
		
		public String getPath ()
		{
			return path;
		}
		
		public long getAudioId ()
		{
			return audioId;
		}
		
		public String getTrackName ()
		{
			return trackName;
		}
		
		public String getArtistName ()
		{
			return artistName;
		}
		
		public String getAlbumName ()
		{
			return albumName;
		}
		
		public long getAlbumId ()
		{
			return albumId;
		}
		
		public int getShuffleMode ()
		{
			return shuffleMode;
		}
		
		public void setShuffleMode (int mode)
		{
			shuffleMode = mode;
		}
		
		public int getRepeatMode ()
		{
			return repeatMode;
		}
		
		public void setRepeatMode (int mode)
		{
			repeatMode = mode;
		}
		
		public void setDfxEnabled (boolean enabled)
		{
			dfxEnabled = enabled;
			logDfx();
		}
		
		public void setPreset (int type, int number)
		{
			presetType = type;
			presetNumber = number;
			logDfx();
		}
		
		public int getVolume ()
		{
			return volume;
		}
		
		// 1 once the trial edition has run longer than the trial period, else 0
		public int getTrialStatus ()
		{
			long firstRun = getSharedPreferences("trial", MODE_PRIVATE).getLong("firstRun", 0);
			// E.g. firstRun 15 days back exceeds the 14-day TRIAL_PERIOD and gives 1 when
			// trialMode is set; exactly 14 days still gives 0, since the test is strictly greater.
			return PlaybackController.trialMode && System.currentTimeMillis() - firstRun > TRIAL_PERIOD ? 1 : 0;
		}
	}
}
