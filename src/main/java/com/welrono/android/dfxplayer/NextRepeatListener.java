/*
 * Forwards each repeat of a held next button, with its count and elapsed time, to the controller's
 * forward scan.
 */
package com.welrono.android.dfxplayer;

import android.view.View;

// Holding the next button scans forward.
class NextRepeatListener implements RepeatListener 
{
	final PlaybackController owner;
	
	NextRepeatListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onRepeat(View v, long duration, int repeatcount) {
		owner.scanForward(repeatcount, duration);
	}
}
