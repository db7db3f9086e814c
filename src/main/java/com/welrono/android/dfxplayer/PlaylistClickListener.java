/*
 * A click fills android.R.id.list from a MediaStore query kept in the controller's cursor; a row
 * tap turns every id of that cursor, in list order, into the service's queue starting at the
 * tapped row.
 */
package com.welrono.android.dfxplayer;

import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// Lists the device's music by title; tapping a track plays the list from there.
class PlaylistClickListener implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	final PlaybackController owner;
	
	PlaylistClickListener (PlaybackController argOwner)
	{
		owner = argOwner;
	}
	
	@Override
	public void onClick(View v) {
		owner.cursor = owner.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
			MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		ListView list = (ListView) owner.activity.findViewById(android.R.id.list);
		list.setAdapter(new SimpleCursorAdapter(owner.activity, android.R.layout.simple_list_item_1, owner.cursor,
			new String[] {MediaStore.Audio.Media.TITLE}, new int[] {android.R.id.text1}, 0));
		list.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rebuilt from the cursor on each tap, so position indexes the same rows the list shows.
		long[] ids = new long[owner.cursor.getCount()];
		for (int i = 0; i < ids.length; i++) {
			owner.cursor.moveToPosition(i);
			ids[i] = owner.cursor.getLong(0);
		}
		try {
			PlayerUtils.service.open(ids, position);
		} catch (RemoteException e) {
			// Nothing
		}
	}
}
