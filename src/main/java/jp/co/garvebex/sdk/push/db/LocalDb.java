/*
 * Stores push notices in one SQLite table keyed by notice id. savePushMessage inserts a row and,
 * on an SQL error, falls back to updatePushMessage for the same id. getListLocalMessage returns
 * notices newest first, and getLocalMessage returns one notice by id. Every database step holds
 * the static LOCK, and each public call opens the database and closes it before returning. Dates
 * are stored as "yyyy-MM-dd HH:mm:ss" text, which sorts in time order when compared as plain
 * strings.
 */
package jp.co.garvebex.sdk.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.utils.DateTimeUtils;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class LocalDb extends SQLiteOpenHelper {
    private static final String TABLE_PUSH_MESSAGE_LIST = "push_message_list";
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * Static, so every LocalDb instance in the process waits on the same monitor.
	 */
	private static final Object LOCK = new Object();

    /**
     * At version 2 the table has the _download_url column, and onUpgrade relies on that.
     */
    private static final int VERSION = 2;
    
	/**
	 * Inserts bind 0 for _status, and neither read method copies it into the returned objects.
	 */
	private static final String SQL_CREATE_PUSH_MESSAGE_LIST = "CREATE TABLE push_message_list ("
			+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE, "
			+ "_subject TEXT NOT NULL, "
			+ "_link TEXT NOT NULL, "
    		+ "_download_url TEXT, "
			+ "_dateTime TEXT NOT NULL, "
			+ "_status INTEGER DEFAULT 0)";
	
	/**
	 * This column order differs from the table's: _status is placeholder 5 and _dateTime is
	 * placeholder 6, and savePushMessage binds by these positions.
	 */
	private static final String SQL_INSERT_INTO_PUSH_MESSAGE_LIST = "INSERT INTO push_message_list ("
			+ "_id, "
			+ "_subject, "
			+ "_link, "
            + "_download_url, "
			+ "_status, "
			+ "_dateTime) VALUES (?, ?, ?, ?, ?,?)";

	public LocalDb(Context ctx) {
		super(ctx, "AvexPushSDK.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (LOCK) {
			db.execSQL(SQL_CREATE_PUSH_MESSAGE_LIST);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A missing table is created with the full current schema. An existing table is taken to
		// lack _download_url, and the column is added to it.
		boolean tableExisted = isExistsTable(db, TABLE_PUSH_MESSAGE_LIST);
		if(!tableExisted) {
			db.execSQL(SQL_CREATE_PUSH_MESSAGE_LIST);
		}
        if (tableExisted && newVersion >= 2) {
            db.execSQL("ALTER TABLE push_message_list ADD COLUMN _download_url TEXT");
        }
	}

	/**
	 * Counts the rows in sqlite_master that name a table with this name. On an SQLException the
	 * trace is printed and count stays 0, so the method returns false.
	 */
	private boolean isExistsTable(SQLiteDatabase db, String tableName) {
		final String SQL = "SELECT COUNT(*) AS COUNT FROM sqlite_master WHERE type = 'table' AND name = ?";
		synchronized (LOCK) {
			int count = 0;

			try {
				Cursor c = db.rawQuery(SQL, new String[] { tableName });
				c.moveToFirst();
				count = c.getInt(c.getColumnIndex("COUNT"));
				c.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return count > 0;
		}
	}

	/**
	 * Binds "" in place of a null link or download URL, because bindString needs a value. If the
	 * insert throws, for example on an existing id, the row is updated instead and false is
	 * returned, since result stays -1. Because _id is the rowid, executeInsert returns the id
	 * itself: id 42 returns true, but id 0 returns false even though the row was saved.
	 */
	public boolean savePushMessage(NoticeResponseDto item) {
		
		long result = -1;
		SQLiteDatabase db = null;
		SQLiteStatement st = null;
		synchronized (LOCK) {
			try {
				db = getWritableDatabase();
				st = db.compileStatement(SQL_INSERT_INTO_PUSH_MESSAGE_LIST);
				st.bindLong(1, item.id);
				st.bindString(2, item.title);
				st.bindString(3, (item.link_url == null) ? "" : item.link_url );
                st.bindString(4, (item.download_url == null) ? "" : item.download_url );
				st.bindLong(5, 0 );
				st.bindString(6, DateTimeUtils.dateToString(item.send_datetime, DATETIME_PATTERN));
				result = st.executeInsert();
				PushSDKLog.v("SAVED notice: ", item.title);
				PushSDKLog.v("SAVED at time: ", DateTimeUtils.dateToString(item.send_datetime, DATETIME_PATTERN));
				
			} catch (SQLException e) {
				// This runs while the thread still holds LOCK. Java monitors are reentrant, so the
				// synchronized block in updatePushMessage does not block here.
				updatePushMessage(item);
			} finally {
				if (st != null) {
					st.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
			
			return result > 0;
		}
	}
	
	/**
	 * Rewrites the subject, download URL, date and link of the row with the item's id and leaves
	 * _status unchanged. Unlike the insert, a null download_url is stored as SQL NULL. A null
	 * link_url is replaced by "" on the passed item itself. The method returns true whether or not
	 * a row matched or an error occurred.
	 */
	public boolean updatePushMessage(NoticeResponseDto item) {
		SQLiteDatabase db = null;
		if (item.link_url == null) {
			item.link_url = "";
		}
		
		synchronized (LOCK) {
			try {
				db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("_subject", item.title);
                cv.put("_download_url", item.download_url);
				cv.put("_dateTime", DateTimeUtils.dateToString(item.send_datetime, DATETIME_PATTERN));
				cv.put("_link", item.link_url);
				db.update(TABLE_PUSH_MESSAGE_LIST, cv, "_id = ?", new String[] {item.id+""});
				PushSDKLog.v("UPDATED notice: ", item.title);
				
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
			return true;
		}
	}

	/**
	 * Reads up to maxRecord rows, ordered by _dateTime descending with _id descending breaking
	 * ties. Rows with an empty subject are dropped after they are read, so fewer than maxRecord
	 * may come back. Returns null, not an empty array, when nothing is kept or an SQLException
	 * occurs.
	 */
	public NoticeResponseDto[] getListLocalMessage(int maxRecord) {
		List<NoticeResponseDto> list = new ArrayList<NoticeResponseDto>();
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (LOCK) {
			try {
				db = getWritableDatabase();
				c = db.rawQuery("SELECT * FROM push_message_list order by _dateTime desc,_id desc limit " + maxRecord, new String[0]);
				c.moveToFirst();
				while (!c.isAfterLast()) {
                    NoticeResponseDto item = new NoticeResponseDto();
					item.id = c.getInt(c.getColumnIndex("_id"));
					item.title = c.getString(c.getColumnIndex("_subject"));
					item.link_url = c.getString(c.getColumnIndex("_link"));
                    item.download_url = c.getString(c.getColumnIndex("_download_url"));
					item.send_datetime = DateTimeUtils.formatDate(c.getString(c.getColumnIndex("_dateTime")),DATETIME_PATTERN);
					if(!TextUtils.isEmpty(item.title)) {
						list.add(item);
					}
					c.moveToNext();
					
				}
			} catch (SQLException e) {
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		NoticeResponseDto[] result = null;
		if(list.size() > 0) {
			result = new NoticeResponseDto[list.size()];
			result = list.toArray(result);
		} 
		return result;
	}

	/**
	 * Returns null when no row has this id or an SQLException is caught. Otherwise it fills the
	 * same fields as the list read and does not check the subject.
	 */
	public NoticeResponseDto getLocalMessage(long noticeId) {
		NoticeResponseDto result = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (LOCK) {
			try {
				db = getWritableDatabase();
				c = db.rawQuery("SELECT * FROM push_message_list where _id =\""+ noticeId + "\" order by _dateTime desc", new String[0]);
				c.moveToFirst();
				if (!c.isAfterLast()) {
                    NoticeResponseDto item = new NoticeResponseDto();
					item.id = c.getInt(c.getColumnIndex("_id"));
					item.title = c.getString(c.getColumnIndex("_subject"));
					item.link_url = c.getString(c.getColumnIndex("_link"));
                    item.download_url = c.getString(c.getColumnIndex("_download_url"));
					item.send_datetime = DateTimeUtils.formatDate(c.getString(c.getColumnIndex("_dateTime")),DATETIME_PATTERN);
					result = item;
				}
			} catch (SQLException e) {
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		return result;
	}
}
