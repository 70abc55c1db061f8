/*
 * Keeps the goods catalogue in a SQLite database reached through the shared
 * Goods2DatabaseOpenHelper. It handles two groups of tables. The store, product and store_link
 * rows are replaced as a whole by refreshData and read through selectProducts and the link
 * queries. The Goods2Group, Goods2Item, Goods2Image and Goods2SiteList tables are built by create,
 * refilled by insertGoods2 from a downloaded Goods2 tree, and tied together only by matching
 * group_cd and item_id text values. After a change, refreshData, insertGoods2 and the update
 * methods can notify the registered DataSetObservers, whose onChanged calls are posted to the main
 * thread. The query methods hand back open cursors, which the caller must close.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2DownloadTask;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Goods2Data {
	private static final String TAG = "Goods2Data";

	public static final String STORE_ALL = "all";
	/**
	 * select() passes this as the product id so that selectProducts adds no _id condition.
	 */
	public static final long PRODUCT_ID_ALL = -1;

	/**
	 * Each constant pairs a column name with its SQL type clause. store_key maps to the column
	 * "key", so SQL has to be built with getName() and not name().
	 */
	public static enum StoreField {
		_id("_id", "INTEGER PRIMARY KEY"),
		store_key("key", "TEXT NOT NULL"),
		name("name", "TEXT NOT NULL"),
		icon("icon", "BLOB")
		;
		private String _name;
		private String _createParams;
		StoreField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}
		public String getName() {
			return _name;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	public static enum ProductField {
		_id("_id", "INTEGER PRIMARY KEY"),
		name("name", "TEXT NOT NULL"),
		image_url("image_url", "TEXT"),
		image("image", "BLOB"),
		release_date("release_date", "INTEGER NOT NULL"),
		description("description", "TEXT"),
		price("price", "INTEGER NOT NULL"),
		code("code", "TEXT"),
		url("url", "TEXT"),
		store_num("store_num", "INTEGER NOT NULL"),
		original_id("original_id","TEXT");
		;

		private String _name;
		private String _createParams;
		ProductField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}
		public String getName() {
			return _name;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	public static enum StoreLinkField {
		_id("_id", "INTEGER PRIMARY KEY"),
		store_id("store_id", "INTEGER NOT NULL"),
		product_id("product_id", "INTEGER NOT NULL"),
		key("key", "TEXT NOT NULL"),
		url("url", "TEXT NOT NULL"),
		price("price", "INTEGER")
		;

		private String _name;
		private String _createParams;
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
	};

	protected static final String TABLE_STORE = "store";
	protected static final String TABLE_PRODUCT = "product";
	protected static final String TABLE_STORELINK = "store_link";

	/**
	 * Comes from a process-wide singleton, so every Goods2Data instance works on the same
	 * database.
	 */
	private final Goods2DatabaseOpenHelper _openHelper;
	/**
	 * Guarded by synchronizing on the list itself in register, unregister and
	 * notifyChangeInternal.
	 */
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	/**
	 * The LEFT JOIN keeps products that have no store link, with NULL link columns. A product with
	 * several links comes out once per link, which the DISTINCT over product.* in selectProducts
	 * folds back into one row.
	 */
	private final String SQL_SELECT_PRODUCT_TABLES = String.format("%s LEFT JOIN %s ON(%s = %s._id)",
			TABLE_PRODUCT,
			TABLE_STORELINK,
			StoreLinkField.product_id.getName(),
			TABLE_PRODUCT
			);
	private final String SQL_SELECT_STORE_BY_KEY = String.format("SELECT * FROM %s WHERE %s = ?",
			TABLE_STORE,
			StoreField.store_key.getName()
			);
	/**
	 * deleteProductNotInCodes replaces $CODES$ with one "?" per code before running the statement.
	 */
	private final String SQL_DELETE_PRODUCT_NOT_IN_CODES = String.format("DELETE FROM %s WHERE %s NOT IN ($CODES$)",
			TABLE_PRODUCT,
			ProductField.code.getName()
			);
	/**
	 * Joins on store.ROWID, which is the same value as store._id because an INTEGER PRIMARY KEY
	 * column aliases the rowid.
	 */
	private final String SQL_SELECT_STORELINK_BY_PRODUCT = String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID) WHERE %s = ?",
			TABLE_STORELINK,
			TABLE_STORE,
			StoreLinkField.store_id.getName(),
			TABLE_STORE,
			StoreLinkField.product_id.getName()
			);

	public Goods2Data(Context context) {
		_openHelper = Goods2DatabaseOpenHelper.getInstance(context);
	}

	/**
	 * Called by the open helper when the database is first created and after an upgrade. The
	 * columns are separated by tabs, which SQLite reads as whitespace, and no foreign keys are
	 * declared.
	 */
	static void create(SQLiteDatabase db) {
		String sql = null;
		sql ="create table Goods2Group("
				+ " _id INTEGER PRIMARY KEY,"	//ROWID
				+"group_cd\ttext,"
				+"group_name\ttext,"
				+"image_url\ttext,"
				+"image\tblob,"
				+"group_comment1\ttext,"
				+"group_comment2\ttext,"
				+"pub_date\tinteger,"
				+"link\ttext"
				+")"
				;
		db.execSQL(sql);

		sql = "create table Goods2Item("
				+" _id INTEGER PRIMARY KEY,"	//ROWID
				+"group_cd text,"
				+"item_id\t\ttext,"
				+"head_image_url\ttext,"
				+"head_image\tblob,"
				+"prd_name\ttext,"
				+"price\tinteger,"
				+"release_date\t\tinteger,"
				+"item_comment\ttext,"
				+"disp_seq\tinteger"
				+")"
				;
		db.execSQL(sql);

		sql = "create table Goods2Image("
				+" _id INTEGER PRIMARY KEY,"	//ROWID
				+"item_id\ttext,"
				+"image_url\ttext,"
				+"image\tblob,"
				+"image_comment\ttext,"
				+"disp_seq\tinteger"
				+")"
				;
		db.execSQL(sql);

		sql = "create table Goods2SiteList("
				+"_id INTEGER PRIMARY KEY,"	//ROWID
				+"item_id\ttext,"
				+"site_name\ttext,"
				+"site_url\ttext,"
				+"disp_seq\tinteger"
				+")"
				;
		db.execSQL(sql);
	}
	/**
	 * IF EXISTS lets this run on a database that lacks some of the tables, and any other error is
	 * swallowed so that onUpgrade still goes on to create.
	 */
	static void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS Goods2Group");
			db.execSQL("DROP TABLE IF EXISTS Goods2Item");
			db.execSQL("DROP TABLE IF EXISTS Goods2Image");
			db.execSQL("DROP TABLE IF EXISTS Goods2SiteList");
		} catch (Exception e) {
		}
	}
	/**
	 * Empties the four tables but keeps their definitions, and it notifies no observer.
	 */
	public static void cleanup(SQLiteDatabase db) {
		db.execSQL("delete from Goods2Group");
		db.execSQL("delete from Goods2Item");
		db.execSQL("delete from Goods2Image");
		db.execSQL("delete from Goods2SiteList");
	}
	/**
	 * Duplicates are not filtered out, so an observer registered twice gets onChanged twice for
	 * each change.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.add(observer);
			Log.d(TAG, String.format("registerDataSetObserver %s", TAG));
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			Log.d(TAG, String.format("unregisterDataSetObserver %s", TAG));
			_dataSetObservers.remove(observer);
		}
	}

	public Cursor select() {
		return selectProducts(PRODUCT_ID_ALL, STORE_ALL);
	}

	/**
	 * Rows come back in table order because the query has no ORDER BY, unlike selectGoods2Group.
	 */
	public Cursor select(int limit, int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String sql = "	select * from Goods2Group LIMIT ? OFFSET ?";

		// A limit of 0, as in the search app link's select(0, 0), reads every group: SQLite takes a
		// negative LIMIT as none.
		Cursor c = db.rawQuery(sql, new String[]{Integer.toString(limit > 0 ? limit : -1), Integer.toString(offset)});

		return c;
	}

	/**
	 * The WHERE pieces and their arguments go into two lists in the same order so that each ?
	 * meets its value. For example, id 5 with store "x" gives product._id = ? AND key = ? over the
	 * join, with the arguments {"5","x"}. A null store or STORE_ALL reads the product table alone.
	 */
	public Cursor selectProducts(long id, String store) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();

		if (id != PRODUCT_ID_ALL) {
			wheres.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
			whereVals.add(Long.toString(id));
		}

		String table = null;
		if (store == null || store.equals(STORE_ALL)) {
			table = TABLE_PRODUCT;
		} else {
			table = SQL_SELECT_PRODUCT_TABLES;
			if (store.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(store);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		// Needed because the join gives one row per store link.
		qb.setDistinct(true);
		if (wheres.size() > 0) {
			// appendWhere joins its text with nothing in between, so the later pieces carry their
			// own " AND ".
			qb.appendWhere(wheres.get(0));
			for (int i = 1; i < wheres.size(); i++) {
				qb.appendWhere(String.format(" AND %s", wheres.get(i)));
			}
		}
		// Only product.* is projected, so link columns never reach the caller. Rows are ordered
		// newest release_date first, with ties broken by original_id descending.
		Cursor c = qb.query(
				db,
				new String[] { String.format("%s.*", TABLE_PRODUCT) },
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				String.format("%s DESC,%s DESC", ProductField.release_date.name(),ProductField.original_id.name())
				);

		return c;
	}
	/**
	 * Returns at most one row, because _id is the primary key.
	 */
	public Cursor selectGoods2GroupImageData(long id) {
		String sql = "select _id,image_url from Goods2Group where _id = ?";
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[]{Long.toString(id)});

		return c;
	}
	/**
	 * Works like selectProducts, but paging is appended to the ORDER BY text. For example, limit
	 * 20 with offset 40 gives "... DESC LIMIT 20 OFFSET 40", which is rows 41 to 60 of the sorted
	 * result.
	 */
	public Cursor selectProducts(long id, String store, int limit, int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> whereVals = new ArrayList<String>();

		if (id != PRODUCT_ID_ALL) {
			wheres.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
			whereVals.add(Long.toString(id));
		}

		String table = null;
		if (store == null || store.equals(STORE_ALL)) {
			table = TABLE_PRODUCT;
		} else {
			table = SQL_SELECT_PRODUCT_TABLES;
			if (store.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				whereVals.add(store);
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		qb.setDistinct(true);
		if (wheres.size() > 0) {
			qb.appendWhere(wheres.get(0));
			for (int i = 1; i < wheres.size(); i++) {
				qb.appendWhere(String.format(" AND %s", wheres.get(i)));
			}
		}
		Cursor c = qb.query(
				db,
				new String[] { String.format("%s.*", TABLE_PRODUCT) },
				null,
				whereVals.toArray(new String[0]),
				null,
				null,
				String.format("%s DESC,%s DESC LIMIT %d OFFSET %d", ProductField.release_date.name(),ProductField.original_id.name(),limit,offset)
				);

		return c;
	}

	/**
	 * Returns every link of the product with its store's columns. Links whose store_id matched no
	 * store, such as -1 from _getStoreId, still appear, with NULL store columns.
	 */
	public Cursor selectStoreLinkByProduct(long productId) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor c = db.rawQuery(SQL_SELECT_STORELINK_BY_PRODUCT, new String[]{Long.toString(productId)});

		return c;
	}

	Cursor selectStoreByKey(String key) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor c = db.rawQuery(SQL_SELECT_STORE_BY_KEY, new String[]{key});

		return c;
	}

	/**
	 * Builds one placeholder per code. For example, {"A","B"} gives NOT IN (?,?) with those two
	 * arguments. Rows whose code is NULL are kept, because NULL NOT IN a list is not true. No
	 * observer is notified.
	 */
	public void deleteProductNotInCodes(String[] codes) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		String[] codesStr = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			codesStr[i] = "?";
		db.execSQL(SQL_DELETE_PRODUCT_NOT_IN_CODES.replace("$CODES$", StringUtils.join(codesStr, ",")), codes);
	}

	/**
	 * Replaces all store, product and store_link rows. storeLinksValues is looked up with the
	 * product's own ContentValues as the key, which matches because ContentValues compares by
	 * content. The link values are changed in place, and the result is the count of products
	 * passed in, not the count inserted.
	 */
	public int refreshData(ContentValues[] storeValues, ContentValues[] productValues, Map<ContentValues, ContentValues[]> storeLinksValues) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		db.beginTransaction();

		// These deletes run after beginTransaction. If an exception escapes the try below before
		// it is marked successful, endTransaction rolls the old rows back in.
		db.delete(TABLE_STORE, null, null);
		db.delete(TABLE_PRODUCT, null, null);
		db.delete(TABLE_STORELINK, null, null);

		try {

			// Stores go in first so that _getStoreId can find them by key while the links are
			// inserted on this same connection.
			for (int i = 0; i < storeValues.length; i++) {
				db.insert(TABLE_STORE, null, storeValues[i]);
			}

			for (int i = 0; i < productValues.length; i ++) {
				long productId = db.insert(TABLE_PRODUCT, null, productValues[i]);

				ContentValues[] storeLinkValues = storeLinksValues.get(productValues[i]);
				if (storeLinkValues != null) {
					for (int j = 0; j < storeLinkValues.length; j++) {
						// product_id is the rowid that insert just returned. store_id is looked up
						// from the link's key and is -1 when no store has that key.
						storeLinkValues[j].put(StoreLinkField.product_id.getName(), productId);
						storeLinkValues[j].put(StoreLinkField.store_id.getName(), _getStoreId(storeLinkValues[j].getAsString(StoreLinkField.key.getName())));
						db.insert(TABLE_STORELINK, null, storeLinkValues[j]);
					}
				}
			}

			// The commit itself happens in endTransaction in the finally block. The observers only
			// have their callbacks queued on the main looper here.
			db.setTransactionSuccessful();
			notifyChange();

			return productValues.length;
		} finally {
			db.endTransaction();
		}
	}

	public boolean update(ContentValues values) {
		return update(values, true);
	}
	/**
	 * values must hold _id, and a missing one fails when unboxed. The same _id is also in the SET
	 * list and writes itself back. The result is false when no row has that id. With requery false
	 * no observer is notified, which suits batches of updates.
	 */
	public boolean update(ContentValues values, boolean requery) {
		boolean ret = true;

		SQLiteDatabase db = _openHelper.getWritableDatabase();

		long itemId = values.getAsLong(ProductField._id.name());

		if (db.update(TABLE_PRODUCT, values, String.format("%s = %d", ProductField._id.name(), itemId), null) < 1) {
			ret = false;
		}

		if (ret && requery) {
			notifyChange();
		}

		return ret;
	}
	/**
	 * Updates the Goods2Group row with the _id taken from values, and notifies only when a row
	 * changed. The two methods below do the same for Goods2Item and Goods2Image.
	 */
	public boolean updateGoods2GroupImage(ContentValues values) {
		boolean ret = true;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long itemId = values.getAsLong("_id");

		if (db.update("Goods2Group", values, "_id = " + itemId, null) < 1) {
			ret = false;
		}

		if (ret) {
			notifyChange();
		}

		return ret;
	}

	public boolean updateGoods2ItemImage(ContentValues values) {
		boolean ret = true;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long itemId = values.getAsLong("_id");

		if (db.update("Goods2Item", values, "_id = " + itemId, null) < 1) {
			ret = false;
		}

		if (ret) {
			notifyChange();
		}

		return ret;
	}

	public boolean updateGoods2ImageImage(ContentValues values) {
		boolean ret = true;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long itemId = values.getAsLong("_id");

		if (db.update("Goods2Image", values, "_id = " + itemId, null) < 1) {
			ret = false;
		}

		if (ret) {
			notifyChange();
		}

		return ret;
	}

	/**
	 * Sets image to NULL in every product row and leaves image_url as it was. On an empty table
	 * nothing changes, so no observer is notified.
	 */
	public void clearAllImage() {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(ProductField.image.name());
		boolean ret = true;

		if (db.update(TABLE_PRODUCT, values, null, null) < 1) {
			ret = false;
		}

		if (ret) {
			notifyChange();
		}
	}

	/**
	 * Returns -1 when no store has the key. The cursor is closed in the finally block on both
	 * paths.
	 */
	private long _getStoreId(String key) {

		Cursor cursor = selectStoreByKey(key);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex(StoreField._id.getName()));
			} else {
				return -1;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each observer gets its own Runnable on a Handler for the main Looper, so onChanged runs
	 * later on the main thread and never inline, even when called from that thread.
	 */
	private void notifyChangeInternal() {
		synchronized (_dataSetObservers) {
			final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
			Log.d("GoodsData", "notifyChangeInternal");
			for (final DataSetObserver observer : _dataSetObservers) {
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("GoodsData", "onChanged");
						observer.onChanged();
					}
				});
			}
		}
	}

	void notifyChange() {
		Log.d("GoodsData", "notifyChange");
		notifyChangeInternal();
	}

	/**
	 * 商品情報の保存（以前の商品情報を削除して新しい商品情報で作り直す）
	 *
	 * @param goods2
	 * @param http
	 * @param loadImage true 画像をダウンロードして保存する
	 * @return 商品グループ数
	 */
	public int insertGoods2(AvexGoods2DownloadTask.Goods2 goods2,HttpClient http,boolean loadImage) {
		// A null or empty group list returns 0 before anything is deleted, so an empty download
		// leaves the previous catalogue in place.
		if(goods2.getGoods2GroupList()==null || goods2.getGoods2GroupList().isEmpty()) return 0;

		SQLiteDatabase db = _openHelper.getWritableDatabase();

		int count=0;
		// All deletes, inserts and image downloads run inside one transaction. Observers are
		// notified after it is marked successful, and the commit happens in the finally block.
		try {
			db.beginTransaction();
			//全て削除
			db.delete("Goods2Group", null, null);
			db.delete("Goods2Item", null, null);
			db.delete("Goods2Image", null, null);
			db.delete("Goods2SiteList", null, null);

			// The count is the number of groups received. It is returned even if single inserts
			// fail, since insert reports failure as -1 and does not throw.
			count = goods2.getGoods2GroupList().size();
			for(AvexGoods2DownloadTask.Goods2Group goods2Group : goods2.getGoods2GroupList()) {
				ContentValues values = null;
				values = new ContentValues();
				values.put("group_cd", goods2Group.getGroupCd());
				values.put("group_name", goods2Group.getGroupName());
				values.put("image_url", goods2Group.getImageUrl());
				values.put("group_comment1", goods2Group.getGroupComment1());
				values.put("group_comment2", goods2Group.getGroupComment2());
				values.put("pub_date", goods2Group.getPubDate());
				values.put("link",goods2Group.getLink());
				// Any failure while fetching the group image is swallowed, and the row is saved
				// without an image. The item and image fetches below catch only
				// HttpNetworkException, so any other exception there ends the transaction without
				// success and rolls everything back.
				if(loadImage &&  goods2Group.getImageUrl() !=null && goods2Group.getImageUrl().length()>0) {
					try {
						byte[] imageBinary = http.getBinary(goods2Group.getImageUrl());
						values.put("image", imageBinary);
					} catch (Exception e) {
					}
				}
				db.insert("Goods2Group", "", values);

				// The item, image and site lists must not be null, since a for-each over null
				// throws and rolls back the whole refresh.
				for(AvexGoods2DownloadTask.Goods2Item goods2Item : goods2Group.getGoods2ItemList()) {
					values = new ContentValues();
					// Items keep their group's group_cd so that selectGoods2Item can join them
					// back to the group. Images and site entries below keep item_id for the same
					// purpose.
					values.put("group_cd", goods2Group.getGroupCd());
					values.put("item_id", goods2Item.getItemId());
					values.put("head_image_url", goods2Item.getHeadImageUrl());
					values.put("prd_name",goods2Item.getPrdName());
					values.put("price", goods2Item.getPrice());
					values.put("release_date", goods2Item.getReleaseDate());
					values.put("item_comment", goods2Item.getItemComment());
					values.put("disp_seq", goods2Item.getDispSeq());
					if(loadImage && goods2Item.getHeadImageUrl() !=null && goods2Item.getHeadImageUrl().length()>0) {
						try {
							byte[] imageBinary = http.getBinary(goods2Item.getHeadImageUrl());
							values.put("head_image", imageBinary);
						} catch (HttpNetworkException e) {
							e.printStackTrace();
						}
					}
					db.insert("Goods2Item", "", values);

					for(AvexGoods2DownloadTask.Goods2Image goods2Image : goods2Item.getGoods2ImageList()) {
						values = new ContentValues();
						values.put("item_id", goods2Item.getItemId());
						values.put("image_url", goods2Image.getImageUrl());
						values.put("image_comment", goods2Image.getImageComment());
						values.put("disp_seq", goods2Image.getDispSeq());
						if(loadImage && goods2Image.getImageUrl() !=null && goods2Image.getImageUrl().length()>0) {
							try {
								byte[] imageBinary = http.getBinary(goods2Image.getImageUrl());
								values.put("image",imageBinary);
							} catch (HttpNetworkException e) {
								e.printStackTrace();
							}
						}
						db.insert("Goods2Image", "", values);
					}
					for(AvexGoods2DownloadTask.Goods2SiteList goods2SiteList : goods2Item.getGoods2SiteList()) {
						values = new ContentValues();
						values.put("item_id", goods2Item.getItemId());
						values.put("site_name", goods2SiteList.getSiteName());
						values.put("site_url", goods2SiteList.getSiteUrl());
						values.put("disp_seq", goods2SiteList.getDispSeq());
						db.insert("Goods2SiteList", "", values);
					}
				}
			}
			db.setTransactionSuccessful();
			notifyChangeInternal();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * 商品グループ情報を取得
	 *
	 * @return
	 */
	public Cursor selectGoods2Group() {
		// Newest pub_date first. The image column carries the blob saved by insertGoods2, if one
		// was downloaded.
		String sql="select _id,group_cd,group_name,image,link from Goods2Group order by pub_date desc";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		return cursor;
	}

	/**
	 * 商品グループのコメントを取得する
	 *
	 * @param groupCd グループコード
	 * @return 0:group_comment1,1:group_comment2
	 */
	public String[] selectGoods2GroupComment(String groupCd) {
		// Only the first matching row is read. With no match, two empty strings come back and
		// never null. String.valueOf turns a null groupCd into the text "null".
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String sql="select group_comment1,group_comment2 from Goods2Group where group_cd = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupCd)});

		try {
			String ret[] = null;
			if(cursor.moveToNext()) {
				ret = new String[2];
				ret[0] = cursor.getString(cursor.getColumnIndex("group_comment1"));
				ret[1] = cursor.getString(cursor.getColumnIndex("group_comment2"));
			} else {
				ret = new String[]{"",""};
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * グループコードが示すグループに所属する商品を取得する
	 *
	 * @param groupCd グループコード
	 * @return cursor
	 */
	public Cursor selectGoods2Item(String groupCd) {
		// The inner join drops items whose group_cd has no group. item_id is a text column, so the
		// descending sort compares text, and "9" comes before "10".
		String sql= "select "
				+ "	i._id,g.group_cd,i.item_id,g.group_name,i.head_image_url,i.head_image,i.price,i.release_date,i.item_comment,i.prd_name "
				+ " from Goods2Group as g inner join Goods2Item as i "
				+ "on g.group_cd = i.group_cd "
				+ " where g.group_cd = ? order by g.pub_date desc,i.item_id desc,i.disp_seq";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[]{groupCd});

		return c;
	}

	/**
	 * 単品IDが示す単品のイメージ一覧を取得
	 * @param id
	 * @return cursor
	 */
	public Cursor selectGoods2ImageList(String id) {
		// Images for one item_id, in disp_seq order.
		String sql="select _id,image_url,image,image_comment "
				+""
				+" from Goods2Image "
				+" where item_id = ? "
				+" order by disp_seq";
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{id});

		return cursor;
	}

	/**
	 * 商品ごとのサイトリストを取得
	 *
	 * @param itemId
	 * @return
	 */
	public Cursor selectGoods2ItemSiteList(String itemId) {
		// Site entries for one item_id, in disp_seq order. A null itemId is searched as the text
		// "null".
		String sql = "select _id,site_name,site_url from Goods2SiteList "
					+ " where item_id = ? order by disp_seq";
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(itemId)});
		return cursor;
	}
}
