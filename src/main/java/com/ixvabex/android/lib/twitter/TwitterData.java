/*
 * Stores timeline rows and their users in SQLite, separated by a source id that belongs to each
 * TwitterQuery source tag. getInstance keeps one instance per tag behind a soft reference, and the
 * constructor resolves or inserts the tag's source row and then prebuilds its select statements.
 * The static create, drop and cleanup methods manage the schema for the open helper. Writers call
 * notifyChange, which posts onChanged to every registered observer on the main thread.
 */
package com.ixvabex.android.lib.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TwitterData
{
	private static final String TAG = "TwitterData";

	private static final String TABLE_TIMELINE = "timeline";
	private static final String TABLE_USER = "user";
	private static final String TABLE_SOURCE = "source";

	/**
	 * Declaration order sets the column order in the CREATE TABLE statement.
	 */
	enum TimelineField {

		_id("_id",					"INTEGER PRIMARY KEY"),
		source_id("source_id",		"INTEGER NOT NULL"),
		id("id",					"TEXT NOT NULL"),
		text("text",				"TEXT NOT NULL"),
		created_at("created_at",	"INTEGER NOT NULL"),
		user_index_ptr("user_index_ptr",	"INTEGER NOT NULL");

		private String _name;
		private String _createParams;

		private TimelineField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	}

	enum UserField {

		user_index("user_index",						"INTEGER PRIMARY KEY"),
		user_id("user_id",								"TEXT NOT NULL"),
		user_screen_name("user_screen_name",			"TEXT NOT NULL"),
		user_name("user_name",							"TEXT NOT NULL"),
		user_profile_image_url("user_profile_image_url",	"TEXT"),
		user_profile_image("user_profile_image",			"BLOB");

		private String _name;
		private String _createParams;

		private UserField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * These are the public column names that the adapter looks for in the joined cursor. _id comes
	 * from the timeline table.
	 */
	public enum Field {

		_id("_id"),
		id(TimelineField.id.getName()),
		text(TimelineField.text.getName()),
		created_at(TimelineField.created_at.getName()),
		user_id(UserField.user_id.getName()),
		user_screen_name(UserField.user_screen_name.getName()),
		user_name(UserField.user_name.getName()),
		user_profile_image_url(UserField.user_profile_image_url.getName()),
		user_profile_image(UserField.user_profile_image.getName());

		private String _name;

		private Field(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}
	}

	private static final String FIELD_SOURCE_TAG = "source_tag";

	/**
	 * Soft references let an unused instance be collected. A cleared reference is replaced with a
	 * new instance, which looks up the same source row again.
	 */
	private static final HashMap<String, SoftReference<TwitterData>> _instances = new HashMap<String, SoftReference<TwitterData>>();

	public static TwitterData getInstance(Context context, TwitterQuery twitterQuery)
	{
		String sourceTag = twitterQuery.getSourceTag();
		TwitterData instance;

		if (_instances.containsKey(sourceTag))
		{
			SoftReference<TwitterData> ref = _instances.get(sourceTag);
			instance = ref.get();
			if (null != instance)
			{
				return instance;
			}
		}

		instance = new TwitterData(context, twitterQuery);
		_instances.put(sourceTag, new SoftReference<TwitterData>(instance));

		return instance;
	}

	static void create(SQLiteDatabase db)
	{
		// TimeLine
		{
			StringBuffer query = new StringBuffer();
			query.append(String.format("CREATE TABLE %s(", TABLE_TIMELINE));
			for (TimelineField field : TimelineField.values())
			{
				query.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
			}
			// Replaces the final comma with ");", so "... INTEGER NOT NULL, " becomes "... INTEGER
			// NOT NULL); ".
			query.replace(query.length() - 2, query.length() - 1, ");");
			String queryString = query.toString();
			Log.d(TAG, queryString);
			db.execSQL(queryString);
		}

		// User
		{
			StringBuffer query = new StringBuffer();
			query.append(String.format("CREATE TABLE %s(", TABLE_USER));
			for (UserField field : UserField.values())
			{
				query.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
			}
			query.replace(query.length() - 2, query.length() - 1, ");");
			String queryString = query.toString();
			Log.d(TAG, queryString);
			db.execSQL(queryString);
		}

		// Source
		{
			String queryString = String.format("CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s TEXT NOT NULL);", TABLE_SOURCE, FIELD_SOURCE_TAG);
			Log.d(TAG, queryString);
			db.execSQL(queryString);
		}
	}

	public static void drop(SQLiteDatabase db)
	{
		String queryString;

		queryString = String.format("DROP TABLE IF EXISTS %s", TABLE_TIMELINE);
		db.execSQL(queryString);
		queryString = String.format("DROP TABLE IF EXISTS %s", TABLE_USER);
		db.execSQL(queryString);
		queryString = String.format("DROP TABLE IF EXISTS %s", TABLE_SOURCE);
		db.execSQL(queryString);
	}

	/**
	 * Unlike drop, this keeps the tables and deletes only their rows.
	 */
	public static void cleanup(SQLiteDatabase db)
	{
		String queryString;

		queryString = String.format("delete from %s", TABLE_TIMELINE);
		db.execSQL(queryString);
		queryString = String.format("delete from %s", TABLE_USER);
		db.execSQL(queryString);
		queryString = String.format("delete from %s", TABLE_SOURCE);
		db.execSQL(queryString);
	}

	private final TwitterDatabaseOpenHelper _openHelper;
	private final long _sourceId;

	private final String _querySelectDate;
	private final String _querySelectId;

	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	private TwitterData(Context context, TwitterQuery twitterQuery)
	{
		_openHelper = TwitterDatabaseOpenHelper.getInstance(context);

		// Needs the open helper to be set first, since the lookup may insert a source row.
		_sourceId = getSourceId(twitterQuery.getSourceTag());

		// Joins each tweet to its user through user_index_ptr = user_index. It filters by this
		// source and an inclusive created_at range, newest first. The source id is baked into the
		// string at construction.
		_querySelectDate = String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s) WHERE %s = %d AND %s >= ? AND %s <= ? ORDER BY %s DESC",
				TABLE_TIMELINE, TABLE_USER, TimelineField.user_index_ptr.getName(), UserField.user_index, TimelineField.source_id.getName(), _sourceId, TimelineField.created_at.getName(), TimelineField.created_at.getName(), TimelineField.created_at.getName());
		_querySelectId = String.format("SELECT * FROM %s WHERE %s = %d AND %s = ?",
				TABLE_TIMELINE, TimelineField.source_id.getName(), _sourceId, TimelineField.id.getName());
	}

	// Timeline
	public Cursor select(long startPubDate, long endPubDate)
	{
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(_querySelectDate, new String[]{Long.toString(startPubDate), Long.toString(endPubDate)});
	}

	Cursor select(String id)
	{
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(_querySelectId, new String[]{id});
	}

	long insert(ContentValues values)
	{
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Stamps this instance's source id on every insert or update, overwriting any value the
		// caller passed.
		values.put(TimelineField.source_id.getName(), _sourceId);

		return db.insert(TABLE_TIMELINE, null, values);
	}

	long update(ContentValues values)
	{
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		values.put(TimelineField.source_id.getName(), _sourceId);

		// Uses the _id in values as the row key, so values must carry it.
		return db.update(TABLE_TIMELINE, values, String.format("_id = %d", values.getAsInteger("_id")), null);
	}

	void delete(int id)
	{
	}

	// User
	Cursor selectUser(String userId)
	{
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.query(TABLE_USER, null, String.format("%s = ?", UserField.user_id.getName()), new String[]{userId}, null, null, null);
	}

	long insertUser(ContentValues values)
	{
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		return db.insert(TABLE_USER, null, values);
	}

	int updateUser(long userIndex, ContentValues values)
	{
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		return db.update(TABLE_USER, values, String.format("%s = %d", UserField.user_index.getName(), userIndex), null);
	}

	// Latest
	String getLatestId()
	{
		String result = null;
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// Takes the one newest row for this source. The result is null when the source has no
		// tweets yet.
		Cursor cursor = db.query(TABLE_TIMELINE, new String[] { TimelineField.id.getName() }, String.format("%s = %d", TimelineField.source_id, _sourceId), null, null, null, String.format("%s DESC", TimelineField.created_at.getName()), "1");

		try
		{
			if (cursor.moveToNext())
			{
				result = cursor.getString(0);
			}
		}
		finally
		{
			cursor.close();
		}

		return result;
	}

	void registerDataSetObserver(DataSetObserver observer)
	{
		synchronized (_dataSetObservers)
		{
			_dataSetObservers.add(observer);
		}
	}

	void unregisterDataSetObserver(DataSetObserver observer)
	{
		synchronized (_dataSetObservers)
		{
			_dataSetObservers.remove(observer);
		}
	}

	void notifyChange()
	{
		synchronized (_dataSetObservers)
		{
			// Posts each callback to the main thread, so the adapter's requery and refresh run
			// there. The observers are read under the lock, but they run later.
			Handler uiThreadHandler = new Handler(Looper.getMainLooper());
			for (final DataSetObserver observer : _dataSetObservers)
			{
				uiThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						observer.onChanged();
					}
				});
			}
		}
	}

	private long getSourceId(String sourceTag)
	{
		long result = 0;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SOURCE, new String[]{"_id"}, String.format("%s = ?", FIELD_SOURCE_TAG), new String[]{sourceTag}, null, null, null);

		try
		{
			// A tag seen for the first time gets a new row, and its rowid becomes the source id.
			// SQLiteDatabase.insert returns -1 if the insert fails.
			if (!cursor.moveToFirst())
			{
				ContentValues values = new ContentValues();
				values.put(FIELD_SOURCE_TAG, sourceTag);
				result = db.insert(TABLE_SOURCE, null, values);
			}
			else
			{
				result = cursor.getInt(0);
			}
		}
		finally
		{
			cursor.close();
		}

		return result;
	}
}
