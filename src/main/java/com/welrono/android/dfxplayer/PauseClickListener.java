package com.welrono.android.dfxplayer;

import android.view.View;

// Plays or pauses from the transport's middle button.
class PauseClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	PauseClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.togglePlayPause();
	}
}
