/*
 * Builds a fresh popup menu on each click, keeps it in the controller's popupMenu field, and
 * routes item clicks back to this same object.
 */
package com.welrono.android.dfxplayer;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.welrono.android.dfxplayer.trial.R;

// Opens the option menu: the equalizer screen and feedback by email.
class OptionMenuClickListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener 
{
	final PlaybackController owner;
	
	OptionMenuClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.popupMenu = new PopupMenu(owner.activity, v);
		owner.popupMenu.inflate(R.menu.options);
		owner.popupMenu.setOnMenuItemClickListener(this);
		owner.popupMenu.show();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_equalizer) {
			owner.activity.startActivity(new Intent(owner.activity, DfxPlayerEQActivity.class));
		} else {
			owner.sendEmail(owner.activity.getString(R.string.feedback_address),
				owner.activity.getString(R.string.feedback_subject));
		}
		return true;
	}
}
