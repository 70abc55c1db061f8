/*
 * Opens goods2.db through a lazily created instance shared across the process, and builds the
 * Goods2 tables with Goods2Data.create when the file is new.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Goods2DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "goods2.db";
	private static final int DATABASE_VERSION = 2;

	public static Goods2DatabaseOpenHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new Goods2DatabaseOpenHelper(context);
		}
		return _instance;
	}

	private Goods2DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	static private Goods2DatabaseOpenHelper _instance = null;

	@Override
	public void onCreate(SQLiteDatabase db) {
		Goods2Data.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the Goods2 tables and recreates them empty, so stored goods are
		// lost until the next download.
		Goods2Data.drop(db);
		onCreate(db);
	}
}
