/*
 * Opens the rss.db SQLite database through one lazily created helper, and lets RssData create the
 * schema and drop it on any version change.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RssDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME  = "rss.db";
	/**
	 * Changing this number makes onUpgrade drop and recreate the schema through RssData, so stored
	 * data is not carried over.
	 */
	private static final int    DATABASE_VERSION = 10;
	
	private static RssDatabaseOpenHelper _instance = null;
	
	public static RssDatabaseOpenHelper getInstance(final Context context) {
		// Lazy singleton: the helper is built with the context passed on the first call, and later
		// contexts are ignored.
		if (_instance == null) {
			_instance = new RssDatabaseOpenHelper(context);
		}
		return _instance;
	}

	private RssDatabaseOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		RssData.create(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int old_version, int new_version) {
		// There is no migration step: any version change discards the existing tables before
		// onCreate rebuilds them.
		RssData.drop(db);
		onCreate(db);
	}
}
