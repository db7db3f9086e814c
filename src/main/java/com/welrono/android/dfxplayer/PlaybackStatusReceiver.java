/*
 * Updates the player screen from the service's broadcasts; queueChangedAction is not in its
 * filter, so only track and play state changes arrive here.
 */
package com.welrono.android.dfxplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Follows the service's track and play state broadcasts on the player screen.
class PlaybackStatusReceiver extends BroadcastReceiver 
{
	final PlaybackController owner;
	
	PlaybackStatusReceiver (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PlaybackController.metaChangedAction.equals(action)) {
			owner.updateTrackInfo();
			owner.updatePlayPauseIcon();
		} else if (PlaybackController.playStateChangedAction.equals(action)) {
			owner.updatePlayPauseIcon();
			// Refreshes progress now and hands its result to scheduleUpdate, so the next refresh
			// follows the new play state.
			owner.scheduleUpdate(owner.updateProgress());
		}
	}
}
