package com.welrono.android.dfxplayer;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton that, once long pressed, calls its RepeatListener at once with count 0, then
 * every interval with 1, 2, ... while held, and once with -1 on release. A plain click still
 * reaches its OnClickListener.
 */
public class RepeatingImageButton extends ImageButton implements Runnable
{
	private RepeatListener listener;
	private long interval = 500;
	private long startTime;
	private int repeatCount;
	
	public RepeatingImageButton (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLongClickable(true);
	}
	
	public void setRepeatListener (RepeatListener argListener, long argInterval)
	{
		listener = argListener;
		interval = argInterval;
	}
	
	@Override
	public boolean performLongClick ()
	{
		startTime = SystemClock.elapsedRealtime();
		repeatCount = 0;
		post(this);
		return true;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP && startTime != 0) {
			removeCallbacks(this);
			repeat(-1);
			startTime = 0;
		}
		return super.onTouchEvent(event);
	}
	
	// Runs every interval while the button is held
	@Override
	public void run ()
	{
		repeat(repeatCount++);
		if (isPressed()) {
			postDelayed(this, interval);
		}
	}
	
	private void repeat (int count)
	{
		if (listener != null) {
			listener.onRepeat(this, SystemClock.elapsedRealtime() - startTime, count);
		}
	}
}
