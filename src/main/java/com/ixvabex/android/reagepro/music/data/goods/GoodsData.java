/*
 * Keeps a product catalogue in SQLite in three tables: stores, products, and links that record
 * which store sells a product at which URL and price. It also offers filtered product queries, a
 * bulk refresh and schema create/drop for the open helper. Each table's schema text is built from
 * its field enum, and the enums also supply the column names used by most queries. refreshData
 * empties all three tables and reinserts rows in one transaction, giving each link the new product
 * row id and the store id found by its key. refreshData, update and clearAllImage call
 * notifyChange, which posts onChanged for each registered observer to the main thread.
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

import com.ixvabex.android.lib.utils.Log;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GoodsData {

    private static final String TAG = "GoodsData";
    
    public static final String STORE_ALL = "all";

    public static final long PRODUCT_ID_ALL = -1;

    protected static final String TABLE_STORE = "store";

    protected static final String TABLE_PRODUCT = "product";
    
    protected static final String TABLE_STORELINK = "store_link";

    static void create(SQLiteDatabase db) {

        /** storeテーブル */
        StringBuffer queryStore = new StringBuffer();
        // Each field adds "name params, " to the statement, so the loop leaves a trailing comma
        // and space that must be closed off below.
        queryStore.append(String.format("CREATE TABLE %s(", TABLE_STORE));
        for (StoreField field : StoreField.values()) {
            queryStore.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
        }
        // Replaces only the final comma with ");", so the space after it stays at the end. For the
        // store table the statement ends "icon BLOB); ".
        String strQueryStore = queryStore.replace(queryStore.length() - 2, queryStore.length() - 1, ");").toString();

        Log.d(TAG, strQueryStore);
        
        db.execSQL(strQueryStore);

        /** productテーブル */
        StringBuffer queryProduct = new StringBuffer();
        queryProduct.append(String.format("CREATE TABLE %s(", TABLE_PRODUCT));
        for (ProductField field : ProductField.values()) {
            queryProduct.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
        }
        String strQueryProduct = queryProduct.replace(queryProduct.length() - 2, queryProduct.length() - 1, ");").toString();
        
        Log.d(TAG, strQueryProduct);

        db.execSQL(strQueryProduct);

        /** store_linkテーブル */
        StringBuffer queryStoreLink = new StringBuffer();
        queryStoreLink.append(String.format("CREATE TABLE %s(", TABLE_STORELINK));
        for (StoreLinkField field : StoreLinkField.values()) {
            queryStoreLink.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
        }
        String strQueryStoreLink = queryStoreLink.replace(queryStoreLink.length() - 2, queryStoreLink.length() - 1, ");").toString();
        
        Log.d(TAG, strQueryStoreLink);

        db.execSQL(strQueryStoreLink);
    }
    
    /**
     * Any failure is ignored so that onUpgrade can still go on to call create; each statement uses
     * IF EXISTS, so tables that are already missing are skipped.
     */
    static void drop(SQLiteDatabase db) {
        try {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_STORE));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_PRODUCT));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_STORELINK));
        }catch(Exception ex){
            // no-op
        }
    }

    /**
     * テーブルをクリーンアップします
     * 
     * @param db
     */
    public static void cleanup(SQLiteDatabase db) {
        /** storeテーブル */
        db.execSQL(String.format("delete from %s", TABLE_STORE));

        /** productテーブル */
        db.execSQL(String.format("delete from %s", TABLE_PRODUCT));

        /** store_linkテーブル */
        db.execSQL(String.format("delete from %s", TABLE_STORELINK));
    }

    /** product x store_link テーブル */
    private final String SQL_SELECT_PRODUCT_TABLES = String.format("%s LEFT JOIN %s ON(%s = %s._id)", TABLE_PRODUCT,
            TABLE_STORELINK, StoreLinkField.product_id.getName(), TABLE_PRODUCT);

    /**
     * A single ? is bound to the store key; the column name comes from getName(), so it is "key".
     */
    private final String SQL_SELECT_STORE_BY_KEY = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_STORE,
            StoreField.store_key.getName());

    /**
     * $CODES$ is replaced in deleteProductNotInCodes by one ? per code, and the codes are then
     * bound to those placeholders.
     */
    private final String SQL_DELETE_PRODUCT_NOT_IN_CODES = String.format("DELETE FROM %s WHERE %s NOT IN ($CODES$)",
            TABLE_PRODUCT, ProductField.code.getName());

    /**
     * _id is declared INTEGER PRIMARY KEY, so SQLite makes it an alias of ROWID and the join
     * matches store_id against store._id. The result holds every column of both tables for one
     * product's links.
     */
    private final String SQL_SELECT_STORELINK_BY_PRODUCT = String.format(
            "SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID) WHERE %s = ?",
            TABLE_STORELINK, TABLE_STORE, StoreLinkField.store_id.getName(), TABLE_STORE,
            StoreLinkField.product_id.getName());

    /**
     * Column names can differ from constant names: store_key maps to the column "key". SQL must
     * therefore use getName(), not name(), for this constant.
     */
    public enum StoreField {
        _id("_id", "INTEGER PRIMARY KEY"), // ID
        store_key("key", "TEXT NOT NULL"), // Key
        name("name", "TEXT NOT NULL"), // 店舗名
        icon("icon", "BLOB"); // アイコン

        StoreField(String name, String createParams) {
            this._name = name;
            this._createParams = createParams;
        }

        private String _name;

        private String _createParams;

        public String getName() {
            return _name;
        }

        String getCreateParams() {
            return _createParams;
        }
    }

    public enum ProductField {
        _id("_id", "INTEGER PRIMARY KEY"), // ID
        name("name", "TEXT NOT NULL"), // 名称
        image_url("image_url", "TEXT"), // 画像URL
        image("image", "BLOB"), // 画像
        release_date("release_date", "INTEGER NOT NULL"), // 発売日
        description("description", "TEXT"), // 説明
        price("price", "INTEGER NOT NULL"), // 値段
        code("code", "TEXT"), // 管理コード
        url("url", "TEXT"), // URL情報
        store_num("store_num", "INTEGER NOT NULL"), // 取り扱い店舗数
        original_id("original_id", "TEXT");
        
        ProductField(String name, String createParams) {
            this._name = name;
            this._createParams = createParams;
        }

        private String _name;

        private String _createParams;

        public String getName() {
            return _name;
        }

        String getCreateParams() {
            return _createParams;
        }
    }

    public enum StoreLinkField {
        _id("_id", "INTEGER PRIMARY KEY"), // ID
        store_id("store_id", "INTEGER NOT NULL"), // 店舗ID
        product_id("product_id", "INTEGER NOT NULL"), // 商品ID
        key("key", "TEXT NOT NULL"), // 店舗Key
        url("url", "TEXT NOT NULL"), // URL
        price("price", "INTEGER"); // 価格

        StoreLinkField(String name, String createParams) {
            this._name = name;
            this._createParams = createParams;
        }

        private String _name;

        private String _createParams;

        public String getName() {
            return _name;
        }

        String getCreateParams() {
            return _createParams;
        }
    }

    /**
     * Shared singleton helper, so every GoodsData instance works on the same database file.
     */
    private final GoodsDatabaseOpenHelper _openHelper;
    
    /**
     * Guarded by its own monitor in register, unregister and notifyChangeInternal, so observers
     * can be added from any thread.
     */
    private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();
    
    public GoodsData(Context context) {
        this._openHelper = GoodsDatabaseOpenHelper.getInstance(context);
    }

    /**
     * DataSetObserverを登録します
     * @param observer
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized (this._dataSetObservers) {
            this._dataSetObservers.add(observer);
            Log.d(TAG, String.format("registerDataSetObserver %s", TAG));
        }
    }
    
    /**
     * DataSetObserverの登録を解除します
     * @param observer
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        synchronized (this._dataSetObservers) {
            Log.d(TAG, String.format("unregisterDataSetObserver %s", TAG));
            this._dataSetObservers.remove(observer);
        }
    }

    /** 全て */
    public Cursor select() {
        // Passing STORE_ALL sends selectProducts down the product-only path with no filter, so
        // every product is returned.
        return this.selectProducts(PRODUCT_ID_ALL, STORE_ALL);
    }

    /**
     * 指定行数だけ探します
     * @param limit
     * @param offset
     * @return
     */
    public Cursor select(int limit, int offset) {
        // A null store also takes the product-only path, so this pages through all products
        // without joining links.
        return this.selectProducts(PRODUCT_ID_ALL, null, limit, offset);
    }

    /** 商品IDと店舗Keyで商品を取得します */
    public Cursor selectProducts(long productId, String store) {

        SQLiteDatabase db = this._openHelper.getReadableDatabase();

        // The where fragments and their bind arguments are kept in step. Each "?" added to
        // listFilter has its value added to listFilterArgs in the same order.
        ArrayList<String> listFilter = new ArrayList<String>();
        ArrayList<String> listFilterArgs = new ArrayList<String>();

        if (productId != PRODUCT_ID_ALL) {
            listFilter.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
            listFilterArgs.add(Long.toString(productId));
        }
        
        String tables;

        // Only a real store key joins store_link and filters on its key column. For example,
        // productId 5 and store "abc" give "product._id = ? AND key = ?" with arguments
        // ["5","abc"].
        if (store != null && !store.equals(STORE_ALL)) {
            tables = SQL_SELECT_PRODUCT_TABLES;

            if (store.equals(STORE_ALL)) {
                listFilter.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
            } else {
                listFilter.add(String.format("%s = ?", StoreLinkField.key.getName()));
                listFilterArgs.add(store);
            }

        } else {
            // テーブルはproductのみ対象
            tables = TABLE_PRODUCT;
        }

        // The query returns only product.* columns, sorted by release_date descending and then
        // original_id descending.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(tables);
        // The left join yields one row per matching link, so DISTINCT over product.* keeps a
        // product from appearing twice when it matches more than one row.
        qb.setDistinct(true);

        // appendWhere concatenates text with no separator, so the second and later fragments carry
        // their own " AND ".
        if (listFilter.size() > 0) {
            // クエリ生成
            qb.appendWhere(listFilter.get(0));

            for (int i = 1; i < listFilter.size(); i++) {
                qb.appendWhere(String.format(" AND %s", listFilter.get(i)));
            }
        }
        
        // 発売日の降順かつIDの降順でソート
        return qb.query(db, new String[] {
            String.format("%s.*", TABLE_PRODUCT)
        }, null, listFilterArgs.toArray(new String[0]), null, null, String.format(
                "%s DESC,%s DESC",
                ProductField.release_date.name(),
                ProductField.original_id.name()));
    }

    /**
     * selectProductsのLIMIT版
     * 
     * @param productId
     * @param store
     * @param limit
     * @param offset
     * @return
     */
    public Cursor selectProducts(long productId, String store, int limit, int offset) {

        // Builds the same filters and ordering as the two-argument selectProducts.
        SQLiteDatabase db = this._openHelper.getReadableDatabase();

        ArrayList<String> listFilter = new ArrayList<String>();
        ArrayList<String> listFilterArgs = new ArrayList<String>();

        if (productId != PRODUCT_ID_ALL) {
            listFilter.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
            listFilterArgs.add(Long.toString(productId));
        }
        
        String tables;

        if (store != null && !store.equals(STORE_ALL)) {
            tables = SQL_SELECT_PRODUCT_TABLES;

            if (store.equals(STORE_ALL)) {
                listFilter.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
            } else {
                listFilter.add(String.format("%s = ?", StoreLinkField.key.getName()));
                listFilterArgs.add(store);
            }

        } else {
            // テーブルはproductのみ対象
            tables = TABLE_PRODUCT;
        }

        // LIMIT and OFFSET are written into the order-by text. For example, limit 20 and offset 40
        // return rows 41 to 60 of the sorted result.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(tables);
        qb.setDistinct(true);

        if (listFilter.size() > 0) {
            // クエリ生成
            qb.appendWhere(listFilter.get(0));

            for (int i = 1; i < listFilter.size(); i++) {
                qb.appendWhere(String.format(" AND %s", listFilter.get(i)));
            }
        }
        
        // 発売日の降順かつIDの降順でソート
        return qb.query(db, new String[] {
            String.format("%s.*", TABLE_PRODUCT)
        }, null, listFilterArgs.toArray(new String[0]), null, null, String.format(
                "%s DESC,%s DESC LIMIT %d OFFSET %d",
                ProductField.release_date.name(),
                ProductField.original_id.name(),
                limit,
                offset));
    }

    /**
     * product_idに紐付いているstore_linkとstore情報を取り出します
     * 
     * @param productId
     * @return
     */
    public Cursor selectStoreLinkByProduct(long productId) {
        // Returns the joined store_link and store columns for each link of the product; the caller
        // must close the cursor.
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        return db.rawQuery(SQL_SELECT_STORELINK_BY_PRODUCT, new String[] {Long.toString(productId)});
    }

    /**
     * store_keyからstore情報を取得します
     * 
     * @param key
     * @return
     */
    Cursor selectStoreByKey(String key) {
        // Used by _getStoreId to turn a link's store key into a store row id.
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        return db.rawQuery(SQL_SELECT_STORE_BY_KEY, new String[] {key});
    }
    
    /**
     * 指定のコード以外の商品を削除します
     * @param codes
     */
    public void deleteProductNotInCodes(String[] codes) {
        // One placeholder is made per code, for example three codes give "?,?,?", and the codes
        // array is bound to them positionally. Every product whose code is not listed is deleted.
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        String[] binds = new String[codes.length];

        for (int i = 0; i < codes.length; i++) {
            binds[i] = "?";
        }

        String sql = SQL_DELETE_PRODUCT_NOT_IN_CODES.replace("$CODES$", StringUtils.join(binds, ","));

        db.execSQL(sql, codes);
    }

    /**
     * データベースデータを更新します。（すべてのデータを削除します）
     * 
     * @param cvStores
     * @param cvProducts
     * @param mapStoreLinks
     */
    public int refreshData(ContentValues[] cvStores, ContentValues[] cvProducts,
            Map<ContentValues, ContentValues[]> mapStoreLinks) {
        // Replaces the whole catalogue. The return value is the number of products supplied, not
        // the number of rows inserted.
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        // The deletes run inside the transaction, so if an exception is thrown before
        // setTransactionSuccessful, the old rows are kept along with the rest of the rollback.
        db.beginTransaction();

        db.delete(TABLE_STORE, null, null);
        db.delete(TABLE_PRODUCT, null, null);
        db.delete(TABLE_STORELINK, null, null);
        
        // Stores are inserted before any product so that each link's store key can be resolved to
        // a store id below.
        try {
            // 店舗
            for (int i = 0; i < cvStores.length; i++) {
                db.insert(TABLE_STORE, null, cvStores[i]);
            }

            for (int i = 0; i < cvProducts.length; i++) {
                long productId = db.insert(TABLE_PRODUCT, null, cvProducts[i]);

                // The product ContentValues object itself is the map key, so callers must key
                // mapStoreLinks by the same values they pass in cvProducts.
                ContentValues[] cvStoreLinks = mapStoreLinks.get(cvProducts[i]);

                if (cvStoreLinks != null) {
                    for (int j = 0; j < cvStoreLinks.length; j++) {
                        // Writes product_id and store_id into the caller's link ContentValues
                        // objects, so they come back changed.
                        cvStoreLinks[j].put(StoreLinkField.product_id.getName(), productId);
                        // A key that matches no inserted store gives store_id -1, as _getStoreId
                        // returns for a missing row.
                        cvStoreLinks[j].put(
                                StoreLinkField.store_id.getName(),
                                this._getStoreId(cvStoreLinks[j]
                                        .getAsString(StoreLinkField.key.getName())));

                        db.insert(TABLE_STORELINK, null, cvStoreLinks[j]);
                    }
                }
            }
            
            // コミット
            db.setTransactionSuccessful();
            
            // Observers are only posted to the main looper here, so onChanged runs later, after
            // this thread has ended the transaction.
            this.notifyChange();
            
        }finally {
            // 例外が発生しても必ずトランザクションを終了させる
            db.endTransaction();
        }
        
        return cvProducts.length;
    }

    public boolean update(ContentValues cv) {
        return this.update(cv, true);
    }

    /**
     * cv must hold _id; getAsLong returns a Long, and unboxing a missing value throws a
     * NullPointerException. The row id is formatted straight into the where clause. Returns true
     * when at least one row changed, and notifies only then and only if notifyChange is true.
     */
    public boolean update(ContentValues cv, boolean notifyChange) {
        boolean success = false;
        
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        long productId = cv.getAsLong(ProductField._id.name());

        int updated = db.update(TABLE_PRODUCT, cv,
                String.format("%s = %d", ProductField._id.name(), productId), null);

        if (updated >= 1) {
            success = true;
        }

        if (success && notifyChange) {
            this.notifyChange();
        }

        return success;
    }
    
    /**
     * Sets the image column to NULL on every product row, and notifies only if at least one row
     * was changed.
     */
    public void clearAllImage() {
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.putNull(ProductField.image.name());

        // 全データクリア
        int updated = db.update(TABLE_PRODUCT, cv, null, null);

        if (updated >= 1) {
            this.notifyChange();
        }
    }
    
    /**
     * Returns the _id of the first store row with this key, or -1 if there is none; the cursor is
     * closed in every case.
     */
    private long _getStoreId(String key) {
        Cursor cursor = this.selectStoreByKey(key);
        try {
            if (cursor.moveToFirst() == false) {
                return -1;
            }
            return cursor.getLong(cursor.getColumnIndex(StoreField._id.getName()));
        }finally {
            cursor.close();
        }
    }
    
    /**
     * Holds the observer lock while posting, so register and unregister wait until every observer
     * has been queued. Each observer gets its own Runnable on the main looper, so onChanged always
     * runs on the UI thread whatever thread called.
     */
    private void notifyChangeInternal() {
        synchronized (this._dataSetObservers) {
            final Handler handler = new Handler(Looper.getMainLooper());
            Log.d(TAG, "notifyChangeInternal");
            // 全登録オブザーバに通知
            for (final DataSetObserver observer : this._dataSetObservers) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onChanged");
                        observer.onChanged();
                    }
                });
            }
        }
    }
    
    void notifyChange() {
        Log.d(TAG, "notifyChange");
        GoodsData.this.notifyChangeInternal();
    }

    /*
     * original_idに一致する商品を取得.
     */
    public Cursor getGoodsDetail (String origin_id) {
        // Matches original_id exactly and sorts the same way as selectProducts; the caller closes
        // the cursor.
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        return db.rawQuery("SELECT * from " + TABLE_PRODUCT + " WHERE original_id = ? ORDER BY release_date DESC," +
                "original_id DESC", new String[] {origin_id});    
    }

}
