package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.database.Cursor;

import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;

/**
 * Unread state. The push notice count that the push SDK reports is kept by
 * ApplicationStateManager. News items that were opened are rows of rss_unread in rss.db: the item's
 * guid ("<rss_source _id>/<feed guid>") with the feed_url of that source, so that the rows go with
 * their feed when HomeFragment drops it. A guid may be marked before its item is downloaded.
 */
public class UnreadManager {
	private static UnreadManager _instance = null;

	private final Context _context;

	public static synchronized UnreadManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new UnreadManager(context.getApplicationContext());
		}
		return _instance;
	}

	private UnreadManager(Context context) {
		_context = context;
	}

	public void setPushUnreadCount(int count) {
		ApplicationStateManager.getInstance(_context).saveUnread(count);
	}

	public void setNewsAlreadyRead(String guid) {
		String sourceId = guid.split("/", 2)[0];
		RssDatabaseOpenHelper.getInstance(_context).getWritableDatabase().execSQL(
				"insert into rss_unread(feed_url, guid) select (select feed_url from rss_source where _id = ?), ?"
				+ " where not exists (select 1 from rss_unread where guid = ?)",
				new Object[]{ sourceId, guid, guid });
	}

	/**
	 * For the unread marks of news lists.
	 */
	public boolean isNewsAlreadyRead(String guid) {
		Cursor cursor = RssDatabaseOpenHelper.getInstance(_context).getReadableDatabase().rawQuery(
				"select 1 from rss_unread where guid = ?", new String[]{ guid });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
