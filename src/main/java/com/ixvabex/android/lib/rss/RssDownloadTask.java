/*
 * Downloads RSS 2.0, RSS 1.0 (RDF), Atom and photo-album XML feeds over HTTP, parses each entry
 * into an RssContent, and writes it into the RssData store, optionally downloading images and
 * building thumbnails. execute walks the feed URLs. Each body goes to parseContent, which picks a
 * parser by the root element, and then to SaveDatabase, which filters items, chooses insert or
 * update by GUID, and stores image files under the app's files directory. RssCategorySplitter and
 * RssFilter variants are chosen from the feed URL to reshape categories and drop items.
 * downloadImage refetches the images of one stored row later. SimpleDateFormat is not thread-safe,
 * so the date-format fields are per-instance state shared by every parse this task runs.
 */
package com.ixvabex.android.lib.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.rss.RssData.Field;
import com.ixvabex.android.lib.rss.avex.AvexRssUtils;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssDownloadTask {

	/**
	 * Source type that switches on the album/photo columns in SaveDatabase and thumbnail trimming
	 * in isTrim and downloadImage.
	 */
	public static final String DATA_SOURCE_TYPE_PHOTO = "Photo";

	/**
	 * Called by executeAsync on the main thread with the number of rows inserted, not updated.
	 */
	public interface OnExecuteAsyncFinishedListener {
		public void onFinished(int insertedCount);
	}

	private static final String TAG = "RssDownloadTask";
	/**
	 * The source type that this task was made with; each task keeps its own.
	 */
	private String _dataSourceType;
	private final Context _context;
	/**
	 * When false, SaveDatabase still records thumbnail and image URLs but fetches no image bytes.
	 * The one- and two-argument constructors without this flag leave it false.
	 */
	private final boolean _isDownloadImageOnSave;
	/**
	 * _sdfRss10Date and _sdfAtomDate use the same pattern. Both only ever receive strings already
	 * passed through toRfc822Offset.
	 */
	private final SimpleDateFormat _sdfRss10Date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private final SimpleDateFormat _sdfRss20Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private final SimpleDateFormat _sdfRss20DateShortYear = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z", Locale.US);
	/**
	 * The offset is read in RFC 822 form. toRfc822Offset turns a trailing 'Z' into +0000 and drops
	 * fractional seconds before parsing.
	 */
	private final SimpleDateFormat _sdfAtomDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private final SimpleDateFormat _sdfAvexScheduleDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * Decides between the two RFC 822 formats: a four-digit year after the month name selects
	 * _sdfRss20Date, and anything else falls to _sdfRss20DateShortYear.
	 */
	private final Pattern _longYearPattern = Pattern.compile("^[a-zA-Z]{3}, [0-9]{2} [A-Za-z]{3} [0-9]{4} .+");
	/**
	 * This pattern and the next two build description_plane in SaveDatabase: br tags become
	 * newlines, every other tag is removed, and runs of newlines collapse to one.
	 */
	private final Pattern _brTagPattern = Pattern.compile("<br.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private final Pattern _allTagPattern = Pattern.compile("<.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private final Pattern _lfPattern = Pattern.compile("\n+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the first double-quoted value after src= in the first img tag, so <img src="a.png">
	 * gives a.png. Single-quoted or unquoted src values do not match.
	 */
	private final Pattern _imgTagPattern = Pattern.compile("<img.*?src.*?=.*?\"(.+?)\".*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static boolean _isTrim = false;

	public RssDownloadTask(Context context, boolean isDownloadImageOnSave) {
		_context = context;
		_isDownloadImageOnSave = isDownloadImageOnSave;

		// UTC matters for formats that carry no offset (schedule date). A schedule date
		// is read as midnight UTC of that day.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		_sdfRss10Date.setTimeZone(timeZone);
		_sdfRss20Date.setTimeZone(timeZone);
		_sdfAtomDate.setTimeZone(timeZone);
		_sdfRss20DateShortYear.setTimeZone(timeZone);
		_sdfAvexScheduleDate.setTimeZone(timeZone);
	}

	public RssDownloadTask(Context context) {
		this(context, false);
	}

	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param dataSrcType
	 */
	public RssDownloadTask(Context context, String dataSrcType){
		this(context, false);
		_dataSourceType = dataSrcType;

	}


	/**
	 * RSS情報を取得する。<br>
	 * 指定したHTTP取得する。<br>
	 * RSSは、渡された全てのURLを元に取得する。<br>
	 * タスクを実行にブロッキングする。
	 * @param isSquare サムネイルを丸角矩形で表示するか否か
	 * @return 新しく追加されたRSSアイテムの数
	 */
	public int execute(String[] feedUrls , boolean isSquare) {
		int countNewRecord = 0;

		HttpClient httpClient = new HttpClient();
		for (String feedUrl: feedUrls) {
			try {
				// RSSまたはAtomのコンテンツを取得
				byte[] rssData = httpClient.getBinary(feedUrl);

				// RSSのカテゴリー分割父インスタンスを作る
				RssCategorySplitter categorySplitter = RssCategorySplitter.create(feedUrl, _context);

				// コンテンツをインスタンスに変換
				ArrayList<RssContent> rssContents = parseContent(new ByteArrayInputStream(rssData), categorySplitter);
				if (rssContents == null) continue;

				// 最新取得日付を取得し、DBに保存する
				countNewRecord += SaveDatabase(httpClient, feedUrl, rssContents, isSquare);
			} catch (HttpNetworkException e) {
				continue;
			}
		}

		return countNewRecord;
	}

	/**
	 * RSS情報を非同期で取得する。<br>
	 * execute()メソッドを非同期で実行する。
	 * メソッドが終わった際、OnExecuteAsyncFinishedListenerのイベントが実行される。
	 *
	 * @param feedUrls
	 * @param isSquare
	 * @param onFinishedListener
	 */
	public void executeAsync(final String[] feedUrls , final boolean isSquare, final OnExecuteAsyncFinishedListener onFinishedListener) {
		// doInBackground runs execute on a worker thread, and onPostExecute delivers the count on
		// the main thread, so the listener may touch UI. A null listener simply drops the count.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				return RssDownloadTask.this.execute(feedUrls,  isSquare);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(onFinishedListener  != null) {
					onFinishedListener.onFinished(result);
				}
			}
		}.execute();
	}

	/**
	 * RSS・Atomコンテンツをインスタンスに変換
	 * @param rssStream
	 * @return
	 */
	private ArrayList<RssContent> parseContent(InputStream rssStream, RssCategorySplitter categorySplitter) {
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			// Namespace awareness lets parseRssContent tell core RSS, Dublin Core and Media RSS
			// elements apart by namespace URI. The null encoding on setInput leaves detection to
			// the parser.
			pullParserFactory.setNamespaceAware(true);

			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(rssStream, null);
			// Moves to the root start tag, so each parser below starts its event loop on START_TAG
			// of the root.
			parser.nextTag();

			String rootTag = parser.getName();
			if (rootTag.equals("rss") || rootTag.equals("RDF")) {
				// Only rss and RDF roots drop items whose pubDate is 0. A bare channel root keeps
				// them.
				return removeNoPubDateData(parseRssContent(parser, categorySplitter));
			} else if (rootTag.equals("channel")) {
				return parseRssContent(parser, categorySplitter);
			} else if (rootTag.equals("feed")) {
				return parseAtomContent(parser, categorySplitter);
			}else if (rootTag.equals("album_list")) {
				return parsePhotoContent(parser, categorySplitter);
			}
		} catch (XmlPullParserException e) {
			// Both catches also cover the "feed cut short" error thrown by the parsers, so a
			// truncated feed is skipped as a whole rather than saved as a partial list.
			return null;
		} catch (IOException e) {
			return null;
		}

		return new ArrayList<RssContent>();
	}

	/**
	 * RSSコンテンツをRssContentsに変換
	 * @param parser
	 * @param categorySplitter カテゴリーを分割するインスタンス
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private ArrayList<RssContent> parseRssContent(XmlPullParser parser, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException{
		ArrayList<RssContent> rssContents = new ArrayList<RssContent>();

		int eventType = parser.getEventType();
		RssContent content = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String ns = parser.getNamespace();
				String name = parser.getName();
				if (name.equals("item")) {
					content = new RssContent();
				} else if (content != null) {
					if (ns.equals("") || ns.equals("http://purl.org/rss/1.0/")) {
						if (name.equals("title")) {
							content.title = parser.nextText();
						} else if (name.equals("link")) {
							content.link = parser.nextText().trim();
						} else if (name.equals("description")) {
							content.description = parser.nextText();
						} else if (name.equals("category")) {
							// A category whose domain attribute is the kind-schema URL is skipped.
							// Its text is never read, and the main loop steps over it.
							boolean bAvailableCategory = true;

							// domain属性が種別指定のカテゴリーであるかを調べる
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String attrName = parser.getAttributeName(i);
								String attrValue = parser.getAttributeValue(i);
								if (attrName.equals("domain")
										&& attrValue.equals("http://schemas.google.com/g/2005#kind")) {
									bAvailableCategory = false;
									break;
								}
							}

							// 種別指定のカテゴリーではない場合
							if (bAvailableCategory) {
								String categoriesString;
								categoriesString = parser.nextText();
								// With the default splitter, "rock/pop" adds "rock" and "pop", and
								// an exact "OTHER" is stored as "OTHERS". With
								// AvexScheduleCategorySplitter, each value not in
								// ORIGINAL_CATEGORIES, "ALL" included unless listed there, becomes
								// "OTHERS".
								for (String categoryString: categorySplitter.split(categoriesString)) {
									boolean isFound = false;
									if (categorySplitter instanceof AvexScheduleCategorySplitter) {
										for (int i = 0; i < AvexRssUtils.ORIGINAL_CATEGORIES.length; i++) {
											if (AvexRssUtils.ORIGINAL_CATEGORIES[i].equals(categoryString)) {
												isFound = true;
												break;
											}
										}
										if (!isFound) categoryString = "OTHERS";
									} else {
										if (categoryString.equals("OTHER")) {
											categoryString = "OTHERS";
										}
									}
									content.Categories.add(categoryString);
								}
							}
						} else if (name.equals("pubDate")) {
							try {
								String strDate = parser.nextText();
								Matcher m = _longYearPattern.matcher(strDate);
								if (m.find()) {
									content.pubDate = _sdfRss20Date.parse(strDate).getTime();
								} else {
									content.pubDate = _sdfRss20DateShortYear.parse(strDate).getTime();
								}
							} catch (ParseException e) {
								// 0 marks a missing or unreadable date. removeNoPubDateData later
								// drops such items for rss and RDF roots.
								content.pubDate = 0;
							}
						} else if (name.equals("guid")) {
							content.guid = parser.nextText();
						} else if (name.equals("scheduleDate")){
							try {
								String strDate = parser.nextText();
								content.scheduleDate = _sdfAvexScheduleDate.parse(strDate).getTime();
							} catch (ParseException e) {
								// Long.MAX_VALUE marks an unreadable schedule date. Because it is
								// above 0, SaveDatabase still stores it as the row's pubDate.
								content.scheduleDate = Long.MAX_VALUE;
							}
						} else if (name.equals("scheduleTime")){
							content.scheduleTime = parser.nextText();
						}
					} else if (ns.equals("http://purl.org/dc/elements/1.1/")) {
						if (name.equals("date")) {
							try {
								// toRfc822Offset makes ISO 8601 values ending in Z or ±hh:mm
								// readable by the Z pattern. A value without seconds or offset
								// still fails and gives 0.
								content.pubDate = _sdfRss10Date.parse(toRfc822Offset(parser.nextText())).getTime();
							} catch (ParseException e) {
								content.pubDate = 0;
							}
						}
					} else if (ns.equals("http://search.yahoo.com/mrss/")) {
						if (name.equals("content")) {
							if (content.mediaContent == null) {
								String type = parser.getAttributeValue("", "type");
								// Only JPEG, PNG and GIF media:content elements are taken, and the
								// first such element wins.
								if (type != null && (type.equals("image/jpeg") || type.equals("image/png") || type.equals("image/gif"))) {
									content.mediaContent = parser.getAttributeValue("", "url");
								}
							}
						} else if (name.equals("thumbnail")) {
							if (content.mediaThumbnail == null) {
								content.mediaThumbnail = parser.getAttributeValue("", "url");
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("item") && content != null) {
					rssContents.add(content);
					content = null;
				}
				break;
			}

			eventType = parser.next();
		}
		// The document ended before its root element closed: the feed was cut short.
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

		// Runs backwards so remove(i) does not shift items not yet visited. An item survives only
		// if it has at least one category that is not null, empty or "ALL", so items with no
		// usable category element are dropped.
		if (categorySplitter instanceof AvexScheduleCategorySplitter) {
			// すべてのAvex RSSコンテンツにおいて何もカテゴリがないものを削除する
			for (int i = rssContents.size() - 1; i >= 0; i--) {
				RssContent rss = rssContents.get(i);
				int count = 0;
				for (String category: rss.Categories) {
					if (category != null && !"".equals(category) && !"ALL".equals(category)) count++;
				}

				if (count == 0) rssContents.remove(i);
			}
		}

		return rssContents;
	}

	/**
	 * ATOMコンテンツをRssContentsに変換
	 * @param parser
	 * @param categorySplitter カテゴリー分割インスタンス
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private ArrayList<RssContent> parseAtomContent(XmlPullParser parser, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException{
		ArrayList<RssContent> rssContents = new ArrayList<RssContent>();

		int eventType = parser.getEventType();
		RssContent content = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("entry")) {
					content = new RssContent();
				} else if (content != null) {
					if (name.equals("title")) {
						content.title = parser.nextText();
					} else if (name.equals("link")){
						content.link = parser.getAttributeValue("", "href");
					} else if (name.equals("description")) {
						content.description = parser.nextText();
					} else if (name.equals("published")) {
						try {
							content.pubDate =  _sdfAtomDate.parse(toRfc822Offset(parser.nextText())).getTime();
						} catch (ParseException e) {
							content.pubDate = 0;
						}
					} else if(name.equals("thumbnail")) {
						if (content.mediaThumbnail == null) {
							content.mediaThumbnail = parser.getAttributeValue("", "url");
						}
					} else if(name.equals("category")) {
						String aValue = parser.getAttributeValue("", "label");
						if (aValue != null) {
							content.Categories.add(aValue);
						}
						else {
							aValue = parser.getAttributeValue("", "term");
							if (aValue != null) {
								content.Categories.add(aValue);
							}
						}
					} else if (name.equals("id")) {
						content.guid = parser.nextText();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("entry") && content != null) {
					rssContents.add(content);
					content = null;
				}
				break;
			}

			eventType = parser.next();
		}
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

		return rssContents;
	}

	/**
	 * Photo用コンテンツのパースを行う
	 * @param parser
	 * @param categorySplitter
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private ArrayList<RssContent> parsePhotoContent(XmlPullParser parser, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException{
		ArrayList<RssContent> photoContents = new ArrayList<RssContent>();

		int eventType = parser.getEventType();
		RssContent content = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("album")) {
					content = new RssContent();
				} else if (name.equals("album_cd")) {
					content.album_cd = parser.nextText();
				} else if (name.equals("album_name")) {
					content.Categories.add(parser.nextText());
				} else if (name.equals("image_url")) {
					content.thumbnail_image_url = parser.nextText();
				} else if (name.equals("album_comment1")) {
					content.album_comment1 = parser.nextText();
				} else if (name.equals("album_comment2")) {
					content.album_comment2 = parser.nextText();
				} else if (name.equals("photo")) {
						// The inner loop starts on the photo start tag itself, which matches no
						// child name. It stops on the photo end tag, and the outer next() then
						// moves past that tag.
						boolean isLoop = true;
						while (isLoop) {
							String photoChildTag = parser.getName();
							switch (eventType) {
								case XmlPullParser.START_TAG:
									if (photoChildTag.equals("photo_cd")) {
										String photo_cd = parser.nextText();
										content.title = photo_cd;
										content.guid = photo_cd;
									} else if (photoChildTag.equals("image_url")){
										content.mediaContent = parser.nextText();
									} else if (photoChildTag.equals("photo_caption")){
										content.photo_caption = parser.nextText();
									} else if (photoChildTag.equals("pubDate")) {
										try {
											// Photo dates accept only the four-digit-year format.
											// A failure gives 0, and photo lists are not pruned
											// for it.
											content.pubDate = _sdfRss20Date.parse(parser.nextText()).getTime();
										} catch (ParseException e) {
											content.pubDate = 0;
										}
									}
									break;
								case XmlPullParser.END_TAG:
									if (parser.getName().equals("photo") && content != null) {
										photoContents.add(content);

										// この時点で子の値がフィールド(Pubdateなし)に格納されているので、写真1枚単位の情報として再作成する。
										RssContent rContent = new RssContent();
										rContent.title			   = content.title;
										rContent.link	  		   = content.link;
										rContent.description 	   = content.description;
										rContent.scheduleDate	   = content.scheduleDate;
										rContent.mediaThumbnail    = content.mediaThumbnail;
										rContent.Categories        = content.Categories;
										rContent.album_cd		   = content.album_cd;
										rContent.thumbnail_image_url = content.thumbnail_image_url;
										rContent.album_comment1    = content.album_comment1;
										rContent.album_comment2    = content.album_comment2;

										content = new RssContent();
										content.title = 			 rContent.title;
										content.link =  		     rContent.link;
										content.description = 	     rContent.description;
										content.scheduleDate = 		 rContent.scheduleDate;
										content.mediaThumbnail = 	 rContent.mediaThumbnail;
										content.Categories = 		 rContent.Categories;
										content.album_cd = 		     rContent.album_cd;
										content.thumbnail_image_url =rContent.thumbnail_image_url;
										content.album_comment1 = 	 rContent.album_comment1;
										content.album_comment2 = 	 rContent.album_comment2;

										isLoop = false; // whilt文を抜ける。
									}
									break;
							}
							if (isLoop) eventType = parser.next();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Photos were already added at their own end tags, so an album with no photo
					// elements yields nothing.
					if (parser.getName().equals("album") && content != null) {
						content = null;
					}
					break;
			}
			eventType = parser.next();
		}
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

		return photoContents;
	}

	/**
	 * 解析済のRSSコンテンツをに変換、DBに保存する
	 * @param http
	 * @param feedUrl
	 * @param rssContents
	 * @param isSquare
	 * @return 新しく追加されたRSSアイテムの数
	 */
	@SuppressWarnings("unused")
	private int SaveDatabase(HttpClient http, String feedUrl,  ArrayList<RssContent> rssContents, boolean isSquare){

		// RSSデータのインスタンスを取得
		RssData rssData = RssData.getInstance(_context, new String[] {feedUrl}, new String[] {_dataSourceType});

		// フィルタを作る
		RssFilter rssFilter = RssFilter.create(feedUrl);

		// サムネイルのサイズを取得
		int thumbnailSize = 1;
		// Without a context the thumbnail size falls back to 1 pixel.
		if (_context != null) {
			thumbnailSize = _context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size);
		}

		int insertCount = 0;
		List<String> guids = new ArrayList<String>();
		for (int i = 0; i < rssContents.size(); i++) {
			RssContent item = rssContents.get(i);
			// フィルタに引っかかったら何もせずに次に移る
			if (rssFilter.isFilter(item)) continue;

			String guid;
			// Items without a guid are keyed by their pubDate text, so two guid-less items with
			// the same pubDate share one key.
			if (item.guid != null) {
				guid = rssData.createUniqueString(item.guid);
			} else {
				guid = rssData.createUniqueString(Long.toString(item.pubDate));
			}
			guids.add(guid);

			ContentValues values = new ContentValues();
			values.put(Field.title.name(), item.title);
			values.put(Field.link.name(), item.link);
			values.put(Field.description.name(), item.description);
			// For schedule items the schedule date goes into pubDate and the feed date into
			// schedulePubDate. Other items store their feed date as pubDate.
			if (item.scheduleDate > 0) {
				values.put(Field.pubDate.name(), item.scheduleDate);
				values.put(Field.schedulePubDate.name(), item.pubDate);
			}else {
				values.put(Field.pubDate.name(), item.pubDate);
			}
			values.put(Field.scheduleTime.name(), item.scheduleTime);
			values.put(Field.guid.name(), guid);

			boolean isUpdate = false;

			// 保存項目取得
			String image_url = null, image_local_path = null, thumbnail_image_url = null;
			boolean isThumb = false;

			// 既にDBに保存されているか調べる
			Cursor cursor = rssData.selectWithGUID(guid);
			try {
				// Only the first matching row is read. Its _id goes into values so the later
				// update targets it, and its stored URLs and thumbnail presence decide whether
				// images are fetched again.
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					isUpdate = true;

					// 古いURLを取得する
					image_url = cursor.getString(cursor.getColumnIndex(Field.image_url.name()));
					image_local_path = cursor.getString(cursor.getColumnIndex(Field.image_local_path.name()));
					thumbnail_image_url = cursor.getString(cursor.getColumnIndex(Field.thumbnail_url.name()));

					if (cursor.isNull(cursor.getColumnIndex(Field.thumbnail.name())) == false) {
						isThumb = true;
					}

					long id = cursor.getLong(cursor.getColumnIndex(Field._id.name()));
					values.put(Field._id.name(), id);
				}
			} finally {
				cursor.close();
			}

			// Example: "a<br/>b<p>c</p>\n\n" becomes "a\nb<p>c</p>\n\n", then "a\nbc\n\n", then
			// "a\nbc\n", and after trim "a\nbc".
			if (item.description != null) {
				Matcher matcher = _brTagPattern.matcher(item.description);
				String text = matcher.replaceAll("\n");
				matcher = _allTagPattern.matcher(text);
				text = matcher.replaceAll("");

				matcher = _lfPattern.matcher(text);
				values.put("description_plane", matcher.replaceAll("\n").trim());
			}

			//保存するアイテムにサムネイル画像URLがある場合
			if (item.mediaThumbnail != null && item.mediaThumbnail.length() > 0){
				// The thumbnail is fetched again only when none is stored or its URL changed.
				// Otherwise values carries no thumbnail columns for this item.
				if(isThumb == false || thumbnail_image_url == null || thumbnail_image_url.equals(item.mediaThumbnail) == false){
					//保存項目にサムネイル画像URLを保存
					values.put(Field.thumbnail_url.name(), item.mediaThumbnail);

					//ダウンロードしてDB保存
					if (_isDownloadImageOnSave) {
						try {
							// Square mode stores a resized PNG from createThumbnail. Otherwise the
							// downloaded bytes are stored unchanged. Any failure writes null into
							// the thumbnail column.
							if(isSquare == true){
								byte[] thumbnail = createThumbnail(http.getBinary(item.mediaThumbnail), thumbnailSize, isSquare, isTrim());
								values.put(Field.thumbnail.name(),  thumbnail);
							}else{
								values.put(Field.thumbnail.name(), http.getBinary(item.mediaThumbnail));
							}
						} catch (HttpNetworkException | IllegalArgumentException e){
							//保存項目をNULLにする
							values.putNull(Field.thumbnail.name());
						}
					}
				}
			}

			String target_image_url = null;

			//.mediaContentまたは.descriptionに<img>が含まれる
			boolean isImg = true;
			// The main image comes from the media:content URL if present, otherwise from the first
			// img tag in the description. With neither, both image columns are written as null.
			if (item.mediaContent != null && item.mediaContent.length() > 0){
				target_image_url = item.mediaContent;
			} else if (item.description == null) {
				isImg = false;
			} else {
				Matcher matcher = _imgTagPattern.matcher(item.description);
				if (matcher.find()) {
					target_image_url = matcher.group(1);
				} else {
					isImg = false;
				}
			}

			//.mediaContentまたは.descriptionに<img>が含まれる
			if(isImg){
				values.put(Field.image_url.name(), target_image_url);
				// Bytes are fetched only when downloading is on and the stored row lacks an image
				// URL or a local file, or its URL differs. Otherwise only image_url is written.
				if (_isDownloadImageOnSave &&
						(image_url == null || image_local_path == null || image_url.equals(target_image_url) == false)) {
					try {
						byte[] imageData  = http.getBinary(target_image_url);

						//サムネイル画像データがないのかを調べる
						boolean bNoThm = false;

						if(item.mediaThumbnail == null || item.mediaThumbnail.length() <= 0){
							bNoThm = true;
						}

						values.putNull(Field.image_local_path.name());
						try {
							// Every download gets a new random file name under files/rss_image.
							File file = new File(_context.getFilesDir() + "/rss_image", UUID.randomUUID().toString());
							file.getParentFile().mkdirs();
							try (FileOutputStream out = new FileOutputStream(file)) {
								out.write(imageData);
							}
							Log.d(TAG, String.format("store file %s", file.toString()));

							// If writing fails, image_local_path is stored as null, but the thumbnail is
							// still made from the downloaded bytes.
							values.put(Field.image_local_path.name(), file.toString());
						} catch (FileNotFoundException e) {
							//write失敗かな
						} catch (IOException e) {
							//write失敗かな
						}

						// The main image becomes the thumbnail only when the item has no
						// mediaThumbnail. Undecodable data leaves the thumbnail null.
						if(bNoThm){
							try {
								byte[] thumbnail = createThumbnail(imageData, thumbnailSize, isSquare, isTrim());
								values.put(Field.thumbnail.name(), thumbnail);
							} catch (IllegalArgumentException e) {
								values.putNull(Field.thumbnail.name());
							}
						}

					} catch (HttpNetworkException e){
						//保存項目をNULLにする
						values.putNull(Field.image_url.name());
						//保存項目をNULLにする
						values.putNull(Field.image_local_path.name());

						//サムネイル画像データがない場合のみ
						if(item.mediaThumbnail == null || item.mediaThumbnail.length() <= 0){
							//サムネイル作成失敗のためnull値を設定する
							values.putNull(Field.thumbnail.name());
						}
					}
				}
			}else {
				//保存項目をNULLにする
				values.putNull(Field.image_url.name());
				//保存項目をNULLにする
				values.putNull(Field.image_local_path.name());
			}

			// フォトの場合のみ追加のコンテントを用意
			ContentValues childValues = null;
			// For the Photo type the caption goes into the row, and album-level values go into
			// childValues for insert or update. The album thumbnail is built only from a valid
			// URL, and is null when the URL is empty or invalid or the fetch or decode fails. It
			// is fetched once per photo row, even when photos share an album.
			if(DATA_SOURCE_TYPE_PHOTO.equals(_dataSourceType)){
				values.put(Field.photo_caption.name(), item.photo_caption);

				childValues = new ContentValues();
				childValues.put("thumbnail_image_url", item.thumbnail_image_url);

				try {
					if(item.thumbnail_image_url != null && !"".equals(item.thumbnail_image_url)){
						if(URLUtil.isValidUrl(item.thumbnail_image_url) ){
							byte[] albumImgBytes  = http.getBinary(item.thumbnail_image_url);
							childValues.put("album_thumbnail", createThumbnail(albumImgBytes, thumbnailSize, isSquare, isTrim()));
						}else{
							childValues.putNull("album_thumbnail");
						}
					}else{
						childValues.putNull("album_thumbnail");
					}
				} catch (HttpNetworkException | IllegalArgumentException e) {
					childValues.putNull("album_thumbnail");
				}
				childValues.put("album_comment1", item.album_comment1);
				childValues.put("album_comment2", item.album_comment2);
			}

			// Passes the item's categories and its position i in the parsed list, where filtered
			// items still take up positions. Only inserts raise the returned count.
			if(isUpdate){
				rssData.update(values, item.Categories.toArray(new String[0]), i, childValues);
			}
			else{
				rssData.insert(values, item.Categories.toArray(new String[0]), i, childValues);
				insertCount++;
			}
		}

		// 存在しないGUIDをRSSテーブルから削除
		rssData.deleteRssItemNotInGuids(guids.toArray(new String[0]));

		try {
			// A ConcurrentModificationException here is swallowed, so the insert count is still
			// returned.
			rssData.notifyChange();
		} catch (ConcurrentModificationException e) {}

		return insertCount;
	}

	/**
	 * "2026-12-14T10:00:00.5+09:00" and "2026-12-14T01:00:00Z" become "2026-12-14T10:00:00+0900"
	 * and "2026-12-14T01:00:00+0000": fractional seconds are dropped and the offset is written
	 * in RFC 822 form.
	 */
	private static String toRfc822Offset(String date) {
		return date.trim().replaceFirst("\\.[0-9]+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
	}

	/**
	 * An undecodable source throws IllegalArgumentException, which every caller treats as a
	 * thumbnail failure. Output is always PNG, and Android ignores the quality argument for PNG.
	 * Both bitmaps are recycled after compression, so neither may be used afterwards.
	 */
	private static byte[] createThumbnail(byte[] src, int thumbnailSize, boolean isSquare, boolean isTrim) {
		byte[] thumbnail = null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);
		if (bitmap == null) throw new IllegalArgumentException("undecodable image");

		Bitmap bitmapThumbnail = ThumbnailGenerater.create(bitmap, thumbnailSize, isSquare, isTrim);

		ByteArrayOutputStream thumbnailOut = new ByteArrayOutputStream();
		bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 90, thumbnailOut);
		thumbnail = thumbnailOut.toByteArray();

		bitmap.recycle();
		bitmapThumbnail.recycle();

		return thumbnail;
	}

	/**
	 * 指定されたGUIDから当てはまるフィードの画像を取得する。
	 * @param context
	 * @param feedUrls
	 * @param guid
	 * @return
	 */
	public static byte[] downloadImage(Context context, String[] feedUrls, String guid) {
		Cursor cursor = null;
		byte[] thumbnail = null;
		try {
			cursor = RssData.getInstance(context, feedUrls).selectWithGUID(guid);
			if (cursor.moveToFirst() == false) return null;
			// Thumbnails are trimmed for a Photo feed, by the type that its last update stored.
			boolean trim = DATA_SOURCE_TYPE_PHOTO.equals(RssData.getInstance(context, feedUrls).getFeedType(feedUrls[0]));

			ContentValues values = new ContentValues();
			long id = cursor.getLong(cursor.getColumnIndex(Field._id.name()));
			values.put(Field._id.name(), id);

			HttpClient http = new HttpClient();

			String thumbnailUrl;
			String img_url;
			thumbnailUrl = cursor.getString(cursor.getColumnIndex(Field.thumbnail_url.name()));
			img_url =  cursor.getString(cursor.getColumnIndex(Field.image_url.name()));

			int thumbnailSize = 1;
			if (context != null) {
				thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size);
			}
			// A failed thumbnail fetch or decode clears both the thumbnail blob and thumbnail_url.
			if (TextUtils.isEmpty(thumbnailUrl) == false) {
				try {
					thumbnail = createThumbnail(http.getBinary(thumbnailUrl), thumbnailSize, false, trim);
					values.put(Field.thumbnail.name(), thumbnail);
				} catch (HttpNetworkException e){
					//保存項目をNULLにする
					values.putNull(Field.thumbnail.name());
					values.putNull(Field.thumbnail_url.name());
				} catch (IllegalArgumentException e) {
					values.putNull(Field.thumbnail.name());
					values.putNull(Field.thumbnail_url.name());
					Log.e(TAG, "Error while downloading thumbnail_image url=" + img_url, e);
				}
			}

			if (TextUtils.isEmpty(img_url) == false) {
				try {
					// Spaces become %20, and the full-width space becomes %E3%80%80, its UTF-8
					// bytes. Example: "a b.jpg" gives "a%20b.jpg". Other characters pass through
					// unchanged.
					String encoded = img_url.replaceAll(" ", "%20").replace("　", "%E3%80%80"); // 全角スペース
					byte[] imageData  = http.getBinary(encoded);

					//サムネイル画像データがないのかを調べる
					boolean bNoThm = false;

					if(TextUtils.isEmpty(thumbnailUrl)){
						bNoThm = true;
					}

					try {
						File file = new File(context.getFilesDir() + "/rss_image", UUID.randomUUID().toString());
						file.getParentFile().mkdirs();
						try (FileOutputStream out = new FileOutputStream(file)) {
							out.write(imageData);
						}
						Log.d(TAG, String.format("store file %s", file.toString()));

						values.put(Field.image_local_path.name(), file.toString());
					} catch (FileNotFoundException e) {
						//write失敗かな
					} catch (IOException e) {
						//write失敗かな
					}

					// If this image cannot be decoded, the IllegalArgumentException handler below
					// also nulls image_url and image_local_path, replacing the path put above.
					if(bNoThm){
						thumbnail = createThumbnail(imageData, thumbnailSize, false, trim);
						values.put(Field.thumbnail.name(), thumbnail);
					}

				} catch (HttpNetworkException e){
					//保存項目をNULLにする
					values.putNull(Field.image_url.name());
					//保存項目をNULLにする
					values.putNull(Field.image_local_path.name());

					//サムネイル画像データがない場合のみ
					if(TextUtils.isEmpty(thumbnailUrl)){
						//サムネイル作成失敗のためnull値を設定する
						values.putNull(Field.thumbnail.name());
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error while downloading image url=" + img_url, e);
					//保存項目をNULLにする
					values.putNull(Field.image_url.name());
					//保存項目をNULLにする
					values.putNull(Field.image_local_path.name());
					if(TextUtils.isEmpty(thumbnailUrl)){
						values.putNull(Field.thumbnail.name());
					}
				}
			}
			// values carries the row's _id read from the cursor.
			RssData.getInstance(context, feedUrls).update(values);
			RssData.getInstance(context, feedUrls).notifyChange();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return thumbnail;
	}

	/**
	 * Runs backwards so remove(i) does not skip items. A null list is returned as is.
	 */
	private ArrayList<RssContent> removeNoPubDateData(ArrayList<RssContent> rssContents) {
		if (rssContents != null) {
			for (int i = rssContents.size() - 1; i >= 0; i--) {
				RssContent rss = rssContents.get(i);
				if (rss.pubDate == 0) {
					rssContents.remove(i);
				}
			}
		}

		return rssContents;
	}

	/**
	 * RSSコンテンツクラス<br>
	 * 名称・説明・リンク・画像など一つのニュースのパラメータを持つ。
	 */
	private static class RssContent {
		String title;
		String link;
		String description;
		String guid;
		long pubDate;
		long scheduleDate = 0;
		String mediaContent;
		String mediaThumbnail;
		ArrayList<String> Categories = new ArrayList<String>();
		String scheduleTime;
		String album_cd = null;
		String thumbnail_image_url = null;
		String album_comment1 = null;
		String album_comment2 = null;
		String photo_caption  = null;
	}

	/**
	 * 解析前のRSS URLからフィルターを生成する親クラス
	 * @see RssFilter#create(String)
	 */
	private static class RssFilter {

		/**
		 * 解析前のRSS URLからRssFilterのサブクラスを生成する。
		 * @param feedUrl
		 * @return 生成されたRssFilterのサブクラス
		 */
		static RssFilter create(String feedUrl) {
			if (feedUrl.startsWith("http://feedblog.ameba.jp/rss/ameblo/") ||
				feedUrl.startsWith("http://rssblog.ameba.jp/")) {
				return new AmebaBlogRssFilter();
			} else if (AvexRssUtils.PATTERN_AVEX_SCHEDULE.matcher(feedUrl).find()) {
				return new AvexScheduleRssFilter();
			}

			return new RssFilter();
		}

		protected RssFilter() {}

		/**
		 * 指定したRssContentがフィルタを通すのかを返す。
		 * @param content
		 * @return 引っかかったらtrue通過したらfalse
		 */
		boolean isFilter(RssContent content) { return false; } 
	}

	/**
	 * Avexスケジュール用のフィルター
	 */
	private static class AvexScheduleRssFilter extends RssFilter {

		@Override
		boolean isFilter(RssContent content) {
			// Exact, case-sensitive matches on the stored category strings.
			return content.Categories.contains("MOBILE")
					|| content.Categories.contains("EVENT REPORT");
		}
	}

	/**
	 * AmebaブログURL用のフィルター
	 */
	private static class AmebaBlogRssFilter extends RssFilter {

		@Override
		boolean isFilter(RssContent content) {
			// Case-sensitive prefix check. An item with a null title passes.
			return (content.title != null && content.title.startsWith("PR:"));
		}

	}

	/**
	 * RSSカテゴリー分割の親クラス<br>
	 * {@link AvexScheduleCategorySplitter}でオーバライトして使う
	 * @see RssCategorySplitter#create(String, Context)
	 */
	private static class RssCategorySplitter {
		/**
		 * Static and overwritten by every create call, so every splitter sees the context of the
		 * most recent create.
		 */
		protected static Context _context;

		/**
		 * フィードURLから RssCategorySplitterのサブクラスを生成する。
		 * @param feedUrl
		 * @return {@link RssCategorySplitter#split(String)}で"ALL"や他カテゴリー等が帰る
		 */
		static RssCategorySplitter create(String feedUrl, Context context) {
			_context = context;
			if (AvexRssUtils.PATTERN_AVEX_SCHEDULE.matcher(feedUrl).find()) {
				return new AvexScheduleCategorySplitter();
			}
			return new RssCategorySplitter();
		}

		protected RssCategorySplitter() {}

		/**
		 * 分割して追加されたカテゴリーのテキストから指定カテゴリーのテキストを返す。
		 * @param categoryString
		 * @return
		 */
		String[] split(String categoryString) {
			// String.split drops trailing empty strings: "a/b/" gives "a" and "b", while "" gives
			// one empty string.
			return categoryString.split("/");
		}
	}

	/**
	 * Avexスケジュール用のカテゴリー分割
	 */
	@SuppressWarnings("unused")
	private static class AvexScheduleCategorySplitter extends RssCategorySplitter {
		protected AvexScheduleCategorySplitter() {}

		@Override
		String[] split(String categoryString) {
			MultipleLanguagesManager.getInstance(_context);
			// Each category element yields "ALL" plus its whole text, unsplit, and both then go
			// through the ORIGINAL_CATEGORIES check in parseRssContent.
			return new String[]{
					"ALL",
					categoryString
			};
		}
	}

	/**
	 * サムネイルをトリミングするかを取得する。
	 * @return
	 */
	private boolean isTrim(){
		boolean isTrim = false;

		// Trimming is on only for the Photo source type.
		if(DATA_SOURCE_TYPE_PHOTO.equals(_dataSourceType)){
			isTrim = true;
		}

		return isTrim;
	}
}
