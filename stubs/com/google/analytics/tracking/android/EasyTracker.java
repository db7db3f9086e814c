package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker, which no registry serves: it writes each event to
 * the log instead of sending it.
 */
public class EasyTracker
{
	private static EasyTracker instance;
	
	public static EasyTracker getInstance (Context context)
	{
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
	
	public void send (Map<String, String> event)
	{
		Log.i("EasyTracker", event.toString());
	}
}
