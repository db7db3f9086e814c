/*
 * Holds the static state both screens share: the bound service set by PlaybackServiceConnection,
 * the current preset with its preference store, and the preset names. reloadSettings must run
 * before getPreset, because it loads the names getPreset indexes; the service connection runs it
 * on every bind.
 */
package com.welrono.android.dfxplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.welrono.android.dfxplayer.trial.R;

/**
 * State shared by the player and equalizer screens: the bound service and the DFX presets.
 */
public class PlayerUtils
{
	public static IPlaybackService service = null;
	public static Preset currentPreset = null;
	public static SharedPreferences presetStore = null;
	public static boolean trialExpired = false;
	// Names of the built-in presets, loaded by reloadSettings
	private static String[] presetNames;
	
	public static Preset getPreset (PresetId presetId)
	{
		// number indexes presetNames directly, so only in-range built-in numbers resolve, and type
		// is carried through unchecked.
		return new Preset(presetId.type, presetId.number, presetNames[presetId.number]);
	}
	
	public static void applyPreset (Preset preset)
	{
		if (service != null) {
			try {
				// Only tells the service; neither the stored preset nor currentPreset changes.
				service.setPreset(preset.type, preset.number);
			} catch (RemoteException e) {
			}
		}
	}
	
	public static void storePreset (SharedPreferences store, Preset preset)
	{
		// Keys match those reloadSettings reads, so the stored preset is what the next bind
		// restores.
		store.edit().putInt("presetType", preset.type).putInt("presetNumber", preset.number).commit();
	}
	
	/**
	 * Reads the stored preset (built-in 0 by default) and pushes it and the saved DFX toggle to a
	 * bound service.
	 */
	public static void reloadSettings (Context context)
	{
		presetStore = PreferenceManager.getDefaultSharedPreferences(context);
		presetNames = context.getResources().getStringArray(R.array.dfx_presets);
		currentPreset = getPreset(new PresetId(presetStore.getInt("presetType", 2), presetStore.getInt("presetNumber", 0)));
		if (service != null) {
			try {
				// The DFX toggle defaults to on when nothing is stored.
				service.setDfxEnabled(presetStore.getBoolean("dfxToggle", true));
			} catch (RemoteException e) {
			}
			applyPreset(currentPreset);
		}
	}
	
	public static String formatTime (Context context, long seconds)
	{
		// E.g. 90 seconds formats with 1 and 30; callers must pass seconds, not milliseconds.
		return context.getString(R.string.durationformat, seconds / 60, seconds % 60);
	}
	
	public static int getVolume (Context context)
	{
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public static void setVolume (Context context, int volume)
	{
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
}
