package com.welrono.android.dfxplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's media library (MediaStore's audio table), which Robolectric lacks:
 * an in-memory SQLite table of audio rows. The tests and the start register it for the "media"
 * authority; the app never does.
 */
public class MediaLibraryStub extends ContentProvider
{
	private SQLiteDatabase db;
	
	@Override
	public boolean onCreate ()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
			+ " album TEXT, album_id INTEGER, is_music INTEGER DEFAULT 1)");
		return true;
	}
	
	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return db.query("audio", projection, selection, args, null, null, sortOrder);
	}
	
	@Override
	public Uri insert (Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}
	
	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] args)
	{
		return db.update("audio", values, selection, args);
	}
	
	@Override
	public int delete (Uri uri, String selection, String[] args)
	{
		return db.delete("audio", selection, args);
	}
	
	@Override
	public String getType (Uri uri)
	{
		return null;
	}
}
