/*
 * Hosts the player screen through a PlaybackController made in onCreate, binding it to
 * PlaybackService and listening for the service's broadcasts only between onStart and onStop.
 * startAndBind is shared with the equalizer screen.
 */
package com.welrono.android.dfxplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welrono.android.dfxplayer.trial.R;

/**
 * The player screen, and the app's start.
 */
public class DfxPlayerActivity extends Activity
{
	PlaybackController controller;
	
	@Override
	public void onCreate (Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.player);
		controller = new PlaybackController(this);
		controller.updateMessageTextSize();
	}
	
	@Override
	public void onStart ()
	{
		super.onStart();
		startAndBind(this, controller);
		IntentFilter filter = new IntentFilter(PlaybackController.playStateChangedAction);
		filter.addAction(PlaybackController.metaChangedAction);
		// Registered here and unregistered in onStop, so broadcasts reach the controller only
		// while the screen is visible.
		registerReceiver(controller.statusReceiver, filter, RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onResume ()
	{
		super.onResume();
		controller.onResume();
	}
	
	@Override
	public void onStop ()
	{
		controller.isPaused = true;
		unbindService(controller.serviceConnection);
		unregisterReceiver(controller.statusReceiver);
		super.onStop();
	}
	
	// Starts and binds PlaybackService for a screen; if it can't be bound, the error dialog shows
	static void startAndBind (Activity activity, PlaybackController controller)
	{
		controller.isPaused = false;
		Intent intent = new Intent(activity, PlaybackService.class);
		// Starting comes first because bindService gets no BIND_AUTO_CREATE flag and would not
		// create the service; it also keeps the service running after onStop unbinds.
		activity.startService(intent);
		if (!activity.bindService(intent, controller.serviceConnection, 0)) {
			controller.handler.sendEmptyMessage(2);
		}
	}
}
