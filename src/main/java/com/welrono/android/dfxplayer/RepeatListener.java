package com.welrono.android.dfxplayer;

import android.view.View;

// Called while a RepeatingImageButton is held: repeatcount counts up from 0 and is -1 on release.
interface RepeatListener
{
	void onRepeat(View v, long duration, int repeatcount);
}
