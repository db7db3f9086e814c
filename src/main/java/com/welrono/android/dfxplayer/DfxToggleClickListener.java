package com.welrono.android.dfxplayer;

import android.os.RemoteException;
import android.view.View;
import android.widget.ToggleButton;

import com.welrono.android.dfxplayer.trial.R;

// Listens to see if the main ui dfx button was pressed. This turns 'dfx effects' on and off.
class DfxToggleClickListener implements View.OnClickListener 
{
	final PlaybackController owner;
	
	DfxToggleClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		// By the time onClick runs the ToggleButton has already flipped, so this is the new state.
		boolean toggle = ((ToggleButton) v).isChecked();
		
		// The preference is written before the service call, so the choice persists even if that
		// call fails.
		if (toggle) {
			// Store the toggle value for the next run
			owner.saveToggleState(true);
		}
		else {
			// Store the toggle value for the next run
			owner.saveToggleState(false);
		}
		
	    try {
			PlayerUtils.service.setDfxEnabled(toggle);
		} catch (RemoteException e) {
			// Nothing
		}
	    
	    owner.showToast(R.string.toast_long_press_preset);
	    
	    // Report the toggle press to analytics
		if (toggle) {
			PlaybackController.trackUiAction(owner.activity, "button_press", "dfx_toggle_main_on");
		}
		else {
			PlaybackController.trackUiAction(owner.activity, "button_press", "dfx_toggle_main_off");
		}
	}
}
