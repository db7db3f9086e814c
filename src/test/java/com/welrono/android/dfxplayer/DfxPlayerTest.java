/*
 * Drives both screens and PlaybackService under Robolectric. setUp hands the real service binder
 * to the application's bindService and fills a media content provider with three tracks; each test
 * launches a screen, acts on its views or calls the binder directly, then idles the main looper so
 * posted work and broadcasts land before asserting. Tracks get media info in ShadowMediaPlayer so
 * prepare and playback timing work, and idling advances the clock that drives progress, blinking
 * and track ends.
 */
package com.welrono.android.dfxplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrono.android.dfxplayer.trial.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DfxPlayerTest
{
	Application app;
	PlaybackService playbackService;
	/**
	 * The binder the screens receive, used directly to set up queues and to read state back.
	 */
	PlaybackService.ServiceBinder service;
	DfxPlayerActivity activity;
	/**
	 * MediaStore ids of the three setUp tracks in insertion order: Carol, Anthem, Ballad.
	 */
	long[] ids = new long[3];
	
	// The host's part: the service's binder, the media library and three tracks in it
	@Before
	public void setUp ()
	{
		app = RuntimeEnvironment.getApplication();
		// trialExpired is static and would otherwise carry over between tests.
		PlayerUtils.trialExpired = false;
		playbackService = Robolectric.setupService(PlaybackService.class);
		service = playbackService.binder;
		// Makes bindService for PlaybackService deliver this same binder to the screens.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service);
		// MediaLibraryStub answers the media authority, so MediaStore queries and inserts land in
		// it.
		Robolectric.setupContentProvider(MediaLibraryStub.class, "media");
		// Inserted out of title order, so the title-sorted playlist reads Anthem, Ballad, Carol;
		// Carol is only 20 s long, which the scan test runs past.
		ids[0] = track("/music/c.mp3", "Carol", 20000);
		ids[1] = track("/music/a.mp3", "Anthem", 180000);
		ids[2] = track("/music/b.mp3", "Ballad", 180000);
	}
	
	long track (String path, String title, int duration)
	{
		// Registers the duration with ShadowMediaPlayer so setDataSource and prepare succeed for
		// this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("title", title);
		values.put("artist", "Artist " + title);
		values.put("album", "Album " + title);
		// The inserted row's URI ends with its new id.
		return Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
	}
	
	DfxPlayerActivity launch (Intent intent)
	{
		// setup runs create, start and resume, which starts and binds the service.
		activity = Robolectric.buildActivity(DfxPlayerActivity.class, intent).setup().get();
		return activity;
	}
	
	DfxPlayerActivity launchFile (String path, int duration)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		// A file URI in a VIEW intent, which the controller plays once the service is bound.
		return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))));
	}
	
	String text (int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	int icon (int id)
	{
		// Reads which drawable resource the view shows, to check icon state.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
	
	void idle (long ms)
	{
		// Runs main looper tasks due within ms and advances the clock, which drives progress ticks
		// and track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	// Clicks and lets the looper deliver what the click posts
	void click (View view)
	{
		view.performClick();
		idle(0);
	}
	
	boolean logged (String tag, String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
	
	@Test
	public void startPlaysTheViewedFileAndTicks ()
	{
		// Tag metadata for the path; the screen shows title and artist joined by a slash.
		ShadowMediaMetadataRetriever.addMetadata("/sd/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata("/sd/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		launchFile("/sd/song.mp3", 180000);
		assertTrue(service.isPlaying());
		assertEquals("Song / Singer", text(R.id.trackname));
		assertEquals("3:00", text(R.id.totaltime));
		// Half of the 180000 ms track: 90 s shows as 1:30 and puts the 0..1000 bar at 500.
		idle(90000);
		assertEquals("1:30", text(R.id.currenttime));
		assertEquals(500, ((SeekBar) activity.findViewById(android.R.id.progress)).getProgress());
		assertEquals(R.drawable.icon_transport_pause, icon(R.id.pause));
	}
	
	@Test
	public void unboundServiceShowsDialogThatCloses ()
	{
		// Makes bindService fail, which startAndBind turns into the error dialog.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlaybackService.class));
		launch(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's button finishes the activity through DialogButtonListener.
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void untaggedFileShowsPathAndPausedCounterBlinks ()
	{
		launchFile("/sd/untagged.mp3", 60000);
		// Without tags the track name falls back to the file path.
		assertEquals("/sd/untagged.mp3", text(R.id.trackname));
		click(activity.findViewById(R.id.pause));
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.icon_transport_play, icon(R.id.pause));
		View counter = activity.findViewById(R.id.currenttime);
		// While paused, the current time view flips visibility every 500 ms: changed after one
		// step, back after two.
		int before = counter.getVisibility();
		idle(500);
		assertNotEquals(before, counter.getVisibility());
		idle(500);
		assertEquals(before, counter.getVisibility());
	}
	
	@Test
	public void libraryTrackShowsTitleArtistAndAlbum ()
	{
		// A MediaStore content URI is looked up by id, so title, artist and album come from the
		// library row.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/" + ids[1])));
		assertEquals("Anthem / Artist Anthem", text(R.id.trackname));
		assertEquals("Album Anthem", text(R.id.albumname));
		assertEquals(ids[1], service.getAudioId());
	}
	
	/**
	 * Returns a small encoded PNG as the embedded picture, so album art has image bytes to decode.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class PictureShadow extends ShadowMediaMetadataRetriever
	{
		@Implementation
		protected byte[] getEmbeddedPicture ()
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encodes a 4x4 bitmap as PNG bytes.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}
	
	@Test
	@Config(shadows = PictureShadow.class)
	public void embeddedPictureShowsAsAlbumArt ()
	{
		launchFile("/sd/art.mp3", 60000);
		assertNotNull(((ImageView) activity.findViewById(R.id.album)).getDrawable());
	}
	
	@Test
	public void prevAndNextButtonsMoveThroughTheQueue ()
	{
		launch(new Intent());
		// Opened on the binder directly; the screen follows through the meta broadcast.
		service.open(ids, 1);
		click(activity.findViewById(R.id.next));
		// From Anthem at index 1, next gives Ballad and prev returns to Anthem.
		assertEquals("Ballad / Artist Ballad", text(R.id.trackname));
		click(activity.findViewById(R.id.prev));
		assertEquals("Anthem / Artist Anthem", text(R.id.trackname));
	}
	
	/**
	 * Presses, waits past the long-press timeout plus ms so the button repeats for about ms, then
	 * releases, which sends the final -1 repeat.
	 */
	void hold (int id, long ms)
	{
		View button = activity.findViewById(id);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(ViewConfiguration.getLongPressTimeout() + ms);
		now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
	}
	
	@Test
	public void holdingNextAndPrevScansAcrossTracks ()
	{
		launch(new Intent());
		service.open(ids, 0);
		// Paused so only the scan moves the position.
		service.pause();
		// 3 s at 10x from 0:00 runs 10 s past the end of the 20 s track, into the next one
		hold(R.id.next, 3000);
		assertEquals(ids[1], service.getAudioId());
		assertEquals(10000, service.position());
		service.pause();
		// Paused again and idled so the screen refreshes with the position held still.
		idle(0);
		assertEquals("0:10", text(R.id.currenttime));
		// 2 s back from 0:10 runs 10 s before its start, into the previous track
		hold(R.id.prev, 2000);
		// Ten seconds before Anthem's start is 10 s before Carol's 20 s end, shown as 0:10.
		assertEquals(ids[0], service.getAudioId());
		service.pause();
		idle(0);
		assertEquals("0:10", text(R.id.currenttime));
	}
	
	@Test
	public void draggingTheSeekBarSeeks ()
	{
		launchFile("/sd/song.mp3", 180000);
		service.pause();
		SeekBar bar = (SeekBar) activity.findViewById(android.R.id.progress);
		// Calls the listener as a user drag: 500 of 1000 on a 180000 ms track seeks to 90000.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		idle(0);
		assertEquals(90000, service.position());
	}
	
	@Test
	public void shuffleAndRepeatButtonsCycleModes ()
	{
		launch(new Intent());
		View shuffle = activity.findViewById(R.id.shuffle), repeat = activity.findViewById(R.id.repeat);
		// The first click moves repeat from off to all, with a toast naming the mode.
		repeat.performClick();
		assertEquals(2, service.getRepeatMode());
		assertEquals(R.drawable.ic_mp_repeat_all_btn, icon(R.id.repeat));
		assertEquals(app.getString(R.string.repeat_all_notif), ShadowToast.getTextOfLatestToast());
		shuffle.performClick();
		assertEquals(1, service.getShuffleMode());
		assertEquals(R.drawable.ic_mp_shuffle_on_btn, icon(R.id.shuffle));
		// Repeat current turns shuffle off
		repeat.performClick();
		assertEquals(1, service.getRepeatMode());
		assertEquals(0, service.getShuffleMode());
		assertEquals(R.drawable.ic_mp_shuffle_off_btn, icon(R.id.shuffle));
		// Shuffle on turns repeat current into repeat all
		shuffle.performClick();
		assertEquals(2, service.getRepeatMode());
		repeat.performClick();
		// From all, the cycle continues to current and then off.
		repeat.performClick();
		assertEquals(0, service.getRepeatMode());
		assertEquals(app.getString(R.string.repeat_off_notif), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void playlistListsMusicByTitleAndPlaysTheTapped ()
	{
		// A non-music row that the playlist query must leave out.
		ContentValues ringtone = new ContentValues();
		ringtone.put("title", "Alarm");
		ringtone.put("is_music", 0);
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);
		launch(new Intent());
		activity.findViewById(R.id.curplaylist).performClick();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 is Anthem, first by title.
		assertEquals(ids[1], list.getAdapter().getItemId(0));
		// Tapping row 1, Ballad, queues the title-ordered list from there.
		list.performItemClick(null, 1, ids[2]);
		assertEquals(ids[2], service.getAudioId());
		assertTrue(service.isPlaying());
		// After Ballad in title order comes Carol, ids[0].
		service.next();
		assertEquals(ids[0], service.getAudioId());
	}
	
	@Test
	public void queueEndFollowsRepeatModeAndShufflePicksAnother ()
	{
		// No screen here: the binder is used alone, starting at the last entry.
		service.open(ids, 2);
		service.next();
		assertEquals("repeat off stops at the end", ids[2], service.getAudioId());
		service.setRepeatMode(2);
		service.next();
		assertEquals("repeat all wraps", ids[0], service.getAudioId());
		// prev from entry 0 also wraps, to the last entry.
		service.prev();
		assertEquals(ids[2], service.getAudioId());
		service.setShuffleMode(1);
		// Random, so repeated: each shuffled next must pick a different entry.
		for (int i = 0; i < 10; i++) {
			long before = service.getAudioId();
			service.next();
			assertNotEquals(before, service.getAudioId());
		}
	}
	
	@Test
	public void trackEndReplaysOnRepeatCurrentElseGoesOnOrStops ()
	{
		service.open(ids, 0);
		service.setRepeatMode(1);
		// Just past Carol's 20000 ms end, so onCompletion has run.
		idle(20001);
		assertEquals(ids[0], service.getAudioId());
		assertTrue(service.isPlaying());
		service.setRepeatMode(0);
		idle(20001);
		assertEquals(ids[1], service.getAudioId());
		// The last entry with repeat off: its end stops on it instead of moving on.
		service.open(ids, 2);
		idle(180001);
		assertEquals(ids[2], service.getAudioId());
		assertFalse(service.isPlaying());
	}
	
	@Test
	public void serviceCommandsChangePlaybackAndTheScreenFollows ()
	{
		launch(new Intent());
		service.open(new long[] {ids[1], ids[2]}, 0);
		// Covers both intent forms: a command extra here, a plain next action below.
		playbackService.onStartCommand(new Intent(PlaybackController.serviceCommandAction)
			.putExtra(PlaybackController.commandExtraKey, PlaybackController.commandTogglePause), 0, 1);
		idle(0);
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.icon_transport_play, icon(R.id.pause));
		playbackService.onStartCommand(new Intent(PlaybackController.nextAction), 0, 2);
		idle(0);
		assertEquals("Ballad / Artist Ballad", text(R.id.trackname));
		// next starts playback again, so the icon returns to pause.
		assertEquals(R.drawable.icon_transport_pause, icon(R.id.pause));
	}
	
	@Test
	public void dfxToggleSwitchesServiceAndIsRestored ()
	{
		launch(new Intent());
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.dfx_toggle);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(service.dfxEnabled);
		assertEquals(app.getString(R.string.toast_long_press_preset), ShadowToast.getTextOfLatestToast());
		assertTrue(logged("EasyTracker", "dfx_toggle_main_off"));
		// Switched back on so the relaunch below must restore off from the stored toggle.
		service.setDfxEnabled(true);
		launch(new Intent());
		assertFalse(((ToggleButton) activity.findViewById(R.id.dfx_toggle)).isChecked());
		assertFalse(service.dfxEnabled);
	}
	
	AlertDialog openPresets ()
	{
		activity.findViewById(R.id.dfx_toggle).performLongClick();
		// Lets the fragment transaction that shows the dialog run.
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
	
	@Test
	public void presetChooserPreviewsCancelsAndSelects ()
	{
		launch(new Intent());
		AlertDialog dialog = openPresets();
		// A row tap previews: the service gets preset 3 at once.
		dialog.getListView().performItemClick(null, 3, 3);
		assertEquals(3, service.presetNumber);
		click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		// Cancel puts the service back on the current preset 0.
		assertEquals(0, service.presetNumber);
		assertEquals("an unconfirmed preview is not stored", 0, PlayerUtils.presetStore.getInt("presetNumber", 0));
		dialog = openPresets();
		dialog.getListView().performItemClick(null, 4, 4);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(logged("EasyTracker", "selected_preset_4"));
		// Cleared, with the service reset, so the relaunch must restore preset 4 from preferences.
		PlayerUtils.currentPreset = null;
		service.setPreset(2, 0);
		launch(new Intent());
		assertEquals(4, PlayerUtils.currentPreset.number);
		assertEquals(4, service.presetNumber);
	}
	
	@Test
	public void optionMenuOpensEqualizerAndFeedback ()
	{
		launch(new Intent());
		activity.findViewById(R.id.optionmenu2).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The listener keeps the menu it shows in the controller.
		assertSame(activity.controller.popupMenu, menu);
		assertEquals("Equalizer", menu.getMenu().getItem(0).getTitle());
		menu.getMenu().performIdentifierAction(R.id.menu_equalizer, 0);
		assertEquals(DfxPlayerEQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu.getMenu().performIdentifierAction(R.id.menu_feedback, 0);
		// Feedback goes through a chooser, so the email intent is its EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.feedback_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
	}
	
	@Test
	public void equalizerChecksPicksAndToggles ()
	{
		// Stored before launch so the list opens with row 2 checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("presetNumber", 2).commit();
		DfxPlayerEQActivity eq = Robolectric.buildActivity(DfxPlayerEQActivity.class).setup().get();
		ListView list = (ListView) eq.findViewById(R.id.preset_list);
		assertEquals(2, list.getCheckedItemPosition());
		list.performItemClick(null, 5, 5);
		assertEquals(5, service.presetNumber);
		// Picking on the equalizer screen also stores the preset, unlike a dialog preview.
		assertEquals(5, PlayerUtils.presetStore.getInt("presetNumber", 0));
		eq.findViewById(R.id.dfx_toggle_eq).performClick();
		assertFalse(service.dfxEnabled);
	}
	
	@Test
	@Config(instrumentedPackages = "com.welrono.android.dfxplayer")
	public void expiredTrialLocksDfxOnBothScreens ()
	{
		launchFile("/sd/song.mp3", 180000);
		DfxPlayerEQActivity eq = Robolectric.buildActivity(DfxPlayerEQActivity.class).setup().get();
		idle(1000);
		assertEquals("nothing is locked within the trial", View.GONE, activity.findViewById(R.id.trial_splash).getVisibility());
		assertTrue(activity.findViewById(R.id.dfx_toggle).isEnabled());
		// 15 days exceeds the 14-day TRIAL_PERIOD counted from the service's first run.
		ShadowSystemClock.advanceBy(Duration.ofDays(15));
		// Idles so the screens' scheduled updates run after the clock jump.
		idle(1000);
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.dfx_toggle);
		assertFalse(toggle.isEnabled() || toggle.isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.trial_splash).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.context_description).getVisibility());
		assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
		assertFalse(eq.findViewById(R.id.preset_list).isEnabled());
		assertEquals(View.VISIBLE, eq.findViewById(R.id.trial_splash_eq).getVisibility());
		service.setDfxEnabled(true);
		assertFalse("no DFX after the trial", service.dfxActive());
	}
	
	@Test
	public void splashButtonsOpenStorePages ()
	{
		launch(new Intent());
		activity.findViewById(R.id.trial_splash_buy).performClick();
		assertEquals("market://details?id=com.welrono.android.dfxplayer.full", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.trial_splash_evaluate).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		// With a different installer package recorded, Evaluate switches to that store's link
		// form.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		activity.findViewById(R.id.trial_splash_evaluate).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
