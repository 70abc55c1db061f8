/*
 * Provides one process-wide SQLite access object for the album, store, store_link and track
 * tables, built on MusicData. Albums and stores are written through insert and update helpers; the
 * updates match rows on the _id held in the values. syncAlbumTracks writes a whole album's tracks
 * in one transaction. It matches existing tracks by album and name, and their store links by
 * store, album and track. Album writes can call notifyAlbumChange so that registered observers
 * requery. Static helpers map product type codes to album type values, derive store keys, and read
 * download site names from the configuration.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvexMusicData extends MusicData {
	/**
	 * Created on the first getInstance call; the context passed to any later call is ignored.
	 */
	private static AvexMusicData		_instance = null;
	/**
	 * Guards the select-then-insert in addStore, so two threads can't both insert the same store
	 * key.
	 */
	private static final Object			_lock = new Object();
	
	public static AvexMusicData getInstance(Context context) {
		// Locking on the class keeps two concurrent first calls from building two instances.
		synchronized (AvexMusicData.class) {
			if (_instance == null) {
				_instance = new AvexMusicData(context);
			}
		}
		
		return _instance;
	}
	
	private AvexMusicData(Context context) {
		super(context);
	}
	
	Cursor selectAlbumByCode(String code) {
		SQLiteDatabase db = getReadableDatabase();
		
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();
		
		wheres.add(String.format("%s = ?", AlbumField.code.getName()));
		whereVals.add(code);
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The join keeps only store_link rows without a track_id, which are album-level links.
		// DISTINCT collapses the repeated album rows that several such links produce.
		qb.setTables(SQL_SELECT_ALBUM_TABLES);
		qb.setDistinct(true);
		
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
			for (int i = 1; i < wheres.size(); i++) {
				qb.appendWhere(String.format(" AND %s", wheres.get(i)));
			}
		}
		
		// The projection qualifies _id and artist with "album" because both joined tables are
		// queried together.
		return qb.query(db, _sSelectionByCode, null, whereVals.toArray(new String[0]), null, null, null);
	}
	
	Cursor selectStoreLinkByAlbumAndStore(long albumId, long storeId) {
		SQLiteDatabase db = getReadableDatabase();
		// The track_id IS NULL condition leaves out track-level links, so only the album's own
		// link for that store is returned.
		return db.rawQuery(SQL_SELECT_STORELINK_BY_ALBUM_AND_STORE, new String[] { Long.toString(albumId), Long.toString(storeId) });
	}

	long insertAlbum(ContentValues values, boolean notifyChange) {
		long id = _insert("album", values);
		// db.insert returns -1 on failure, so observers are notified only after a row was actually
		// added.
		if (id >= 0 && notifyChange) {
			notifyAlbumChange();
		}
		return id;
	}
	
	long insertAlbum(ContentValues values) {
		return insertAlbum(values, false);
	}

	@Override
	public boolean updateAlbum(ContentValues values, boolean notifyChange) {
		// The values must carry _id. It selects the row and is also written back as part of the
		// update.
		boolean isSucceed = _update("album", values, AlbumField._id.name());
		if (isSucceed && notifyChange) {
			notifyAlbumChange();
		}
		return isSucceed;
	}

	@Override
	public boolean updateAlbum(ContentValues values) {
		return updateAlbum(values, false);
	}
	
	long insertStore(ContentValues values) {
		return _insert("store", values);
	}

	public boolean updateStore(ContentValues values) {
		return _update("store", values, StoreField._id.name());
	}
	
	long insertStoreLink(ContentValues values) {
		return _insert("store_link", values);
	}

	boolean updateStoreLink(ContentValues values) {
		return _update("store_link", values, StoreLinkField._id.getName());
	}
	
	void deleteAlbumByCode(String code) {
		throw new NotImplementedException();
	}
	
	void deleteAlbumNotInCodes(String[] codes, boolean notifyChange) {
		SQLiteDatabase db = getWritableDatabase();
		
		// Builds one placeholder per code so each code is bound as an argument; the codes
		// {"A","B"} give "NOT IN (?,?)".
		String[] questions = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			questions[i] = "?";
		}
		
		String sql = SQL_DELETE_ALBUM_NOT_IN_CODES.replace("$CODES$", StringUtils.join(questions, ","));
		db.execSQL(sql, codes);
		if (notifyChange) {
			notifyAlbumChange();
		}
	}
	
	void deleteAlbumNotInCodes(String[] codes) {
		deleteAlbumNotInCodes(codes, false);
	}
	
	Cursor selectStoreByKey(String storeKey) {
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(SQL_SELECT_STORE_BY_KEY, new String[] { storeKey });
	}
	
	/**
	 * アルバムＩＤを指定して、アルバムにふくまれるトラックデータを同期します。
	 */
	int syncAlbumTracks(long albumId, ContentValues[] tracksValueArray, HashMap<ContentValues, ContentValues[]> storeLinksValueArraySet) {
		int numNewRecord = 0;
		SQLiteDatabase db = getWritableDatabase();
		// If any step throws, endTransaction runs without setTransactionSuccessful, so every track
		// and link change in this call is rolled back together.
		db.beginTransaction();
		try {
			for (int i = 0; i < tracksValueArray.length; i++) {
				// The map lookup runs before _insertOrUpdateTrack adds _id to the same values
				// object, which is also the map key.
				if (_insertOrUpdateTrack(db, tracksValueArray[i], storeLinksValueArraySet.get(tracksValueArray[i]))) {
					numNewRecord++;
				}
			}
			ContentValues values = new ContentValues();
			values.put(AlbumField._id.name(), albumId);
			// Counts all tracks passed in, not just the new ones; updateAlbum is called without
			// notification here.
			values.put(AlbumField.track_num.name(), tracksValueArray.length);
			updateAlbum(values);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return numNewRecord;
	}
	
	private boolean _insertOrUpdateTrack(SQLiteDatabase db, ContentValues trackValues, ContentValues[] storeLinksValueArray) {
		boolean isInserted = false;
		
		// A track is identified by album_id and name, so both must be present in the values; a
		// missing album_id fails when it is unboxed.
		Cursor c = db.rawQuery(String.format("SELECT _id FROM %s WHERE %s = ? AND %s = ?", "track", TrackField.album_id.getName(), TrackField.name.getName()), new String[] { Long.toString(trackValues.getAsLong(TrackField.album_id.getName())), trackValues.getAsString(TrackField.name.getName()) });
		long trackId = -1;
		if (c.moveToFirst()) {
			trackId = c.getLong(c.getColumnIndex(TrackField._id.getName()));
			c.close();
			
			// Adding _id lets _update key on it; this changes the caller's values object.
			trackValues.put(TrackField._id.getName(), trackId);
			_update(db, "track", trackValues, TrackField._id.getName());
		} else {
			c.close();
			trackId = _insert(db, "track", trackValues);
			isInserted = true;
		}
		
		if (storeLinksValueArray != null) {
			for (int j = 0; j < storeLinksValueArray.length; j++) {
				ContentValues storeLinkValues = storeLinksValueArray[j];
				// Every link receives the resolved track id, whether the track was inserted or
				// already existed.
				storeLinkValues.put(StoreLinkField.track_id.getName(), trackId);
				_insertOrUpdateTrackStoreLink(db, storeLinkValues);
			}
		}
		
		return isInserted;
	}
	
	private boolean _insertOrUpdateTrackStoreLink(SQLiteDatabase db, ContentValues storeLinkValues) {
		boolean isInserted = false;
		// A track link is identified by the combination of store, album and track ids.
		Cursor c = db.rawQuery(String.format("SELECT _id FROM %s WHERE %s = ? AND %s = ? AND %s = ?", "store_link", StoreLinkField.store_id.getName(), StoreLinkField.album_id.getName(), StoreLinkField.track_id.getName()), new String[] { Long.toString(storeLinkValues.getAsLong(StoreLinkField.store_id.getName())), Long.toString(storeLinkValues.getAsLong(StoreLinkField.album_id.getName())), Long.toString(storeLinkValues.getAsLong(StoreLinkField.track_id.getName())) });
		long id = -1;
		if (c.moveToFirst()) {
			id = c.getLong(c.getColumnIndex(StoreLinkField._id.getName()));
			c.close();
			
			storeLinkValues.put(StoreLinkField._id.getName(), id);
			_update(db, "store_link", storeLinkValues, StoreLinkField._id.getName());
		} else {
			c.close();
			_insert(db, "store_link", storeLinkValues);
			isInserted = true;
		}
		
		return isInserted;
	}
	
	private long _insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		return db.insert(table, null, values);
	}
	
	private boolean _update(String table, ContentValues values, String fieldName) {
		SQLiteDatabase db = getWritableDatabase();
		int id = values.getAsInteger(fieldName);
		return (db.update(table, values, String.format("%s = ?", fieldName), new String[] { Long.toString(id) }) > 0);
	}
	
	private long _insert(SQLiteDatabase db, String table, ContentValues values) {
		return db.insert(table, null, values);
	}
	
	private boolean _update(SQLiteDatabase db, String table, ContentValues values, String fieldName) {
		int id = values.getAsInteger(fieldName);
		return (db.update(table, values, String.format("%s = ?", fieldName), new String[] { Long.toString(id) }) >= 0);
	}
	
	long addStore(String name, String url, int type) {
		String key = storeNameToStoreKey(name);
		synchronized(_lock) {
			// The lookup and the insert both run under _lock, so a key is inserted at most once
			// across threads.
			Cursor c = selectStoreByKey(key);
			try {
				if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex(StoreField._id.getName()));
					
					ContentValues values = new ContentValues();
					values.put(StoreField._id.getName(), id);
					values.put(StoreField.type.getName(), type);
					// For an existing store only the type is refreshed; the stored name stays as
					// first inserted.
					updateStore(values);
		
					return id;
				} else {
					ContentValues values = new ContentValues();
					values.put(StoreField.store_key.getName(), key);
					values.put(StoreField.name.getName(), name);
					values.put(StoreField.type.getName(), type);
					return insertStore(values);
				}
			} finally {
				// Runs on both return paths, so the cursor is always closed.
				c.close();
			}
		}
	}
	
	public static int packagePrdTypeToAlbumType(String packagePrdTypeCd) {
		// Maps by exact string: "10" or "15" give 1, "20" or "25" give 2, "30", "40" or "60" give
		// 16, and every other code gives 32. A null code throws from equals.
		if (packagePrdTypeCd.equals("10") || packagePrdTypeCd.equals("15")) {
			return 1;
		} else if (packagePrdTypeCd.equals("20")) {
			return 2;
		} else if (packagePrdTypeCd.equals("25")) {
			return 2;
		} else if (packagePrdTypeCd.equals("30")) {
			return 16;
		} else if (packagePrdTypeCd.equals("40")) {
			return 16;
		} else if (packagePrdTypeCd.equals("60")) {
			return 16;
		} else if (packagePrdTypeCd.equals("50")) {
			return 32;
		} else if (packagePrdTypeCd.equals("70")) {
			return 32;
		} else if (packagePrdTypeCd.equals("80")) {
			return 32;
		} else if (packagePrdTypeCd.equals("90")) {
			return 32;
		} else {
			return 32;
		}
	}
	
	public static String storeNameToStoreKey(String storeName) {
		// The key is currently the name unchanged, so stores are matched by their exact name.
		return storeName;
	}
	
	public static String[] getDownloadSiteNames(Context context) {
		List<String> downloadSiteNames = new ArrayList<String>();
		
		try {
			// Every action whose action_type is "discography" adds its download_site_names in
			// order, so several such actions produce one combined list.
			JSONArray actions = ConfigurationManager.getInstance(context).getJSONArray("action");
			
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				if (action.getString("action_type").equals("discography")) {
					if (action.has("download_site_names")) {
						JSONArray siteNames = action.getJSONArray("download_site_names");
						for (int j = 0; j < siteNames.length(); j++) {
							downloadSiteNames.add(siteNames.getString(j));
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops parsing, but the names gathered before it are kept.
			e.printStackTrace();
		}
		
		if (downloadSiteNames.size() == 0) {
			// With no configured names, the result falls back to this single default name, so it
			// is never empty.
			downloadSiteNames.add("mu-mo");
		}
		
		return downloadSiteNames.toArray(new String[0]);
	}
	
	//
	// Private fields
	//
	
	private static String[] _sSelectionByCode = new String[] { 
		String.format("%s.%s", "album", AlbumField._id.name()),
		String.format("%s.%s", "album", AlbumField.artist.name()),
		AlbumField.store_num.name(),
		AlbumField.download_store_num.name(),
		AlbumField.track_num.name()
	};
	
	private final String SQL_SELECT_ALBUM_TABLES = String.format(
			"%s LEFT JOIN %s ON(%s = %s._id AND %s IS NULL)", 
			"album", "store_link", StoreLinkField.album_id.getName(), "album", StoreLinkField.track_id.getName()
		);
	private final	String SQL_SELECT_STORELINK_BY_ALBUM_AND_STORE = String.format(
			"SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID) WHERE %s = ? AND %s = ? AND %s IS NULL", 
			"store_link", "store",
			StoreLinkField.store_id.getName(), "store",
			StoreLinkField.album_id.getName(),
			StoreLinkField.store_id.getName(),
			StoreLinkField.track_id.getName()
		);
	private final String SQL_SELECT_STORE_BY_KEY = String.format("SELECT * FROM %s WHERE %s = ?", "store", StoreField.store_key.getName()); 
	/**
	 * The $CODES$ marker is replaced with placeholders in deleteAlbumNotInCodes before execution.
	 */
	private final String SQL_DELETE_ALBUM_NOT_IN_CODES = String.format("DELETE FROM %s WHERE %s NOT IN ($CODES$)", "album", AlbumField.code.getName());
}
