/*
 * Clears stored data from six separate SQLite databases: calendar, RSS, Twitter, two goods stores
 * and music. Each block gets that store's shared helper instance for the context, opens it
 * writable, and hands the connection to the matching data class's static cleanup. The blocks run
 * one after another on the calling thread. None of them catches exceptions, so a failure in one
 * block stops the blocks after it from running.
 */
package com.ixvabex.android.lib.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvabex.android.lib.icalendar.ICalendarData;
import com.ixvabex.android.lib.icalendar.ICalendarDatabaseOpenHelper;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.twitter.TwitterData;
import com.ixvabex.android.lib.twitter.TwitterDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;
import com.ixvabex.android.reagepro.music.data.goods.Goods2DatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.GoodsDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicDatabaseOpenHelper;

public class DatabaseCleaner {
	public static void cleanup(Context context) {
		// Iカレンダー
		final ICalendarDatabaseOpenHelper iCalendarDatabaseOpenHelper = ICalendarDatabaseOpenHelper.getInstance(context);
		// Opening the database writable can create or upgrade it first, so the cleanup may also be
		// the first access to this store.
		SQLiteDatabase iCalendarDb = iCalendarDatabaseOpenHelper.getWritableDatabase();
		ICalendarData.cleanup(iCalendarDb);

		// Rssフィード
		final RssDatabaseOpenHelper rssDatabaseOpenHelper = RssDatabaseOpenHelper.getInstance(context);
		SQLiteDatabase rssDb = rssDatabaseOpenHelper.getWritableDatabase();
		RssData.cleanup(rssDb);

		// ツイッターフィード
		final TwitterDatabaseOpenHelper twitterDatabaseOpenHelper = TwitterDatabaseOpenHelper.getInstance(context);
		SQLiteDatabase twitterDb = twitterDatabaseOpenHelper.getWritableDatabase();
		TwitterData.cleanup(twitterDb);
		
		// Goodsデータ
		final GoodsDatabaseOpenHelper goodsDatabaseOpenHelper = GoodsDatabaseOpenHelper.getInstance(context);
		SQLiteDatabase  goodsDb = goodsDatabaseOpenHelper.getWritableDatabase();
		GoodsData.cleanup(goodsDb);

		// The second goods store has its own helper and database, so it needs its own cleanup call
		// besides the first goods store.
		final Goods2DatabaseOpenHelper goods2DatabaseOpenHelper = Goods2DatabaseOpenHelper.getInstance(context);
		SQLiteDatabase  goods2Db = goods2DatabaseOpenHelper.getWritableDatabase();
		Goods2Data.cleanup(goods2Db);

		// 音声データ
		final MusicDatabaseOpenHelper musicDatabaseOpenHelper = MusicDatabaseOpenHelper.getInstance(context);
		SQLiteDatabase musicDb = musicDatabaseOpenHelper.getWritableDatabase();
		MusicData.cleanup(musicDb);
	}

}
