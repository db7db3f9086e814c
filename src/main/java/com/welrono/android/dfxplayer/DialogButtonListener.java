package com.welrono.android.dfxplayer;

import android.content.DialogInterface;

// The button of the "service could not be started" dialog closes the screen.
class DialogButtonListener implements DialogInterface.OnClickListener 
{
	final PlaybackHandler handler;
	
	DialogButtonListener (PlaybackHandler argHandler)
	{
		handler = argHandler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.owner.activity.finish();
	}
}
