package com.welrono.android.dfxplayer;

import android.os.RemoteException;
import android.view.View;

// Goes to the previous track of the queue.
class PrevClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	PrevClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		try {
			PlayerUtils.service.prev();
		} catch (RemoteException e) {
			// Nothing
		}
	}
}
