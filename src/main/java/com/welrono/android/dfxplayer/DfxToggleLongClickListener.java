package com.welrono.android.dfxplayer;

import android.view.View;

// A long press on the DFX toggle opens the preset chooser.
class DfxToggleLongClickListener implements View.OnLongClickListener 
{
	final PlaybackController owner;
	
	DfxToggleLongClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public boolean onLongClick(View v) {
		PlaybackController.dialog = new PresetDialog();
		PlaybackController.dialog.show(owner.activity.getFragmentManager(), "presets");
		return true;
	}
}
