/*
 * Gives one process-wide SQLite helper for "twitter.db", lazily created on the first getInstance
 * call. TwitterData defines the schema. Any version change drops every table and rebuilds it, so
 * all cached timeline data is discarded.
 */
package com.ixvabex.android.lib.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TwitterDatabaseOpenHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "twitter.db";
	private static final int DATABASE_VERSION = 1;

    private static TwitterDatabaseOpenHelper _instance = null;

    public static TwitterDatabaseOpenHelper getInstance(Context context)
    {
    	if (null == _instance)
    	{
    		_instance = new TwitterDatabaseOpenHelper(context);
    	}

    	return _instance;
    }

	private TwitterDatabaseOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		TwitterData.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Discards all stored rows instead of migrating them.
		TwitterData.drop(db);
		onCreate(db);
	}
}
