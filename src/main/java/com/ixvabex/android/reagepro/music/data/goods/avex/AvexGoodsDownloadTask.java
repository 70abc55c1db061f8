/*
 * Downloads a goods XML feed, turns each item element into a product record and replaces the
 * stored goods with the result. execute fetches the bytes with HttpClient and runs a pull-parser
 * pass that builds GoodsContent objects with their Site lists. It then hands them to saveDatabase,
 * which builds store, product and store-link ContentValues and passes them to AvexGoodsData.
 * executeAsync runs the same path on an AsyncTask background thread and reports the count to a
 * listener. The release-date formatter belongs to the instance and is fixed to UTC in the
 * constructor, before any parsing.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexGoodsDownloadTask {

	// logging configuration
	private static final String TAG = "AvexGoodsDownloadTask";

	/**
	 * Used by the single-argument constructor, so tasks built that way store products without
	 * image bytes.
	 */
	private static final boolean DEFAULT_LOAD_IMAGE = false;

	private Context _context;

	/**
	 * When true, the save loop downloads each product image, one request per item with a non-empty
	 * image URL. Any failed image request aborts the whole save.
	 */
	private boolean _loadImage;

	/**
	 * Reads release_date text as a date followed by hours, minutes and seconds in UTC and turns it
	 * into epoch milliseconds. Locale.US keeps digit parsing independent of the device locale.
	 * Every parse on this instance shares this one object.
	 */
	private final SimpleDateFormat releaseDateFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public AvexGoodsDownloadTask(Context context) {
		// Delegates so that both constructors go through the same time-zone setup.
		this(context, DEFAULT_LOAD_IMAGE);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param loadImage 画像を取得するかどうか
	 */
	public AvexGoodsDownloadTask(Context context, boolean loadImage) {
		_context = context;
		_loadImage = loadImage;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Set the timeZone to UTC
		releaseDateFormat.setTimeZone(tz);
	}

	/**
	 * Returns the count from refreshData, or 0 on a network error or a feed that does not parse,
	 * which leaves the stored products as they were. Image downloads run before any database
	 * write, so a failed image fetch leaves the database untouched.
	 */
	public int execute(String url, boolean thumbnailRoundRect) {
		Log.d(TAG, "execute url=" + url);
		HttpClient http = new HttpClient();
		int count = 0;
		try {
			// An HttpNetworkException from getBinary skips both parsing and saving, so count stays
			// 0.
			byte[] xml = http.getBinary(url);
			ByteArrayInputStream is = new ByteArrayInputStream(xml);
			// Importで取得したXMLデータをDatabaseに保存
			ArrayList<GoodsContent> contents = parse(is);
			// A null list means the parser reported an error, and nothing is deleted or refreshed.
			// An empty list still goes on to saveDatabase.
			if (contents != null) {
				count = saveDatabase(http, url, contents, thumbnailRoundRect, _loadImage);
			}
		} catch (HttpNetworkException e) {
		}
		return count;
	}

	/**
	 * executeを非同期で実行します
	 * @param httpClient
	 * @param feedUrl
	 * @param thumbnailRoundRect
	 * @param listener
	 */
	public void executeAsync(final HttpClient httpClient, final String feedUrl,
			final boolean thumbnailRoundRect,
			final OnExecuteAsyncFinishedListener listener) {

		// onPostExecute runs on the main thread, so the listener may touch views. It receives the
		// same count that execute returns, which is 0 on failure.
		new AsyncTask<Void, Void, Integer>() {

			@Override
            protected Integer doInBackground(Void... params) {
				return AvexGoodsDownloadTask.this.execute(feedUrl, thumbnailRoundRect);
			}

			@Override
            protected void onPostExecute(Integer count) {
				// The listener may be null when the caller only wants the database update.
				if (listener != null) listener.onFinished(count.intValue());
			}

		}.execute();
	}

	/**
	 * XmlをParseします
	 * @param is
	 */
	private ArrayList<GoodsContent> parse(InputStream is) {

		ArrayList<GoodsContent> contentList;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the XML declaration.
			parser.setInput(is, null);
			// Parser errors and read errors are both logged and turned into null, which execute
			// takes as a signal to leave the database alone.
			contentList = parse(parser);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error while parsing goods feed", e);
			contentList = null;
		} catch (IOException e) {
			Log.e(TAG, "error while reading goods feed", e);
			contentList = null;
		}

		return contentList;
	}

	private ArrayList<GoodsContent> parse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<GoodsContent> contentList = new ArrayList<GoodsContent>();


		// The loop works as a flat state machine. content is the item being filled and currentSite
		// is the site being filled, and each is reset to null when its end tag is seen.
		int evtType = parser.getEventType();
		GoodsContent content = null;
		Site currentSite = null;
		while(evtType != XmlPullParser.END_DOCUMENT) {
			switch(evtType) {
			case XmlPullParser.START_TAG:

				String tagName = parser.getName();
				// A new item start tag discards any unfinished item, so an item that never closes
				// never reaches the list.
				if (tagName.equals("item")) {
					content = new GoodsContent();
					break;
				}
				// Tags outside an item, such as a feed header, are ignored.
				if (content == null) break;

				// This check sits outside the else-if chain. Afterwards tagName is still "id", so
				// none of the following branches match.
				if (tagName.equals("id")) {
					content.id = parser.nextText();
				}
				if (tagName.equals("image_url")) {
					// Line breaks inside the text are removed, so a URL wrapped over two lines
					// becomes one string.
					content.imageUrl = parser.nextText().replaceAll("\n", "");
				} else if (tagName.equals("url")) {
					content.url = parser.nextText().replaceAll("\n", "");
					// The code is the last path segment: "a/b/ABC-1" gives "ABC-1". split drops
					// trailing empty strings, so "a/b/" gives "b".
					String[] s = content.url.split("/");
					content.code = s[s.length - 1];
				} else if (tagName.equals("prd_name")) {
					content.prdName = parser.nextText();
				} else if (tagName.equals("price")) {
					try {
						// A non-numeric price is logged and stored as 0 instead of dropping the
						// item.
						content.price = Integer.parseInt(parser.nextText());
					} catch (NumberFormatException e) {
						Log.e(TAG, "error while parsing disc_list/item/price", e);
						content.price = 0;
					}
				} else if (tagName.equals("release_date")) {
					try {
						// An unparseable date is logged and stored as 0.
						content.releaseDate = releaseDateFormat.parse(parser.nextText()).getTime();
					} catch (ParseException e) {
						Log.e(TAG, "error while parsing disc_list/item/release_date", e);
						content.releaseDate = 0;
					}
				} else if (tagName.equals("siteList")) {
					// A siteList tag starts a fresh list and discards any sites collected earlier
					// in the same item.
					content.siteList = new ArrayList<Site>();
				} else if (content.siteList != null) {

					// siteList starts non-null in GoodsContent, so site tags are collected even
					// when no siteList tag was seen.
					if (tagName.equals("site")) {
						currentSite = new Site();
					} else if (currentSite != null) {
						if (tagName.equals("site_name")) {
							currentSite.siteName = parser.nextText();
						} else if (tagName.equals("site_url")) {
							currentSite.siteUrl = parser.nextText();
						}
					}
				}
				break;

			case XmlPullParser.END_TAG:
				// Completed items are added in feed order.
				if (parser.getName().equals("item")) {
					if (content != null) {
						contentList.add(content);
						content = null;
					}
				} else if (currentSite != null && parser.getName().equals("site")) {
					content.siteList.add(currentSite);
					currentSite = null;
				}
				break;
			}
			evtType = parser.next();
		}
		// The document ended before its root element closed: the feed was cut short.
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

		return contentList;
	}

	private int saveDatabase(HttpClient http, String url, ArrayList<GoodsContent> contentList, boolean thumbnailRoundRect, boolean loadImage)
			throws HttpNetworkException {
		Log.d(TAG, "saveDatabase size=" + contentList.size());

		// Holds one store row per distinct site name across the whole feed, keyed by that name.
		// The first occurrence wins.
		Map<String, ContentValues> stores = new HashMap<String, ContentValues>();
		// Indexed in step with contentList, so products[i] describes contentList.get(i).
		ContentValues[] products = new ContentValues[contentList.size()];
		HashMap<ContentValues, ContentValues[]> storeLinksMap =
				new HashMap<ContentValues, ContentValues[]>();
		// Collects each item's code, duplicates included, and decides which stored products are
		// kept.
		List<String> codes = new ArrayList<String>();

		for (int i = 0; i < contentList.size(); i++) {
			GoodsContent content = contentList.get(i);
			codes.add(content.code);
			products[i] = new ContentValues();
			products[i].put(GoodsData.ProductField.name.getName(), content.prdName);
			products[i].put(GoodsData.ProductField.image_url.getName(), content.imageUrl);
			if (_loadImage && content.imageUrl != null &&
					content.imageUrl.length() > 0) {
				// A network error here propagates out. The database calls come after the loop, so
				// nothing is written.
				products[i].put(GoodsData.ProductField.image.getName(), http.getBinary(content.imageUrl));
			}
			products[i].put(GoodsData.ProductField.release_date.getName(), content.releaseDate);
			products[i].put(GoodsData.ProductField.price.getName(), content.price);
			products[i].put(GoodsData.ProductField.code.getName(), content.code);
			products[i].put(GoodsData.ProductField.url.getName(), content.url);
			products[i].put(GoodsData.ProductField.original_id.getName(), content.id);

			List<ContentValues> storeLinks = new ArrayList<ContentValues>();
			// There are three cases. With sites, store_num is the site count and one link per site
			// is mapped. With no sites but a URL, store_num is 1 and an empty link array is
			// mapped. With neither, the product gets no store_num and no map entry.
			if (content.siteList.size() > 0) {
				for (int j = 0; j < content.siteList.size(); j++) {
					Site site = content.siteList.get(j);
					// storesにない場合は追加
					if (!stores.containsKey(site.siteName)) {
						ContentValues value = new ContentValues();
						value.put(MusicData.StoreField.name.getName(), site.siteName);
						// The store key is derived from the name, so a store row and its links
						// carry the same key.
						value.put(MusicData.StoreField.store_key.getName(), AvexGoodsData.storeNameToStoreKey(site.siteName));
						stores.put(site.siteName, value);
					}

					ContentValues storeLinksValue = new ContentValues();
					storeLinksValue.put(GoodsData.StoreLinkField.key.getName(), AvexGoodsData.storeNameToStoreKey(site.siteName));
					// Each link repeats the item's single price.
					storeLinksValue.put(GoodsData.StoreLinkField.price.getName(), content.price);
					storeLinksValue.put(GoodsData.StoreLinkField.url.getName(), site.siteUrl);

					storeLinks.add(storeLinksValue);
				}

				products[i].put(GoodsData.ProductField.store_num.getName(), storeLinks.size());
				// The key is the product's own ContentValues, which ties each link array to its
				// product row.
				storeLinksMap.put(products[i], storeLinks.toArray(new ContentValues[0]));
			}
			else if (!TextUtils.isEmpty(content.url)) {
				products[i].put(GoodsData.ProductField.store_num.getName(), 1);
				storeLinksMap.put(products[i], storeLinks.toArray(new ContentValues[0]));
			}

		}

		// An empty feed still reaches this call, with an empty code array.
		AvexGoodsData.getInstance(_context).deleteProductNotInCodes(codes.toArray(new String[0]));
		// Deletion runs first, so stored products whose codes are absent from the feed are removed
		// before refreshData writes the new rows. refreshData's return value is the count that
		// execute reports.
		return AvexGoodsData.getInstance(_context).refreshData(
				stores.values().toArray(new ContentValues[0]),
				products,
				storeLinksMap);
	}

	/**
	 * A mutable holder that the parser fills tag by tag. Strings that are never set stay null and
	 * numbers stay 0.
	 */
	private static class GoodsContent {
		String id;
		String code;
		String prdName;
		String url;
		String imageUrl;
		long releaseDate;
		int price;
		private List<Site> siteList = new ArrayList<Site>();
	}

	/**
	 * A site name and URL pair under one item. Its fields are set only by the parser in this
	 * class.
	 */
	public static class Site {
		String siteName;
		String siteUrl;
		public String getSiteName() {
			return siteName;
		}
		public String getSiteUrl() {
			return siteUrl;
		}
	}

	/**
	 * Receives the count from executeAsync on the main thread.
	 */
	public interface OnExecuteAsyncFinishedListener {
		public void onFinished(int count);
	}
}
