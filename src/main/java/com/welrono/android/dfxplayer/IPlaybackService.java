/*
 * Declares the playback calls the screens make on the service; PlaybackServiceConnection casts the
 * bound IBinder to it, and PlaybackService.ServiceBinder implements it with methods that declare
 * no RemoteException.
 */
package com.welrono.android.dfxplayer;

import android.os.RemoteException;

/**
 * The calls the screens make on PlaybackService through its binder.
 */
public interface IPlaybackService
{
	void openFile (String path) throws RemoteException;
	void open (long[] ids, int position) throws RemoteException;
	boolean isPlaying () throws RemoteException;
	void play () throws RemoteException;
	void pause () throws RemoteException;
	void stop () throws RemoteException;
	void prev () throws RemoteException;
	void next () throws RemoteException;
	/**
	 * Both are in milliseconds, and -1 while no track is open.
	 */
	long position () throws RemoteException;
	long duration () throws RemoteException;
	void seek (long position) throws RemoteException;
	String getPath () throws RemoteException;
	long getAudioId () throws RemoteException;
	String getTrackName () throws RemoteException;
	String getArtistName () throws RemoteException;
	String getAlbumName () throws RemoteException;
	long getAlbumId () throws RemoteException;
	/**
	 * Shuffle 0 is off; repeat 1 replays the current track at its end and 2 wraps the queue, as
	 * ServiceBinder.step and onCompletion read them.
	 */
	int getShuffleMode () throws RemoteException;
	void setShuffleMode (int mode) throws RemoteException;
	int getRepeatMode () throws RemoteException;
	void setRepeatMode (int mode) throws RemoteException;
	void setDfxEnabled (boolean enabled) throws RemoteException;
	void setPreset (int type, int number) throws RemoteException;
	int getVolume () throws RemoteException;
	int getTrialStatus () throws RemoteException;
}
