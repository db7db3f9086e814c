package com.welrono.android.dfxplayer;

import android.os.RemoteException;
import android.view.View;

// Goes to the next track of the queue.
class NextClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	NextClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		try {
			PlayerUtils.service.next();
		} catch (RemoteException e) {
			// Nothing
		}
	}
}
