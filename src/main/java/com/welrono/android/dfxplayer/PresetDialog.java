/*
 * Routes every choice to the player screen's controller by casting its host to DfxPlayerActivity,
 * and opens with PlayerUtils.currentPreset's number checked, so the current preset must be loaded
 * first.
 */
package com.welrono.android.dfxplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welrono.android.dfxplayer.trial.R;

/**
 * The preset chooser of the player screen: a tap previews a preset, OK selects it, and Cancel or
 * back returns to the current one.
 */
public class PresetDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.preset_dialog_title)
			.setSingleChoiceItems(R.array.dfx_presets, PlayerUtils.currentPreset.number, this)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, this)
			.create();
	}
	
	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		PlaybackController owner = ((DfxPlayerActivity) getActivity()).controller;
		// Row indexes are 0 and up while BUTTON_POSITIVE and BUTTON_NEGATIVE are negative, so this
		// test tells row taps from buttons.
		if (which >= 0) {
			owner.applyPreset(new PresetId(2, which));
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			// OK reads the list's checked row; with no tap, the initially checked current preset
			// is selected again.
			owner.selectPreset(new PresetId(2, ((AlertDialog) dialog).getListView().getCheckedItemPosition()));
		} else {
			owner.applyCurrentPreset();
		}
	}
	
	@Override
	public void onCancel (DialogInterface dialog)
	{
		((DfxPlayerActivity) getActivity()).controller.applyCurrentPreset();
	}
}
