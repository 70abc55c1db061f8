/*
 * Opens the goods.db database through one process-wide helper instance. On first creation it
 * builds the three tables through GoodsData.create. When DATABASE_VERSION rises, it drops the
 * tables and rebuilds them, discarding all stored rows.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoodsDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "goods.db";

    private static final int DATABASE_VERSION = 2;

    /**
     * Created lazily by the first getInstance call and reused after that, whatever context later
     * calls pass.
     */
    private static GoodsDatabaseOpenHelper _instance = null;

    /**
     * インスタンスを取得します
     * @param context
     * @return
     */
    public static GoodsDatabaseOpenHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoodsDatabaseOpenHelper(context);
        }
        return _instance;
    }

    private GoodsDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GoodsData.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Upgrading keeps no data: all three tables are dropped and recreated empty, whatever the
    	// old version was.
    	GoodsData.drop(db);
        onCreate(db);
    }

}
