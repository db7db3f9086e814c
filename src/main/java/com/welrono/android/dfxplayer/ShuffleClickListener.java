/*
 * Hands each click on the shuffle button to the controller's toggleShuffle, which decides the new
 * mode.
 */
package com.welrono.android.dfxplayer;

import android.view.View;

// Turns shuffle on and off.
class ShuffleClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	ShuffleClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.toggleShuffle();
	}
}
