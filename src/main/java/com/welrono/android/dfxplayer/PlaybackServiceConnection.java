package com.welrono.android.dfxplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Hands the bound service to PlayerUtils and brings the screen up to date with it.
class PlaybackServiceConnection implements ServiceConnection 
{
	final PlaybackController owner;
	
	PlaybackServiceConnection (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		PlayerUtils.service = (IPlaybackService) binder;
		PlayerUtils.reloadSettings(owner.activity);
		// The equalizer screen has no player views
		if (owner.activity instanceof DfxPlayerEQActivity) {
			owner.scheduleUpdate(owner.updateProgress());
		} else {
			owner.playFromIntent();
			owner.updatePlayPauseIcon();
			owner.updateShuffleIcon();
			owner.updateRepeatIcon();
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		PlayerUtils.service = null;
	}
}
