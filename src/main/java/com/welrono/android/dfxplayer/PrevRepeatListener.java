/*
 * Forwards each repeat of a held previous button, with its count and elapsed time, to the
 * controller's backward scan.
 */
package com.welrono.android.dfxplayer;

import android.view.View;

// Holding the previous button scans backward.
class PrevRepeatListener implements RepeatListener 
{
	final PlaybackController owner;
	
	PrevRepeatListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onRepeat(View v, long duration, int repeatcount) {
		owner.scanBackward(repeatcount, duration);
	}
}
