/*
 * Stores parsed calendar events in SQLite, kept apart by the source URL they came from. Each URL
 * maps to a row in ics_source whose _id becomes the source_id stamped on every event row; one
 * cached instance per URL holds that id and two prebuilt SELECT statements. The Field enum drives
 * both the CREATE TABLE statement and the column names the adapter and download task use. Writers
 * call insert or update and then notifyChange, which posts each registered observer's onChanged to
 * the main thread.
 */
package com.ixvabex.android.lib.icalendar;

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

public class ICalendarData {

	private static final String TAG = "ICalendarData";

	private static final String TABLE = "ics";
	private static final String TABLE_SOURCE = "ics_source";
	private static final String FIELD_SOURCE_URL = "source_url";

	/**
	 * Declaration order sets the column order of the created table.
	 */
	public enum Field {
		_id("_id", "INTEGER PRIMARY KEY"), source_id("source_id",
				"INTEGER NOT NULL"), uid("uid", "TEXT NOT NULL"), create_datetime(
				"create_datetime", "INTEGER NOT NULL"), start_datetime(
				"start_datetime", "INTEGER NOT NULL"), end_datetime(
				"end_datetime", "INTEGER NOT NULL"), is_dateformat(
				"is_dateformat", "INTEGER NOT NULL"), summary("summary", "TEXT"), description(
				"description", "TEXT"), location("location", "TEXT");

		private Field(final String name, String createParams) {
			this._name = name;
			this._createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}

		private String _name;
		private String _createParams;
	}

	/**
	 * Keyed by source URL; soft references let an unused instance be collected, and its stale
	 * entry is overwritten on the next lookup.
	 */
	private static final HashMap<String, SoftReference<ICalendarData>> _instances = new HashMap<String, SoftReference<ICalendarData>>();

	private final ICalendarDatabaseOpenHelper _openHelper;
	private final long _sourceId;
	private final String _querySelectDate;
	private final String _querySelectUid;
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	public static ICalendarData getInstance(Context context, String url) {
		ICalendarData icalendarData;

		// An entry whose referent was cleared falls through and a new instance is built, which
		// finds the existing source row again.
		if (_instances.containsKey(url)) {
			icalendarData = _instances.get(url).get();
			if (icalendarData != null) {
				return icalendarData;
			}
		}

		icalendarData = new ICalendarData(context, url);
		_instances.put(url, new SoftReference<ICalendarData>(icalendarData));
		return icalendarData;
	}

	static void create(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer();
		// Each field adds "name type, " so the loop leaves a trailing comma and space after the
		// last column.
		query.append(String.format("CREATE TABLE %s(", TABLE));

		for (ICalendarData.Field field : ICalendarData.Field.values()) {
			String fieldQuery = String.format("%s %s, ", field.getName(),
					field.getCreateParams());
			query.append(fieldQuery);
		}

		// Replaces only the final comma, so "location TEXT, " becomes "location TEXT); " and the
		// statement stays valid.
		query.replace(query.length() - 2, query.length() - 1, ");");

		String queryString = query.toString();
		Log.d(TAG, queryString);
		db.execSQL(queryString);

		// Source table mapping each URL to the id stored in source_id.
		queryString = String
				.format("CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s TEXT NOT NULL);",
						TABLE_SOURCE, FIELD_SOURCE_URL);
		Log.d(TAG, queryString);
		db.execSQL(queryString);
	}

	public static void drop(SQLiteDatabase db) {
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SOURCE));
	}

	/**
	 * Clears rows but keeps the tables; cached instances keep the source ids they already looked
	 * up.
	 */
	public static void cleanup(SQLiteDatabase db) {
		db.execSQL(String.format("delete from %s", TABLE));
		db.execSQL(String.format("delete from %s", TABLE_SOURCE));
	}

	private ICalendarData(Context context, String url) {
		_openHelper = ICalendarDatabaseOpenHelper.getInstance(context);
		// Must run after _openHelper is set, since getSourceId opens the database through it.
		_sourceId = getSourceId(url);

		// The source id is fixed in the text while the bounds are bound later; rows overlapping
		// the window match, e.g. window 100 to 200 includes an event from 50 to 150 but not one
		// from 210 to 300.
		_querySelectDate = String.format(
				"SELECT * FROM %s WHERE %s = %d AND %s >= ? AND %s <= ? ORDER BY %s DESC",
				TABLE, Field.source_id.getName(), _sourceId,
				Field.end_datetime.getName(), Field.start_datetime.getName(),
				Field.start_datetime.getName());
		_querySelectUid = String.format(
				"SELECT * FROM %s WHERE %s = %d AND %s = ?", TABLE,
				Field.source_id.getName(), _sourceId, Field.uid.getName());
	}

	public Cursor select(long startPubDate, long endPubDate) {

		// The caller owns the returned cursor and must close it.
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(_querySelectDate, new String[] {
				Long.toString(startPubDate), Long.toString(endPubDate) });
		return cursor;
	}

	Cursor select(String uid) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(_querySelectUid, new String[] { uid });
		return cursor;
	}

	long insert(ContentValues values) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		// Stamps this instance's source id onto the caller's values, so callers never set
		// source_id themselves.
		values.put(Field.source_id.getName(), _sourceId);
		return db.insert(TABLE, null, values);
	}

	long update(ContentValues values) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		values.put(Field.source_id.getName(), _sourceId);
		// values must carry _id; the matching row is overwritten column by column and the count of
		// changed rows is returned.
		return db.update(TABLE, values, String.format("_id = %d",
				values.getAsInteger(Field._id.getName())), null);
	}

	void delete(int id) {

	}

	void registerDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.add(observer);
		}
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.remove(observer);
		}
	}

	/**
	 * The lock is held only while posting; each onChanged runs later on the main thread, outside
	 * the lock.
	 */
	void notifyChange() {
		// メインスレッドに以下の処理を投げる
		synchronized (_dataSetObservers) {
			Handler uiThreadHandler = new Handler(Looper.getMainLooper());
			for (final DataSetObserver observer : _dataSetObservers) {
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						observer.onChanged();
					}
				});
			}
		}
	}

	/**
	 * Uses a writable database because an unknown URL is inserted; for the first URL in an empty
	 * table this returns 1.
	 */
	private long getSourceId(String url) {
		// テーブルからidを引いてくる
		long id = 0;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SOURCE, new String[] { "_id" },
				String.format("%s = ?", FIELD_SOURCE_URL), new String[] { url }, null,
				null, null);
		try {
			if (cursor.moveToFirst()) {
				// 取得できた場合はそれを返す
				id = cursor.getInt(0);
			} else {
				// 取得できなかった場合はそのURLをテーブルに登録する
				ContentValues values = new ContentValues();
				values.put(FIELD_SOURCE_URL, url);
				// insert returns the new row id, or -1 if the insert failed.
				id = db.insert(TABLE_SOURCE, null, values);
			}
		} finally {
			cursor.close();
		}
		return id;
	}
}
