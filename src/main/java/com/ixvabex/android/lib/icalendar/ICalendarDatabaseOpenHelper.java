/*
 * Opens the single ics.db database shared by every source, creating its tables through
 * ICalendarData on first open and dropping and recreating them, which discards all stored events,
 * when DATABASE_VERSION rises.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ICalendarDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ics.db";
	private static final int DATABASE_VERSION = 1;

	private static ICalendarDatabaseOpenHelper _instance = null;

	/**
	 * Lazily built once; contexts passed on later calls are ignored.
	 */
	public static ICalendarDatabaseOpenHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new ICalendarDatabaseOpenHelper(context);
		}

		return _instance;
	}

	private ICalendarDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ICalendarData.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ICalendarData.drop(db);
		onCreate(db);
	}
}
