/*
 * Runs the equalizer screen on its own PlaybackController, bound to the same PlaybackService as
 * the player screen but with no broadcast receiver; list taps become built-in presets, and each
 * resume re-checks the stored one.
 */
package com.welrono.android.dfxplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrono.android.dfxplayer.trial.R;

/**
 * The equalizer screen: the DFX toggle and a single-choice list of the presets.
 */
public class DfxPlayerEQActivity extends Activity implements AdapterView.OnItemClickListener
{
	PlaybackController controller;
	ListView presetList;
	
	@Override
	public void onCreate (Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.equalizer);
		controller = new PlaybackController(this);
		controller.dfxToggle.setOnClickListener(new DfxToggleClickListener(controller));
		presetList = (ListView) findViewById(R.id.preset_list);
		presetList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
			getResources().getStringArray(R.array.dfx_presets)));
		presetList.setOnItemClickListener(this);
	}
	
	@Override
	public void onStart ()
	{
		super.onStart();
		DfxPlayerActivity.startAndBind(this, controller);
	}
	
	@Override
	public void onResume ()
	{
		super.onResume();
		controller.onResume();
		initEqPreset();
	}
	
	@Override
	public void onStop ()
	{
		controller.isPaused = true;
		unbindService(controller.serviceConnection);
		super.onStop();
	}
	
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// Row position is the preset number because the list is filled from R.array.dfx_presets in
		// order.
		controller.selectPreset(new PresetId(2, position));
	}
	
	public void setDfxState (boolean enabled)
	{
		// A disabled list takes no taps, so no preset can be picked while DFX is off.
		presetList.setEnabled(enabled);
	}
	
	public void initEqPreset ()
	{
		// currentPreset starts null and is set by PlayerUtils.reloadSettings, which the service
		// connection runs on each bind.
		presetList.setItemChecked(PlayerUtils.currentPreset.number, true);
	}
}
