package com.welrono.android.dfxplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrono.android.dfxplayer.trial.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, with Robolectric as the host; not a test. It opens -Dfile (of -Dduration ms)
 * with DfxPlayerActivity as a VIEW intent would, lets 5 s pass and prints the screen:
 * mvn -q test -Dtest=PlayerLauncher -Dfile=/music/song.mp3 -Dduration=180000
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher
{
	@Test
	public void start ()
	{
		// The host's part: the service's binder, the media library and the file
		Application app = RuntimeEnvironment.getApplication();
		PlaybackService service = Robolectric.setupService(PlaybackService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
		Robolectric.setupContentProvider(MediaLibraryStub.class, "media");
		String file = System.getProperty("file", "/music/song.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
			new ShadowMediaPlayer.MediaInfo(Integer.getInteger("duration", 180000), 0));
		
		DfxPlayerActivity activity = Robolectric.buildActivity(DfxPlayerActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)))).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		
		System.out.println("Track:    " + ((TextView) activity.findViewById(R.id.trackname)).getText());
		System.out.println("Time:     " + ((TextView) activity.findViewById(R.id.currenttime)).getText()
			+ " / " + ((TextView) activity.findViewById(R.id.totaltime)).getText());
		System.out.println("Progress: " + ((SeekBar) activity.findViewById(android.R.id.progress)).getProgress() + "/1000");
		System.out.println("DFX:      " + ((ToggleButton) activity.findViewById(R.id.dfx_toggle)).getText());
		System.out.println("Trial splash shown: " + activity.findViewById(R.id.trial_splash).isShown());
	}
}
