package com.welrono.android.dfxplayer;

// Names a DFX preset. Built-in presets are type 2, numbered by their place in R.array.dfx_presets.
class PresetId
{
	final int type;
	final int number;
	
	PresetId (int argType, int argNumber)
	{
		type = argType;
		number = argNumber;
	}
}
