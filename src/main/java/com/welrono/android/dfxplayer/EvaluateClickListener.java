package com.welrono.android.dfxplayer;

import android.view.View;

// Trial splash: sends the user to this edition's own store page.
class EvaluateClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	EvaluateClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.openOwnMarketPage();
	}
}
