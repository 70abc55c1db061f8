package com.ixvabex.android.lib.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvabex.android.lib.rss.avex.AvexRssUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The items of a set of feeds in rss.db. Each feed URL has a row in rss_source (with its
 * feed_type: news, schedule, Photo or ""); items and categories belong to one source, and an item's
 * guid is "<source id>/<guid in the feed>". Queries cover every feed of the instance; writes go to
 * its first feed (RssDownloadTask writes through a one-feed instance). Instances are shared per URL
 * list, and a change notice reaches the observers of every instance whose list holds a feed of the
 * notifying one.
 */
public class RssData {

	private static final String TABLE = "rss";
	private static final String TABLE_SOURCE = "rss_source";
	private static final String TABLE_CATEGORY = "rss_category";
	private static final String TABLE_ASSOCIATION = "rss_category_association";
	private static final String TABLE_UNREAD = "rss_unread";

	/** Columns of rss; the name is the column name. */
	public enum Field {
		_id("INTEGER PRIMARY KEY"), rss_source_id("INTEGER NOT NULL"), guid("TEXT NOT NULL"),
		title("TEXT"), link("TEXT"), description("TEXT"), description_plane("TEXT"),
		pubDate("INTEGER"), schedulePubDate("INTEGER"), scheduleTime("TEXT"),
		image_url("TEXT"), image_local_path("TEXT"), thumbnail_url("TEXT"), thumbnail("BLOB"),
		photo_caption("TEXT"), item_order("INTEGER");

		private final String _createParams;

		private Field(String createParams) {
			_createParams = createParams;
		}
	}

	/** Columns of the category cursors; item_count is counted by selectCategory(). */
	public enum CategoryField {
		name, item_count, album_thumbnail
	}

	/** Columns of rss_source. */
	public enum SourceField {
		feed_url
	}

	private static final String ORDER_NEWEST = "rss.pubDate DESC, rss.item_order";
	private static final String ORDER_OLDEST = "rss.pubDate, rss.item_order";
	private static final String FROM_CATEGORY = " FROM rss INNER JOIN rss_category_association a ON a.item_id = rss._id"
			+ " INNER JOIN rss_category c ON c._id = a.category_id";

	private static final HashMap<String, SoftReference<RssData>> _instances = new HashMap<String, SoftReference<RssData>>();

	private final RssDatabaseOpenHelper _openHelper;
	private final String[] _feedUrls;
	/** Restricts rss rows to this instance's feeds; its arguments are _feedUrls. */
	private final String _sourceFilter;
	private final ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	public static RssData getInstance(Context context, String[] feedUrls) {
		String key = TextUtils.join("\n", feedUrls);
		synchronized (_instances) {
			SoftReference<RssData> reference = _instances.get(key);
			RssData rssData = (reference != null) ? reference.get() : null;
			if (rssData == null) {
				rssData = new RssData(context, feedUrls);
				_instances.put(key, new SoftReference<RssData>(rssData));
			}
			return rssData;
		}
	}

	/**
	 * The same instance as getInstance(context, feedUrls); each feed whose type is not empty is
	 * given that type (feeds are first registered without one).
	 */
	public static RssData getInstance(Context context, String[] feedUrls, String[] feedTypes) {
		RssData rssData = getInstance(context, feedUrls);
		SQLiteDatabase db = rssData._openHelper.getWritableDatabase();
		for (int i = 0; i < feedUrls.length && i < feedTypes.length; i++) {
			if (!TextUtils.isEmpty(feedTypes[i])) {
				ContentValues values = new ContentValues();
				values.put("feed_type", feedTypes[i]);
				rssData.getSourceId(feedUrls[i], true);
				db.update(TABLE_SOURCE, values, SourceField.feed_url.name() + " = ?", new String[] { feedUrls[i] });
			}
		}
		return rssData;
	}

	/** Forgets the shared instances; the next getInstance builds new ones. */
	public static void refresh() {
		synchronized (_instances) {
			_instances.clear();
		}
	}

	static void create(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE rss(");
		for (Field field : Field.values()) {
			query.append(field.name()).append(' ').append(field._createParams).append(", ");
		}
		query.replace(query.length() - 2, query.length(), ")");
		db.execSQL(query.toString());
		db.execSQL("CREATE TABLE rss_source(_id INTEGER PRIMARY KEY, feed_url TEXT NOT NULL, feed_type TEXT)");
		db.execSQL("CREATE TABLE rss_category(_id INTEGER PRIMARY KEY, rss_source_id INTEGER NOT NULL, name TEXT NOT NULL,"
				+ " thumbnail_image_url TEXT, album_thumbnail BLOB, album_comment1 TEXT, album_comment2 TEXT)");
		db.execSQL("CREATE TABLE rss_category_association(item_id INTEGER NOT NULL, category_id INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE rss_unread(_id INTEGER PRIMARY KEY, feed_url TEXT, guid TEXT)");
	}

	static void drop(SQLiteDatabase db) {
		for (String table : new String[] { TABLE, TABLE_SOURCE, TABLE_CATEGORY, TABLE_ASSOCIATION, TABLE_UNREAD }) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
	}

	public static void cleanup(SQLiteDatabase db) {
		for (String table : new String[] { TABLE, TABLE_SOURCE, TABLE_CATEGORY, TABLE_ASSOCIATION, TABLE_UNREAD }) {
			db.execSQL("DELETE FROM " + table);
		}
	}

	private RssData(Context context, String[] feedUrls) {
		_openHelper = RssDatabaseOpenHelper.getInstance(context);
		_feedUrls = feedUrls.clone();
		for (String feedUrl : _feedUrls) {
			getSourceId(feedUrl, true);
		}
		String[] marks = new String[_feedUrls.length];
		Arrays.fill(marks, "?");
		_sourceFilter = "rss.rss_source_id IN (SELECT _id FROM rss_source WHERE feed_url IN ("
				+ TextUtils.join(",", marks) + "))";
	}

	/** The rows of these feeds, newest first. */
	public Cursor select() {
		return query("SELECT rss.* FROM rss WHERE " + _sourceFilter + " ORDER BY " + ORDER_NEWEST);
	}

	public Cursor select(int limit, int offset) {
		return query("SELECT rss.* FROM rss WHERE " + _sourceFilter + " ORDER BY " + ORDER_NEWEST + " LIMIT ? OFFSET ?",
				Integer.toString(limit), Integer.toString(offset));
	}

	/** As select(), with each row's feed_url. */
	public Cursor selectIsAll() {
		return query("SELECT rss.*, rss_source.feed_url FROM rss INNER JOIN rss_source ON rss_source._id = rss.rss_source_id"
				+ " WHERE " + _sourceFilter + " ORDER BY " + ORDER_NEWEST);
	}

	public Cursor selectWithCategory(String category) {
		return query("SELECT rss.*" + FROM_CATEGORY + " WHERE " + _sourceFilter + " AND c.name = ? ORDER BY " + ORDER_NEWEST,
				category);
	}

	public Cursor selectWithCategory(String category, int limit, int offset) {
		return query("SELECT rss.*" + FROM_CATEGORY + " WHERE " + _sourceFilter + " AND c.name = ? ORDER BY " + ORDER_NEWEST
				+ " LIMIT ? OFFSET ?", category, Integer.toString(limit), Integer.toString(offset));
	}

	/**
	 * The rows of a category (a photo album; every album when null) with the category's name and
	 * comments, in the given order (newest first when null).
	 */
	public Cursor selectWithCategoryCaption(String category, String orderBy) {
		return query("SELECT rss.*, c.name, c.album_comment1, c.album_comment2" + FROM_CATEGORY + " WHERE " + _sourceFilter
				+ (category != null ? " AND c.name = ?" : "") + " ORDER BY " + (orderBy != null ? orderBy : ORDER_NEWEST),
				category != null ? new String[] { category } : new String[0]);
	}

	/** The rows of a category, oldest first, as a schedule lists them. */
	public Cursor selectWithCategorySchedule(String category) {
		return query("SELECT rss.*" + FROM_CATEGORY + " WHERE " + _sourceFilter + " AND c.name = ? ORDER BY " + ORDER_OLDEST,
				category);
	}

	/**
	 * One row per category name: its item count and album thumbnail, and the title, date, guid
	 * and images of its latest item. Schedule categories come in AvexRssUtils' rank order, then
	 * the categories with the latest items first.
	 */
	public Cursor selectCategory() {
		String[] categories = AvexRssUtils.ORIGINAL_CATEGORIES;
		StringBuilder rank = new StringBuilder("CASE c.name");
		String[] args = new String[categories.length];
		for (int i = 0; i < categories.length; i++) {
			rank.append(" WHEN ? THEN ").append(AvexRssUtils.getScheduleCategoryRank(categories[i]));
			args[i] = categories[i];
		}
		rank.append(" ELSE ").append(AvexRssUtils.getScheduleCategoryRank(null)).append(" END");
		// With a single max() the other bare columns come from the row holding the maximum.
		return query("SELECT c._id AS _id, c.name AS name, COUNT(*) AS item_count, c.album_thumbnail AS album_thumbnail,"
				+ " rss.title AS title, MAX(rss.pubDate) AS pubDate, rss.guid AS guid, rss.thumbnail AS thumbnail,"
				+ " rss.thumbnail_url AS thumbnail_url, rss.image_url AS image_url" + FROM_CATEGORY
				+ " WHERE " + _sourceFilter + " GROUP BY c.name ORDER BY " + rank + ", pubDate DESC", args);
	}

	/** The categories (_id, name) of an item. */
	public Cursor selectCategoryForItem(long itemId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery("SELECT c._id AS _id, c.name AS name FROM rss_category c"
				+ " INNER JOIN rss_category_association a ON a.category_id = c._id WHERE a.item_id = ? ORDER BY c._id",
				new String[] { Long.toString(itemId) });
	}

	public Cursor selectWithGUID(String uniqueGuid) {
		return query("SELECT rss.* FROM rss WHERE " + _sourceFilter + " AND rss.guid = ?", uniqueGuid);
	}

	public boolean isCorrectGUID(String uniqueGuid) {
		Cursor cursor = selectWithGUID(uniqueGuid);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/** The stored guid of a feed's item: "<source id>/<guid in the feed>", for the first feed. */
	public String createUniqueString(String guid) {
		return String.format("%d/%s", getSourceId(_feedUrls[0], true), guid);
	}

	/** The type stored for a feed, or null when it has none or is not registered. */
	public String getFeedType(String feedUrl) {
		Cursor cursor = _openHelper.getReadableDatabase().query(TABLE_SOURCE, new String[] { "feed_type" },
				SourceField.feed_url.name() + " = ?", new String[] { feedUrl }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The feed's source id, or null when the feed is not registered. */
	public Long getFeedSourceId(String feedUrl) {
		return getSourceId(feedUrl, false);
	}

	/**
	 * Stores an item of the first feed with its position in the feed, and links it to its
	 * categories (created when new). categoryValues, when given, are stored on those categories.
	 */
	long insert(ContentValues values, String[] categories, int order, ContentValues categoryValues) {
		long sourceId = getSourceId(_feedUrls[0], true);
		values.put(Field.rss_source_id.name(), sourceId);
		values.put(Field.item_order.name(), order);
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			long id = db.insert(TABLE, null, values);
			linkCategories(db, sourceId, id, categories, categoryValues);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/** As insert, for the stored item whose _id the values carry; its categories are linked anew. */
	int update(ContentValues values, String[] categories, int order, ContentValues categoryValues) {
		long sourceId = getSourceId(_feedUrls[0], true);
		long id = values.getAsLong(Field._id.name());
		values.put(Field.item_order.name(), order);
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int count = db.update(TABLE, values, "_id = ?", new String[] { Long.toString(id) });
			db.delete(TABLE_ASSOCIATION, "item_id = ?", new String[] { Long.toString(id) });
			linkCategories(db, sourceId, id, categories, categoryValues);
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}

	/** Updates the stored item whose _id the values carry. */
	int update(ContentValues values) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		return db.update(TABLE, values, "_id = ?", new String[] { values.getAsString(Field._id.name()) });
	}

	/** Deletes the first feed's items whose guid is not listed, with their category links. */
	void deleteRssItemNotInGuids(String[] uniqueGuids) {
		Set<String> keep = new HashSet<String>(Arrays.asList(uniqueGuids));
		long sourceId = getSourceId(_feedUrls[0], true);
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(TABLE, new String[] { Field._id.name(), Field.guid.name() },
					Field.rss_source_id.name() + " = ?", new String[] { Long.toString(sourceId) },
					null, null, null);
			try {
				while (cursor.moveToNext()) {
					if (!keep.contains(cursor.getString(1))) {
						String[] id = new String[] { cursor.getString(0) };
						db.delete(TABLE_ASSOCIATION, "item_id = ?", id);
						db.delete(TABLE, "_id = ?", id);
					}
				}
			} finally {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Drops the stored thumbnails and local images of these feeds, so that they are fetched again. */
	public void clearAllImage() {
		ContentValues values = new ContentValues();
		values.putNull(Field.thumbnail.name());
		values.putNull(Field.image_local_path.name());
		_openHelper.getWritableDatabase().update(TABLE, values, _sourceFilter, _feedUrls);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.add(observer);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.remove(observer);
		}
	}

	/**
	 * Posts onChanged on the main looper to the observers of this instance and of every shared
	 * instance that lists one of this instance's feeds.
	 */
	void notifyChange() {
		Set<RssData> instances = new LinkedHashSet<RssData>();
		instances.add(this);
		List<String> feedUrls = Arrays.asList(_feedUrls);
		synchronized (_instances) {
			for (SoftReference<RssData> reference : _instances.values()) {
				RssData rssData = reference.get();
				if (rssData != null && !Collections.disjoint(feedUrls, Arrays.asList(rssData._feedUrls))) {
					instances.add(rssData);
				}
			}
		}
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		for (RssData rssData : instances) {
			synchronized (rssData._dataSetObservers) {
				for (final DataSetObserver observer : rssData._dataSetObservers) {
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							observer.onChanged();
						}
					});
				}
			}
		}
	}

	private Cursor query(String sql, String... args) {
		String[] allArgs = Arrays.copyOf(_feedUrls, _feedUrls.length + args.length);
		System.arraycopy(args, 0, allArgs, _feedUrls.length, args.length);
		return _openHelper.getReadableDatabase().rawQuery(sql, allArgs);
	}

	private void linkCategories(SQLiteDatabase db, long sourceId, long itemId, String[] categories, ContentValues categoryValues) {
		for (String name : new LinkedHashSet<String>(Arrays.asList(categories))) {
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			String[] where = new String[] { Long.toString(sourceId), name };
			long categoryId;
			Cursor cursor = db.query(TABLE_CATEGORY, new String[] { "_id" }, "rss_source_id = ? AND name = ?", where, null, null, null);
			try {
				categoryId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
			} finally {
				cursor.close();
			}
			if (categoryId < 0) {
				ContentValues values = (categoryValues != null) ? new ContentValues(categoryValues) : new ContentValues();
				values.put("rss_source_id", sourceId);
				values.put(CategoryField.name.name(), name);
				categoryId = db.insert(TABLE_CATEGORY, null, values);
			} else if (categoryValues != null) {
				db.update(TABLE_CATEGORY, categoryValues, "_id = ?", new String[] { Long.toString(categoryId) });
			}
			ContentValues link = new ContentValues();
			link.put("item_id", itemId);
			link.put("category_id", categoryId);
			db.insert(TABLE_ASSOCIATION, null, link);
		}
	}

	/** The feed's row id in rss_source, registering the feed when asked; null when unknown. */
	private Long getSourceId(String feedUrl, boolean register) {
		synchronized (RssData.class) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			Cursor cursor = db.query(TABLE_SOURCE, new String[] { "_id" }, SourceField.feed_url.name() + " = ?",
					new String[] { feedUrl }, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
			if (!register) {
				return null;
			}
			ContentValues values = new ContentValues();
			values.put(SourceField.feed_url.name(), feedUrl);
			return db.insert(TABLE_SOURCE, null, values);
		}
	}
}
