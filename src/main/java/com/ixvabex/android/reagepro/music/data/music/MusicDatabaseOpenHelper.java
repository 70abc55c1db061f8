/*
 * Keeps one SQLiteOpenHelper for the music database, handing table creation to MusicData.create.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "store_music.db";
	private static final int DATABASE_VERSION = 3;
	
	private static MusicDatabaseOpenHelper _instance = null;
	
	/**
	 * The first call creates the instance; later calls return it regardless of context.
	 */
	public static MusicDatabaseOpenHelper getInstance(Context context) {
		if(_instance == null) {
			_instance = new MusicDatabaseOpenHelper(context);
		}
		return _instance;
	}
	
	private MusicDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		MusicData.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops and recreates the tables, so stored data is not carried over.
		MusicData.drop(db);
		onCreate(db);
	}
}
