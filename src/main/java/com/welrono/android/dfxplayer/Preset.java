package com.welrono.android.dfxplayer;

// A DFX preset with its display name.
class Preset extends PresetId
{
	final String name;
	
	Preset (int argType, int argNumber, String argName)
	{
		super(argType, argNumber);
		name = argName;
	}
}
