/*
 * Keeps a local SQLite copy of music catalogue data and answers queries on it for the rest of the
 * app. It has two table families: the store, album, track and store_link tables, whose columns
 * come from the four field enums, and six Discography_ tables written as literal SQL, filled by
 * the two sync inserts and read by the Discography queries. Every read and write goes through the
 * one open helper obtained in the constructor, and query methods hand their Cursor to the caller
 * to close. Image writes and successful album updates tell registered observers, and each
 * onChanged call is posted to the main thread.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Callers create instances per Context; the static create, drop and cleanup methods work on a
 * database passed in by the helper and need no instance.
 */
public class MusicData {
	/**
	 * Type values are bit flags so album queries can test them with a bitwise AND; TYPE_MUSIC_ALL
	 * (0x0f) covers both SINGLE and ALBUM, and TYPE_ALL (0xff) covers every flag defined here.
	 */
	public static final int TYPE_SINGLE = 0x01;
	public static final int TYPE_ALBUM = 0x02;
	public static final int TYPE_MUSIC_ALL = 0x0f;
	public static final int TYPE_VIDEO = 0x10;
	public static final int TYPE_OTHER = 0x20;
	public static final int TYPE_ALL = 0xff;

	/**
	 * Sentinel for a price that has no value, since the album price column is NOT NULL.
	 */
	public static final int PRICE_EMPTY = -1;

	/**
	 * Passed as the storeKey argument of the album and track queries to mean any store link at
	 * all, rather than one store key.
	 */
	public static final String STORE_ALL = "all";

	/**
	 * Values of the store table's type column; the store-link queries join only stores of one of
	 * these two types.
	 */
	public static final int STORE_TYPE_PURCHASE = 1;
	public static final int STORE_TYPE_DOWNLOAD = 2;

	public static final long RELEASE_DATE_NONE_MIN = 4102358400000L;

	/**
	 * Bit flags accumulated in an album's load_status column; LOAD_STATUS_DONE is all three
	 * together, 0x07.
	 */
	public static final int LOAD_STATUS_NONE  = 0;
	public static final int LOAD_STATUS_IMAGE = 0x01;
	public static final int LOAD_STATUS_SITE  = 0x02;
	public static final int LOAD_STATUS_TRACK = 0x04;
	public static final int LOAD_STATUS_DONE  = (LOAD_STATUS_IMAGE|LOAD_STATUS_SITE|LOAD_STATUS_TRACK);

	/**
	 * Link kinds: store page, album download and per-track download.
	 */
	public static final int LINK_TYPE_STORE = 1;
	public static final int LINK_TYPE_DL = 2;
	public static final int LINK_TYPE_TRACK_DL = 3;

	/**
	 * Names of the four enum-defined tables; the select and delete SQL below is built from these
	 * and the enum column names.
	 */
	protected static final String TABLE_STORE = "store";
	protected static final String TABLE_ALBUM = "album";
	protected static final String TABLE_TRACK = "track";
	protected static final String TABLE_STORELINK = "store_link";

	/**
	 * Passing this as an album id turns off the album id filter, so the query covers every album
	 * or track.
	 */
	public static final long ALBUM_ID_ALL = -1;

	/**
	 * Parses and formats text made of an English day name, day, English month name, year, time and
	 * zone offset; Locale.US keeps the day and month names English on any device locale.
	 */
	private static final SimpleDateFormat _sdfDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * Each constant pairs a SQL column name with its CREATE TABLE type text, and create() emits
	 * the columns in declaration order. Use getName() in SQL: for store_key the column is called
	 * key, so name() would give the wrong text.
	 */
	public static enum StoreField {
		_id("_id", "INTEGER PRIMARY KEY"),
		store_key("key", "TEXT NOT NULL"),
		name("name", "TEXT NOT NULL"),
		icon("icon", "BLOB"),
		type("type", "INTEGER NOT NULL");

		/**
		 * Column name and DDL fragment, both fixed at construction.
		 */
		private String _name = null;
		private String _createParams = null;

		StoreField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		/**
		 * Package-private because only create() needs the DDL text.
		 */
		String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * Album table columns in CREATE TABLE order. The Java constant names equal the column names,
	 * which is why code below can use name() and getName() interchangeably for this enum.
	 */
	public static enum AlbumField {
		_id("_id", "INTEGER PRIMARY KEY"),
		type("type", "INTEGER NOT NULL"),
		name("name", "TEXT NOT NULL"),
		artist("artist", "TEXT"),
		image_url("image_url", "TEXT"),
		image("image", "BLOB"),
		release_date("release_date", "INTEGER NOT NULL"),
		description("description", "TEXT"),
		price("price", "INTEGER NOT NULL"),
		code("code", "TEXT"),
		url("url", "TEXT"),
		source_url("source_url", "TEXT"),
		store_num("store_num", "INTEGER NOT NULL"),
		download_store_num("download_store_num", "INTEGER NOT NULL"),
		track_num("track_num", "INTEGER NOT NULL"),
		original_type_code("original_type_code", "TEXT"),
		original_type("original_type", "TEXT"),
		load_status("load_status", "INTEGER NOT NULL DEFAULT 0"),
		position("position", "INTEGER NOT NULL"),
		category("category", "TEXT"),
        trial("trial","TEXT"),
        online("online","TEXT"),
		genre("genre","TEXT"),
		share_url("share_url","TEXT");

		private String _name = null;
		private String _createParams = null;

		AlbumField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * Track table columns; album_id ties a track to its album row, and the two store counts are
	 * reset by initAlbumStoreLink.
	 */
	public static enum TrackField {
		_id("_id", "INTEGER PRIMARY KEY"),
		album_id("album_id", "INTEGER NOT NULL"),
		name("name", "TEXT NOT NULL"),
		artist("artist", "TEXT"),
		description("description", "TEXT"),
		trial("trial", "TEXT"),
		store_num("store_num", "INTEGER NOT NULL"),
		download_store_num("download_store_num", "INTEGER NOT NULL");

		private String _name = null;
		private String _createParams = null;

		TrackField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * store_link rows tie a store to an album, or to a single track when track_id is set; rows
	 * with a null track_id are album-level links.
	 */
	public static enum StoreLinkField {
		_id("_id", "INTEGER PRIMARY KEY"),
		store_id("store_id", "INTEGER NOT NULL"),
		album_id("album_id", "INTEGER NOT NULL"),
		track_id("track_id", "INTEGER"),
		key("key", "TEXT NOT NULL"),
		url("url", "TEXT NOT NULL"),
		price("price", "INTEGER");

		private String _name = null;
		private String _createParams = null;

		StoreLinkField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	}

	private static final String TAG = "MusicData";
	/**
	 * All database access goes through this helper; it is fixed at construction.
	 */
	private final MusicDatabaseOpenHelper _openHelper;
	/**
	 * Observers told about album changes; every access holds the list's own monitor because
	 * registration and notification may run on different threads.
	 */
	private ArrayList<DataSetObserver> _albumDataSetObservers = new ArrayList<DataSetObserver>();

	/**
	 * Only looks up the helper; the database itself is opened lazily by each query through
	 * getReadableDatabase or getWritableDatabase.
	 */
	public MusicData(Context context) {
		_openHelper = MusicDatabaseOpenHelper.getInstance(context);
	}

	/**
	 * Runs once per schema build, called with the helper's database. The four enum tables are
	 * built by the same loop pattern, then the six Discography_ tables are made from fixed SQL; a
	 * failing statement throws out and stops the remaining tables.
	 */
	static void create(SQLiteDatabase db) {
		StringBuffer sb;
		String sql;

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_STORE));
		for (StoreField field : StoreField.values()) {
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		// Each column adds "name type, " so the text ends with a comma and a space; replacing just
		// the comma with ");" gives "..., type INTEGER NOT NULL); " with a harmless trailing
		// space.
		sql = sb.replace(sb.length() - 2, sb.length() - 1, ");").toString();
		Log.d(TAG, sql);
		db.execSQL(sql);

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_ALBUM));
		for (AlbumField field : AlbumField.values()) {
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		sql = sb.replace(sb.length() - 2, sb.length() - 1, ");").toString();
		Log.d(TAG, sql);
		db.execSQL(sql);

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_TRACK));
		for (TrackField field : TrackField.values()) {
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		sql = sb.replace(sb.length() - 2, sb.length() - 1, ");").toString();
		Log.d(TAG, sql);
		db.execSQL(sql);

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_STORELINK));
		for (StoreLinkField field : StoreLinkField.values()) {
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		sql = sb.replace(sb.length() - 2, sb.length() - 1, ");").toString();
		Log.d(TAG, sql);
		db.execSQL(sql);

		// Group情報テーブル
		sql = "CREATE TABLE Discography_Group "
				+ "(\t_id INTEGER PRIMARY KEY,"
				+ "\tgroup_cd\tTEXT NOT NULL,"
				+ "\tgroup_name\tTEXT,"
				+ "\timage_url\tTEXT,"
				+ "\timage\tBLOB,"
				+ "\tgroup_comment1\tTEXT,"
				+ "\tgroup_comment2\tTEXT,"
				+ "\trelease_date\tINTEGER,"
				+ "\tgroup_type\tTEXT,"
				+ "\tgroup_type_cd\tTEXT,"
				+ "\tis_newrelease\tINTEGER,"
				+ "\tdisp_seq\tINTEGER,"
				+ "\tlink\tTEXT"
				+ ")";
		// Group rows are keyed by group_cd, which Discography_Package rows also carry so packages
		// can be joined to their group.
		db.execSQL(sql);

		// Package情報テーブル
		sql = "CREATE TABLE Discography_Package "
				+ "(\t_id INTEGER PRIMARY KEY,"
				+ "\tgroup_cd\tTEXT NOT NULL,"
				+ "\timage_url\tTEXT,"
				+ "\timage\tBLOB,"
				+ "\tprd_name\tTEXT,"
				+ "\tprd_type\tTEXT,"
				+ "\tprice\tINTEGER,"
				+ "\trelease_date\tINTEGER,"
				+ "\tprd_cd\tTEXT NOT NULL,"
				+ "\tpackage_comment1\tTEXT,"
	            + "\tpackage_comment2\tTEXT"
				+ ")";
		db.execSQL(sql);

		// 販売サイト情報テーブル
		sql = "CREATE TABLE Discography_SiteList "
				+ "(\t_id INTEGER PRIMARY KEY,"
				+ "\tprd_cd\tTEXT NOT NULL,"
				+ "\tsite_name\tTEXT,"
				+ "\tsite_url\tTEXT,"
				+ "\tdisp_seq\tINTEGER"
				+ ")";
		db.execSQL(sql);

		// ダウンロードサイト情報テーブル
		sql = "CREATE TABLE Discography_DownloadSiteList "
				+ "(\t_id INTEGER PRIMARY KEY,"
				+ "\tprd_cd\tTEXT NOT NULL,"
				+ "\tsite_name\tTEXT,"
				+ "\tsite_url\tTEXT,"
				+ "\tsite_type\tTEXT,"
				+ "\tdisp_seq\tINTEGER"
				+ ")";
		db.execSQL(sql);

		// Tracks of a product, identified by prd_cd plus disc_number and track_number; that same
		// triple picks the rows of the per-track download site table below.
		sql = "CREATE TABLE Discography_MusicList "
				+ "(_id INTEGER PRIMARY KEY,"
				+ "prd_cd\tTEXT NOT NULL,"
				+ "music_name\tTEXT,"
				+ "music_comment1\tTEXT,"
	            + "music_comment2\tTEXT,"
				+ "trial\tTEXT,"
				+ "disc_number INTEGER,"
				+ "disc_name TEXT,"
				+ "track_number INTEGER"
				+ ")";
		db.execSQL(sql);

		// Per-track download sites; selectDiscographyMusicListDownloadSiteList reads them back by
		// prd_cd, disc_number and track_number.
		sql = "CREATE TABLE Discography_MusicListDownloadSiteList "
				+ "(\t_id INTEGER PRIMARY KEY,"
				+ "\tprd_cd\tTEXT NOT NULL,"
				+ "\tsite_name\tTEXT,"
				+ "\tsite_url\tTEXT,"
				+ "\tsite_type\tTEXT,"
				+ "\tdisc_number INTEGER,"
				+ "\ttrack_number INTEGER,"
				+ "\tdisp_seq\tINTEGER"
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * Drops all ten tables; IF EXISTS lets it run on a partly built schema, and any exception is
	 * caught and ignored, so a failure also skips the drops after it.
	 */
	static void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS Discography_Group");
			db.execSQL("DROP TABLE IF EXISTS Discography_Package");

			db.execSQL("DROP TABLE IF EXISTS Discography_SiteList");
			db.execSQL("DROP TABLE IF EXISTS Discography_DownloadSiteList");
			db.execSQL("DROP TABLE IF EXISTS Discography_MusicList");
			db.execSQL("DROP TABLE IF EXISTS Discography_MusicListDownloadSiteList");

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORELINK);
		} catch (Exception e) {
		}
	}

	/**
	 * Empties only the group, package, site list and download site list tables; the music list
	 * tables and the enum-defined tables keep their rows, and the schema is untouched.
	 */
	public static void cleanup(SQLiteDatabase db) {
		// Group情報テーブル
		db.execSQL("delete from " + "Discography_Group");
		// Package情報テーブル
		db.execSQL("delete from " + "Discography_Package");
		// 販売サイト情報テーブル
		db.execSQL("delete from " + "Discography_SiteList");
		// ダウンロードサイト情報テーブル
		db.execSQL("delete from " + "Discography_DownloadSiteList");

		return;
	}

	/**
	 * Album rows joined to their album-level store links, newest release first. Each filter adds
	 * one WHERE term and, when it has a placeholder, one argument in the same order, since SQLite
	 * binds the arguments by position.
	 */
	public Cursor selectAlbums(
			long albumId,
			int type,
			String storeKey) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();
		// The id is bound as a string argument; SQLite's column affinity lets it match the INTEGER
		// key.
		if (albumId != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_ALBUM, AlbumField._id.getName()));
			whereVals.add(Long.toString(albumId));
		}
		// Bitwise test inserted as text: type 0x0f keeps albums whose type is 0x01 or 0x02, and
		// type 0 keeps none because the AND is always 0.
		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		// A null storeKey leaves store links unfiltered, so albums with no links still appear
		// through the LEFT JOIN; STORE_ALL keeps only albums with at least one album-level link.
		if (storeKey != null) {
			if (storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(storeKey);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SQL_SELECT_ALBUM_TABLES);
		// An album with several store links comes back once per link from the join; DISTINCT over
		// album.* folds those into one row.
		qb.setDistinct(true);
		// appendWhere concatenates text, so every term after the first needs its own " AND "
		// prefix.
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
		    for (int i = 1; i < wheres.size(); i++) {
		    	qb.appendWhere(String.format(" AND %s", wheres.get(i)));
		    }
		}
		// Only album columns are selected; selection is null because all terms went in through
		// appendWhere, while the arguments array still binds their placeholders.
		return qb.query(
				db,
				new String[]{String.format("%s.*", TABLE_ALBUM)},
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				AlbumField.release_date.name() + " DESC");
	}

	/**
	 * Same filters as the overload above, plus paging.
	 */
	public Cursor selectAlbums(
			long albumId,
			int type,
			String storeKey,
			int maxCount,
			int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();
		if (albumId != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_ALBUM, AlbumField._id.getName()));
			whereVals.add(Long.toString(albumId));
		}
		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		if (storeKey != null) {
			if (storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(storeKey);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SQL_SELECT_ALBUM_TABLES);
		qb.setDistinct(true);
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
		    for (int i = 1; i < wheres.size(); i++) {
		    	qb.appendWhere(String.format(" AND %s", wheres.get(i)));
		    }
		}
		// LIMIT and OFFSET ride on the end of the order-by text, so maxCount 20 and offset 40
		// yield "release_date DESC LIMIT 20 OFFSET 40", the 41st to 60th albums.
		return qb.query(
				db,
				new String[]{String.format("%s.*", TABLE_ALBUM)},
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				AlbumField.release_date.name() + " DESC "
				+ String.format("LIMIT %d OFFSET %d", maxCount, offset));
	}

	/**
	 * Same paged album query with an optional first filter on the album's source_url.
	 */
	public Cursor selectAlbumsWithFeedUrl(
			String feedUrl,
			long albumId,
			int type,
			String storeKey,
			int maxCount,
			int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();
		// Added first so its argument is the first bound value, ahead of the album id and store
		// key.
		if (feedUrl != null) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_ALBUM, AlbumField.source_url.getName()));
			whereVals.add(feedUrl);
		}
		if (albumId != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_ALBUM, AlbumField._id.getName()));
			whereVals.add(Long.toString(albumId));
		}
		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		if (storeKey != null) {
			if (storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(storeKey);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SQL_SELECT_ALBUM_TABLES);
		qb.setDistinct(true);
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
		    for (int i = 1; i < wheres.size(); i++) {
		    	qb.appendWhere(String.format(" AND %s", wheres.get(i)));
		    }
		}
		return qb.query(
				db,
				new String[]{String.format("%s.*", TABLE_ALBUM)},
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				AlbumField.release_date.name() + " DESC "
				+ String.format("LIMIT %d OFFSET %d", maxCount, offset));
	}

	/**
	 * Track rows joined to track-level store links, with the same album id and storeKey rules as
	 * the album queries but no type filter.
	 */
	Cursor selectTracks(long albumId, String storeKey) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();
		if (albumId != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_TRACK, TrackField.album_id.getName()));
			whereVals.add(Long.toString(albumId));
		}
		if (storeKey != null) {
			if (storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(storeKey);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SQL_SELECT_TRACK_TABLES);
		qb.setDistinct(true);
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
		    for (int i = 1; i < wheres.size(); i++) {
		    	qb.appendWhere(String.format(" AND %s", wheres.get(i)));
		    }
		}
		// No order-by is given, so rows come in whatever order SQLite produces.
		return qb.query(
				db,
				new String[]{String.format("%s.*", TABLE_TRACK)},
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				null);
	}


	/**
	 * Joins only album-level links, those with a null track_id, so per-track links never make an
	 * album match a store filter. These strings are instance fields built when the object is
	 * constructed.
	 */
	private final String SQL_SELECT_ALBUM_TABLES = String.format("%s LEFT JOIN %s ON(%s = %s._id AND %s IS NULL)",
			TABLE_ALBUM,
			TABLE_STORELINK,
			StoreLinkField.album_id.getName(),
			TABLE_ALBUM,
			StoreLinkField.track_id.getName());
	/**
	 * Track join on track_id; album-level links have a null track_id and never match here.
	 */
	private final String SQL_SELECT_TRACK_TABLES = String.format("%s LEFT JOIN %s ON(%s = %s._id)",
			TABLE_TRACK,
			TABLE_STORELINK,
			StoreLinkField.track_id.getName(),
			TABLE_TRACK);
	/**
	 * Album-level links of one album. The store type test is inside the LEFT JOIN's ON clause, so
	 * every album-level link of the album is returned, and only the store columns come back null
	 * when the store is not of the purchase type.
	 */
	private final String SQL_SELECT_STORELINK_BY_ALBUM =
			String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID AND %s.type = %s) WHERE %s = ? AND %s IS NULL",
					TABLE_STORELINK,
					TABLE_STORE,
					StoreLinkField.store_id.getName(),
					TABLE_STORE,
					TABLE_STORE,
					STORE_TYPE_PURCHASE,
					StoreLinkField.album_id.getName(),
					StoreLinkField.track_id.getName());
	/**
	 * As above but the store columns are filled only for stores of the download type.
	 */
	private final String SQL_SELECT_DOWNLOAD_STORELINK_BY_ALBUM =
			String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID AND %s.type = %s) WHERE %s = ? AND %s IS NULL",
					TABLE_STORELINK,
					TABLE_STORE,
					StoreLinkField.store_id.getName(),
					TABLE_STORE,
					TABLE_STORE,
					STORE_TYPE_DOWNLOAD,
					StoreLinkField.album_id.getName(),
					StoreLinkField.track_id.getName());
	/**
	 * All links of one track, store columns filled only for purchase stores.
	 */
	private final String SQL_SELECT_STORELINK_BY_TRACK =
			String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID AND %s.type = %s) WHERE %s = ?",
					TABLE_STORELINK,
					TABLE_STORE,
					StoreLinkField.store_id.getName(),
					TABLE_STORE,
					TABLE_STORE,
					STORE_TYPE_PURCHASE,
					StoreLinkField.track_id.getName());
	/**
	 * All links of one track, store columns filled only for download stores.
	 */
	private final String SQL_SELECT_DOWNLOAD_STORELINK_BY_TRACK =
			String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID AND %s.type = %s) WHERE %s = ?",
					TABLE_STORELINK,
					TABLE_STORE,
					StoreLinkField.store_id.getName(),
					TABLE_STORE,
					TABLE_STORE,
					STORE_TYPE_DOWNLOAD,
					StoreLinkField.track_id.getName());
	/**
	 * Takes the album id twice: once to remove album-level links, once to find the album's tracks
	 * and remove their links.
	 */
	private final String SQL_DELETE_STORE_LINK_BY_ALBUM =
			String.format("DELETE FROM %s WHERE %s = ? OR %s IN (SELECT %s FROM %s WHERE %s = ?)",
					TABLE_STORELINK,
					StoreLinkField.album_id.getName(),
					StoreLinkField.track_id.getName(),
					TrackField._id.getName(),
					TABLE_TRACK,
					TrackField.album_id.getName());
	/**
	 * Resets the album's purchase and download store counts to zero after its links are deleted.
	 */
	private final String SQL_INIT_ALBUM_STORE_NUM_BY_ALBUM =
			String.format("UPDATE %s SET %s = 0, %s = 0 WHERE %s = ?",
					TABLE_ALBUM,
					AlbumField.store_num.getName(),
					AlbumField.download_store_num.getName(),
					AlbumField._id.getName());
	/**
	 * Resets the same counts on every track of the album.
	 */
	private final String SQL_INIT_TRACK_STORE_NUM_BY_ALBUM =
			String.format("UPDATE %s SET %s = 0, %s = 0 WHERE %s = ?",
					TABLE_TRACK,
					TrackField.store_num.getName(),
					TrackField.download_store_num.getName(),
					TrackField.album_id.getName());


	/**
	 * Exposes the helper's databases to subclasses.
	 */
	protected SQLiteDatabase getReadableDatabase() {
		return _openHelper.getReadableDatabase();
	}

	protected SQLiteDatabase getWritableDatabase() {
		return _openHelper.getWritableDatabase();
	}

	/**
	 * The four store-link lookups share one pattern: a raw query with the id as its single bound
	 * argument, and the caller must close the cursor.
	 */
	public Cursor selectStoreLinkByAlbum(long albumId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(SQL_SELECT_STORELINK_BY_ALBUM,
				new String[]{Long.toString(albumId)});
	}

	public Cursor selectDownloadStoreLinkByAlbum(long albumId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(SQL_SELECT_DOWNLOAD_STORELINK_BY_ALBUM,
				new String[]{Long.toString(albumId)});
	}

	public Cursor selectStoreLinkByTrack(long trackId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(SQL_SELECT_STORELINK_BY_TRACK,
				new String[]{Long.toString(trackId)});
	}

	public Cursor selectDownloadStoreLinkByTrack(long trackId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(SQL_SELECT_DOWNLOAD_STORELINK_BY_TRACK,
				new String[]{Long.toString(trackId)});
	}


	/**
	 * 新着有無確認
	 * @return boolean 新着が存在する場合は true を返す
	 */
	public boolean isNewrelease() {
		// COUNT yields exactly one row, so the loop body runs once and the result is true for any
		// non-zero count; the trailing false is reached only if no row comes back.
		String cnt_sql = "select count(is_newrelease) as cnt "
				+ " from Discography_Group "
				+ " where  is_newrelease = 1";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(cnt_sql,null);
		try {
			while (cursor.moveToNext()) {
				int count = cursor.getInt(cursor.getColumnIndex("cnt"));
				if(count==0){
					return false;
				}
				return true;
			}
		}finally{
			cursor.close();
		}
		return false;
    }

	/**
	 * DiscographyGroupを取得
	 */
	public Cursor selectDiscographyGroup(int type){

		// TYPE_ALL reads every group; TYPE_ALBUM reads groups whose group_type_cd is the single
		// code below.
		Cursor cursor=null;
		// Compared by equality, so a combined flag such as TYPE_MUSIC_ALL matches neither branch.
		if(type==MusicData.TYPE_ALL){
			// 全て
			cursor = this.selectDiscographyGroup((String[])null);
		}
		else if(type==MusicData.TYPE_ALBUM){
			// アルバム
			String[] str={"20"};
			cursor = this.selectDiscographyGroup(str);
		}
		// Null for any other type, so callers must check before using the cursor.
		return cursor;
	}

	/**
	 * DiscographyGroupを取得(すべて)
	 *
	 * @return    Cursor : 対象レコード
	 */
	public Cursor selectDiscographyGroup(){
        // Groups with the new release flag are ordered first, then by disp_seq, then newest
        // release.
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		// UNION also removes duplicate rows. A row whose is_newrelease is NULL satisfies neither
		// "=1" nor "!=1" and so appears in neither half.
		String sql = "select _id,group_cd,group_type,group_type_cd,group_name,image_url,image,release_date,is_newrelease,disp_seq,release_date "
                + " from Discography_Group "
                + " where is_newrelease=1 "
                + " union " +
				" select _id,group_cd,group_type,group_type_cd,group_name,image_url,image,release_date,is_newrelease,disp_seq,release_date " +
				" from Discography_Group " +
				" where is_newrelease !=1 " +
				" order by is_newrelease desc,disp_seq,release_date desc";

		return db.rawQuery(sql, null);
	}


	/**
	 * DiscographyGroupを取得
	 * @param param グループ種別(null可)
	 * @return    Cursor : 対象レコード
	 */
	public Cursor selectDiscographyGroup(String[] param){
		// Selects a smaller column set than the no-argument overload, with no order-by.
		String sql = "select _id,group_cd,group_type_cd,group_name,image_url,image,release_date,is_newrelease from Discography_Group ";
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor cursor = null;

		// Null or empty means no type filter, which the TYPE_ALL branch above relies on.
		if(param==null || param.length==0){
			// グループ種別指定なし
			cursor = db.rawQuery(sql,null);
		}
		else{
			// One placeholder per code, each value bound through args.
			String where = "where group_type_cd in(";
			String[] args = new String[param.length];
			for(int i = 0; i < param.length; i++){
				where += "?,";
				args[i] = String.valueOf(param[i]);
			}
			// 最後の,を削除しての)を追加
			where = where.substring(0,where.length()-1) + ")";
			// For two codes the loop builds "where group_type_cd in(?,?," and the trim turns it
			// into "where group_type_cd in(?,?)".
			sql += where;

			cursor = db.rawQuery(sql,args);
		}

		return cursor;

	}


	/**
	 * DiscographyPackageを取得
	 *
	 * @param groupCd
	 * @return  Cursor : 対象レコード
	 */
	public Cursor selectDiscographyPackage(String groupCd) {
		// アーティスト情報とあわせて取得する
		String sql = "select g.group_name,p._id,p.image_url,p.image,p.price,p.release_date,p.prd_cd,g.link,p.prd_type,p.prd_name "
			    	+ "from Discography_Group as g inner join Discography_Package as p "
			    	+ " on g.group_cd = p.group_cd where g.group_cd = ?"
			    	+ " order by p.release_date desc";
        // Inner join, so packages whose group_cd has no group row are left out; newest release
        // first.
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(groupCd)});

	}

	/**
	 * DiscographyPackageを取得
	 *
	 * @param groupCd
	 * @param prdCd
	 * @return  Cursor : 対象レコード
	 */
	public Cursor selectDiscographyPackage(String groupCd , String prdCd) {
		// アーティスト情報とあわせて取得する
		String sql = "select g.group_name,p._id,p.image_url,p.image,p.price,p.release_date,p.prd_cd,g.link,p.prd_type,p.prd_name, p.package_comment1, p.package_comment2 "
			    	+ "from Discography_Group as g inner join Discography_Package as p "
			    	+ " on g.group_cd = p.group_cd where g.group_cd = ?"
					+ " and p.prd_cd = ?"
			    	+ " order by p.release_date desc";

        // Narrows to one product and adds the two package comments.
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(groupCd), String.valueOf(prdCd)});

	}

	/**
	 * グループコメントを取得
	 *
	 * @param String groupCd
	 * @return    String[] : コメント1, コメント2
	 */
	public String[] selectDiscographyGroupComment(String groupCd ){
		// グループコメント
		String sql = "select group_comment1,group_comment2 from Discography_Group where group_cd = ?";

        // String.valueOf turns a null group code into the text "null" rather than binding SQL
        // NULL.
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupCd)});

        try {
			// Only the first matching group is read; each comment may still be null if the column
			// is null.
			if(cursor.moveToNext()){
				return new String[]{
					cursor.getString(cursor.getColumnIndex("group_comment1")),
					cursor.getString(cursor.getColumnIndex("group_comment2"))
				};
			}
			// No matching group gives two empty strings, never null.
			return new String[]{"",""};
		}finally{
			cursor.close();
		}
    }

	/**
	 * Tracks of one product ordered by disc then track number, which is how per-track download
	 * sites are keyed.
	 */
	public Cursor selectDiscographyMusicList(String prodCd) {
		String sql = "\tselect _id,music_comment1,music_comment2,music_name,trial,disc_number,disc_name,track_number,prd_cd " +
				"from Discography_MusicList where prd_cd = ? order by disc_number,track_number";

        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(prodCd)});
	}

	/**
	 * listType 1 gives sale sites, 2 download sites, 3 download sites of one track; the disc and
	 * track numbers are used only for 3.
	 */
	public Cursor selectSiteList(String prodCd,int listType,int discNumber,int trackNumber){
		if(listType==1){
			// 販売サイト
			return this.selectDiscographySiteList(prodCd);
		}
		else if(listType==2){
			// ダウンロードサイト
			return this.selectDiscographyDownloadSiteList(prodCd);
		}
		else if(listType==3){
			// 曲ごとのダウンロードサイト
			return this.selectDiscographyMusicListDownloadSiteList(prodCd, discNumber, trackNumber);
		}
		// Any other listType returns null.
		return null;
	}

	/**
	 * DiscographySiteListを取得
	 *
	 * @param String prodCd
	 * @return    Cursor : 対象レコード
	 */
	public Cursor selectDiscographySiteList(String prodCd ){
		// Sale sites in the order stored in disp_seq, which insertDiscList numbers from 0.
		String sql = "select _id,site_name,site_url from Discography_SiteList  where prd_cd = ? order by disp_seq";
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(prodCd)});
	}

	/**
	 * DiscographyDownloadSiteListを取得
	 *
	 * @param String prodCd
	 * @return    Cursor : 対象レコード
	 */
	public Cursor selectDiscographyDownloadSiteList(String prodCd ){
		// Only rows whose site_type text equals '2' are returned; other site types stored by
		// insertDiscList are skipped here.
		String sql = "select _id,site_name,site_url from Discography_DownloadSiteList  where prd_cd = ? and site_type = '2' order by disp_seq";

        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(prodCd)});
	}

	/**
	 * DiscographyMusicListDownloadSiteListを取得
	 *
	 * @param String prodCd
	 * @param int discNumber
	 * @param int trackNumber
	 * @return    Cursor : 対象レコード
	 */
	public Cursor selectDiscographyMusicListDownloadSiteList(String prodCd , int discNumber , int trackNumber){
		// The disc and track numbers are ints concatenated into the text, while the product code
		// is bound.
		String sql = "select _id,site_name,site_url " +
				" from Discography_MusicListDownloadSiteList " +
				" where site_type = '2' " +
				" and prd_cd = ? " +
				" and disc_number = " + discNumber +
				" and track_number = " + trackNumber +
				" order by disp_seq";
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[]{String.valueOf(prodCd)});
	}

	/**
	 * One row per distinct group type code present, in ascending text order.
	 */
	public Cursor selectGroupTypeCdList(){
		String sql = "select distinct group_type_cd from Discography_Group order by group_type_cd";

        SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(sql, null);
	}

	// 同期データ
	public void insertDiscList(AvexDiscListDownloadTask.DiscographyXML dxml){
        // Replaces the synced catalogue in one transaction: clearing and inserts become visible
        // together, and an exception before setTransactionSuccessful makes endTransaction roll
        // back, clears included.
        SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			// 同期情報をクリア
			db.delete("Discography_Group", null, null);
			// Only these four tables are cleared; music list rows are replaced per product by
			// insertMusicList.
			db.delete("Discography_Package", null, null);
			db.delete("Discography_SiteList",null,null);
			db.delete("Discography_DownloadSiteList",null,null);

			// With no data, the clears are still committed, leaving the four tables empty.
			if(dxml==null){
				db.setTransactionSuccessful();
				return;
			}
			List<AvexDiscListDownloadTask.DiscographyXMLDiscGroup> discGroupList = dxml.discGroup;
			if(discGroupList==null){
				db.setTransactionSuccessful();
				return;
			}

			// Each group row is written before its packages, and each package before its site
			// lists; all child rows carry the parent's code rather than a row id.
			for(AvexDiscListDownloadTask.DiscographyXMLDiscGroup discGroup : discGroupList){
				// Discography_Group
				ContentValues values = new ContentValues();            // 1つの行を表すインスタンス生成
	            values.put("group_cd", discGroup.groupCd);
	            values.put("group_name", discGroup.groupName);
	            values.put("image_url", discGroup.imageUrl);
	            values.put("group_comment1", discGroup.groupComment1);
	            values.put("group_comment2", discGroup.groupComment2);
	            values.put("release_date", Long.valueOf(discGroup.releaseDate));
	            values.put("group_type", discGroup.groupType);
	            values.put("group_type_cd", discGroup.groupTypeCd);
	            values.put("is_newrelease", discGroup.isNewrelease);
	            values.put("disp_seq", discGroup.dispSeq);
	            values.put("link", discGroup.link);
	            db.insert("Discography_Group", "", values);

	            // A group without packages gets only its own row.
	            if(discGroup.groupPackage == null) continue;

	            // Discography_Package
	            for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackage hash : discGroup.groupPackage){
					ContentValues discoPackageVal = new ContentValues();            // 1つの行を表すインスタンス生成
					discoPackageVal.put("group_cd", discGroup.groupCd);
					discoPackageVal.put("image_url", hash.imageUrl);
					discoPackageVal.put("prd_name", hash.prdName);
					discoPackageVal.put("prd_type", hash.prdType);
					discoPackageVal.put("price", Integer.valueOf(hash.price));
					discoPackageVal.put("release_date", Long.valueOf(hash.releaseDate));
					discoPackageVal.put("prd_cd", hash.prdCd);
					discoPackageVal.put("package_comment1", hash.packageComment1);
					discoPackageVal.put("package_comment2", hash.packageComment2);
					db.insert("Discography_Package", "", discoPackageVal);

					// Discography_SiteList
					int cnt=0;
					// Sale sites get disp_seq 0, 1, 2 in list order; siteList is iterated
					// directly, so a null list throws and rolls back the whole sync.
					for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageSiteList siteList : hash.siteList){
		                ContentValues discSiteList = new ContentValues();            // 1つの行を表すインスタンス生成

		                discSiteList.put("prd_cd", hash.prdCd);
		                discSiteList.put("site_name", siteList.siteName);
		                discSiteList.put("site_url", siteList.siteUrl);
		                discSiteList.put("disp_seq", cnt);
		                db.insert("Discography_SiteList", "", discSiteList);
		                cnt++;
					}

					// Discography_DownloadSiteList
					int dcnt=0;
					for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageDownloadSiteList downloadSiteList : hash.downloadSiteList){
						// Counted before use, so download sites get disp_seq 1, 2, 3, unlike the
						// 0-based sale sites above.
						dcnt++;
		                ContentValues discSiteList = new ContentValues();            // 1つの行を表すインスタンス生成

		                discSiteList.put("prd_cd", hash.prdCd);
		                discSiteList.put("site_name", downloadSiteList.siteName);
		                discSiteList.put("site_url", downloadSiteList.siteUrl);
		                discSiteList.put("site_type", downloadSiteList.siteType);
		                discSiteList.put("disp_seq", dcnt);
		                db.insert("Discography_DownloadSiteList", "", discSiteList);
					}
	            }
			}
	        // Marks the transaction for commit; the finally block's endTransaction does the actual
	        // commit.
	        db.setTransactionSuccessful();
	        return;
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Replaces the tracks and per-track download sites of one product in one transaction and
	 * returns the disc count.
	 */
	public int insertMusicList(String prodCd, ArrayList<AvexMusicListDownloadTask.Disc> discList){
        SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			// 同期情報をクリア
			db.delete("Discography_MusicList", "prd_cd = ?", new String[]{prodCd});
			db.delete("Discography_MusicListDownloadSiteList", "prd_cd = ?", new String[]{prodCd});

			// Discography_MusicList
			// Discography_MusicListDownloadSiteList
			int ti=0;
			// A null discList, or a null track or site list inside it, throws, and the transaction
			// rolls back including the deletes.
			for(AvexMusicListDownloadTask.Disc disc : discList){
				// Disc
				ArrayList<AvexMusicListDownloadTask.Music> musicList = disc.getMusicList();
				for(AvexMusicListDownloadTask.Music music : musicList){
					// Music
        			ti++;		// 曲のトータルインデックス

                    ContentValues values = new ContentValues();            // 1つの行を表すインスタンス生成
                    values.put("prd_cd", prodCd);
                    values.put("music_name", music.getMusicName());
                    values.put("music_comment1", music.getMusicComment1());
                    values.put("music_comment2", music.getMusicComment2());
                    values.put("trial", music.getTrial());
                    values.put("disc_number", Integer.valueOf(disc.getDiscNumber()));
                    values.put("disc_name", disc.getDiscName());
                    values.put("track_number", Integer.valueOf(music.getTrackNumber()));
                    db.insert("Discography_MusicList", "", values);

        			// Download sites of each track get disp_seq 1, 2, 3, restarting for every
        			// track.
        			int dsi=0;
                    for(AvexMusicListDownloadTask.Site site : music.getSiteList()){
    					// Site
    					dsi++;		// ダウンロードサイトのIndex

    					ContentValues values2 = new ContentValues();
    					values2.put("prd_cd", prodCd);
    					values2.put("site_name", site.getSiteName());
    					values2.put("site_url", site.getSiteUrl());
    					values2.put("site_type", site.getSiteType());
    					values2.put("disc_number", Integer.valueOf(disc.getDiscNumber()));
    					// The track number inside its disc, as the MusicList row above, which the
    					// per-track download sites are looked up by.
    					values2.put("track_number", Integer.valueOf(music.getTrackNumber()));
    					values2.put("disp_seq", dsi);
    					db.insert("Discography_MusicListDownloadSiteList", "", values2);
                    }
                }
            }
	        db.setTransactionSuccessful();
	        // Counts discs, not tracks: two discs of ten tracks each return 2.
	        return discList.size();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * イメージのURLを取得する
	 * @param groupCd
	 * @return
	 */
	public String getDiscographyGroupImageUrl(String groupCd) {
		// Reads the first group with this code and returns its image_url, or null when no group
		// matches.
		String sql = "select image_url from Discography_Group where group_cd = ?";

		String url = null;
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(groupCd)});
		try{
			if(c.moveToNext()){
				url = c.getString(c.getColumnIndex("image_url"));
			}
		}finally{
			c.close();
		}

		return url;
	}

	/**
	 * Stores image bytes on every group row with this code, then notifies album observers whether
	 * or not any row matched.
	 */
	public void setDiscographyGroupImage(String groupCd, byte[] image) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "update Discography_Group set image = ? where group_cd = ?";
		db.execSQL(sql, new Object[]{image, groupCd});

		notifyAlbumChange();
		return;
	}

	/**
	 * イメージのURLを取得する
	 * @param groupCd
	 * @return
	 */
	public String getDiscographyPackageImageUrl(String groupCd, String prodCd) {
		// As for groups, but keyed by both group and product code; null when nothing matches.
		String sql = "select image_url from Discography_Package where group_cd = ? and prd_cd = ?";

		String url = null;
        SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(groupCd), String.valueOf(prodCd)});
		try{
			if(c.moveToNext()){
				url = c.getString(c.getColumnIndex("image_url"));
			}
		}finally{
			c.close();
		}
		return url;
	}

	/**
	 * Updates matching package rows and always notifies album observers afterwards.
	 */
	public void setDiscographyPackageImage(String groupCd, String prodCd, byte[] image) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "update Discography_Package set image = ? where group_cd = ? and prd_cd = ?";
		db.execSQL(sql, new Object[]{image, groupCd, prodCd});

		notifyAlbumChange();
		return;
	}

	/**
	 * values must hold the album _id: getAsLong returns null otherwise and unboxing it throws. The
	 * same values, _id included, are written back to that row.
	 */
	public boolean updateAlbum(ContentValues values,boolean notify) {
		boolean result = false;

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long itemId = values.getAsLong(AlbumField._id.name());
		// The id is formatted into the WHERE text as a number, so no selection arguments are
		// needed.
		int ret = db.update(
				TABLE_ALBUM,
				values,
				String.format("%s = %d", AlbumField._id.name(), itemId),
				null);
		// True when at least one row matched; observers are told only when notify is also true.
		result = (ret >= 1);
		// update が成功した場合は変更を通知
		if(result && notify){
			notifyAlbumChange();
		}

		return result;
	}

	/**
	 * Convenience form that never notifies observers.
	 */
	public boolean updateAlbum(ContentValues values) {
		return this.updateAlbum(values,false);
	}

	/**
	 * Sets image to NULL on albums whose type equals the argument exactly; unlike the album
	 * selects this is not a bit test, so 3 does not match a type of 1.
	 */
	public void clearAllImage(long type) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(AlbumField.image.name());
		// The count includes matching rows whose image was already NULL, so observers can be told
		// even when nothing visible changed.
		int result = db.update(
				TABLE_ALBUM,
				values,
				String.format("%s = %d", AlbumField.type.name(), type),
				null);

		if(result>=1){
			notifyAlbumChange();
		}
	}

	/**
	 * Same for all albums, with no type filter.
	 */
	public void clearAllImage() {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(AlbumField.image.name());
		int result = db.update(TABLE_ALBUM, values, null, null);

		if(result>=1){
			notifyAlbumChange();
		}
	}


	/**
	 * Run before an album's links are rebuilt: removes its album and track links, then zeroes the
	 * store counts on the album and its tracks, as three separate statements in that order.
	 */
	public void initAlbumStoreLink(long alubumId) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.execSQL(SQL_DELETE_STORE_LINK_BY_ALBUM, new String[]{Long.toString(alubumId), Long.toString(alubumId)});
		db.execSQL(SQL_INIT_ALBUM_STORE_NUM_BY_ALBUM, new String[]{Long.toString(alubumId)});
		db.execSQL(SQL_INIT_TRACK_STORE_NUM_BY_ALBUM, new String[]{Long.toString(alubumId)});
	}

	/**
	 * Pair each registration with unregisterAlbumDataSetObserver; a registered observer stays in
	 * the list and is notified until then.
	 */
	public void registerAlbumDataSetObserver(DataSetObserver observer) {
		synchronized (_albumDataSetObservers) {
			_albumDataSetObservers.add(observer);
			Log.d(TAG, "registerAlbumDataSetObserver");
		}
	}

	public void unregisterAlbumDataSetObserver(DataSetObserver observer) {
		synchronized (_albumDataSetObservers) {
			Log.d(TAG, "unregisterAlbumDataSetObserver");
			_albumDataSetObservers.remove(observer);
		}
	}

	/**
	 * Holds the list lock only while posting, not while observers run; each observer gets its own
	 * Runnable on the main looper, so onChanged always runs on the UI thread, after this method
	 * returns.
	 */
	private void notifyAlbumChangeInternal() {
		synchronized (_albumDataSetObservers) {
			final Handler uiThreadHandler =
					new Handler(Looper.getMainLooper());
			Log.d(TAG, "notifyAlbumChangeInternal");

			for (final DataSetObserver observer : _albumDataSetObservers) {
				// An observer unregistered after this post still receives the queued call.
				uiThreadHandler.post(new Runnable(){
					@Override
					public void run() {
						Log.d(TAG, "onChanged");
						observer.onChanged();
					}
				});
			}
		}
	}

	/**
	 * Package-private entry point used by the image setters and updateAlbum.
	 */
	void notifyAlbumChange() {
		Log.d(TAG, "notifyAlbumChange");
		notifyAlbumChangeInternal();
	}


}
