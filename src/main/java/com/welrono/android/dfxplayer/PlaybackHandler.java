/*
 * Runs messages for a PlaybackController on the thread the handler belongs to. Message 1 refreshes
 * progress and reschedules itself with the returned delay, forming the progress timer loop;
 * message 2 shows a non-cancelable error dialog when the playback service cannot start; message 4
 * shows a decoded album art bitmap with dithering.
 */
package com.welrono.android.dfxplayer;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.welrono.android.dfxplayer.trial.R;

class PlaybackHandler extends Handler
{
	final PlaybackController owner;
	
	PlaybackHandler (PlaybackController argOwner)
	{
		owner = argOwner;
	}

	
	@Override
	public void handleMessage (Message msg)
	{
		long next;
	    switch (msg.what) {
	        case 1: // Update progress on a timer
	            next = owner.updateProgress();
	            owner.scheduleUpdate(next);
	            break;

    	    case 2:	// Playback service could not be started
            	new AlertDialog.Builder (owner.activity)
                .setTitle(R.string.service_start_error_title)
                .setMessage(R.string.service_start_error_msg)
                .setPositiveButton(R.string.service_start_error_button,
            	new DialogButtonListener(this))
                .setCancelable(false)
                .show();
            	break;
            
    	    case 4:				// Album art
                owner.albumArt.setImageBitmap (
            		(Bitmap) msg.obj
        		);
                // Dithering is enabled on the drawable created from the bitmap just set.
                owner.albumArt.getDrawable().setDither(true);
                break;
            default:
            	break;
	    }
	}
}
