/*
 * Turns user drags of the progress bar into service seeks scaled by the controller's duration;
 * progress set by code is ignored.
 */
package com.welrono.android.dfxplayer;

import android.os.RemoteException;
import android.widget.SeekBar;

// Seeks when the user drags the progress bar, which runs from 0 to 1000.
class SeekBarListener implements SeekBar.OnSeekBarChangeListener 
{
	final PlaybackController owner;
	
	SeekBarListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser) {
			try {
				// E.g. progress 500 on a 180000 ms track seeks to 90000; multiplying before
				// dividing keeps the precision.
				PlayerUtils.service.seek(owner.duration * progress / 1000);
			} catch (RemoteException e) {
				// Nothing
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
