package com.welrono.android.dfxplayer;

import android.view.View;

// Trial splash: sends the user to the full edition.
class BuyClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	BuyClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.onTrialExpired();
	}
}
