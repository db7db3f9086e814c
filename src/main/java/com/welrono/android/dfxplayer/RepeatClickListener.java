/*
 * Hands each click on the repeat button to the controller's cycleRepeat.
 */
package com.welrono.android.dfxplayer;

import android.view.View;

// Cycles the repeat mode.
class RepeatClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	RepeatClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.cycleRepeat();
	}
}
