/*
 * Downloads a disc list XML feed over HTTP, parses it with a pull parser into a tree of inner
 * holder objects (document, disc groups, packages, site lists), and writes every package into the
 * album table through AvexMusicData. Albums with new codes are inserted and known codes are
 * updated. execute runs the whole path on the calling thread and returns how many albums were
 * newly inserted; executeAsync runs the same call on an AsyncTask and hands that count to a
 * listener. When the load-other flag is set, each stored album's code then drives a per-disc
 * detail download and a music list download.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexDiscListDownloadTask {
	private static final String TAG = AvexDiscListDownloadTask.class.getSimpleName();

	/**
	 * Both flags are only set through the public constructor, which passes these false defaults,
	 * so by default neither images nor related per-disc data are loaded.
	 */
	private static final boolean DEFAULT_LOAD_IMAGE = false;
	private static final boolean DEFAULT_LOAD_OTHER = false;
	
	
	/**
	 * 非同期実行の終了時に結果を返してくれる
	 */
	public interface OnExecuteAsyncFinishedListener{
		/**
		 * result is the number of albums newly inserted by execute; it is 0 when the list download
		 * failed or the feed did not parse.
		 */
		void onFinished(int result);
	}

	private Context _context;
	private boolean _loadImage;
	private boolean _loadOther;
	private String[] _downloadSiteNames;
	/**
	 * Date-only pattern with Locale.US, so digit parsing does not depend on the device locale; the
	 * constructor switches it to UTC. It is a per-instance SimpleDateFormat, which is not
	 * thread-safe, so one task object should not parse on two threads at once.
	 */
	private final SimpleDateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	private AvexDiscListDownloadTask(Context context, String[] downloadSiteNames, boolean loadImage, boolean loadOther){
		_context = context;
		_loadImage = loadImage;
		_downloadSiteNames = downloadSiteNames;
		_loadOther = loadOther;

		// Without UTC, a parsed date would become local midnight, and the same feed would store
		// different release_date timestamps on devices in different zones.
		final TimeZone tz = TimeZone.getTimeZone("UTC");
		releaseDateFormat.setTimeZone(tz);

	}

	public AvexDiscListDownloadTask(Context context, String[] downloadSiteNames){
		this(context, downloadSiteNames, DEFAULT_LOAD_IMAGE, DEFAULT_LOAD_OTHER);
	}
	
	/**
	 * Does the network and database work on the calling thread. It returns the count of newly
	 * inserted albums; a network failure while fetching the list is logged and leaves the count at
	 * 0.
	 */
	public int execute(final String url) {
		Log.d(TAG, "execute url=" + url);
		
		int numNewRecord = 0;

		try {
			//disc_list.xmlのダウンロードと保存
			HttpClient httpClient = new HttpClient();
			// The whole feed is held in memory first, so the timing logged below covers parsing
			// only, not the download.
			byte[] xml = httpClient.getBinary(url);
			long parseStartTime = System.currentTimeMillis();
			DiscographyXML discContents = parse(new ByteArrayInputStream(xml));
			long parseEndTime = System.currentTimeMillis();
			Log.d(TAG, "parsed disc_list.xml time=" + (parseEndTime - parseStartTime));
			// A feed that does not parse saves nothing, so the stored disc list stays as it was.
			if (discContents == null) return 0;
			
			numNewRecord = saveDatabase(url, httpClient, discContents, _loadImage);

			//disc_list.xmlのロードが終わったらcodeごとに関連データをとる
			if(_loadOther) this._loadOther(url);
		} catch (HttpNetworkException e) {
			Log.e(TAG, "error while get disc_list.xml", e);
		}
		
		return numNewRecord;
	}
	
	/**
	 * The per-disc URL is derived by text replacement: a list URL ending in disc_list.xml with
	 * code ABC becomes one ending in disc/ABC.xml. If the URL lacks that substring, replace leaves
	 * it unchanged. Both tasks are built once and reused for every album row, and the cursor is
	 * closed in finally even if a task throws.
	 */
	private void _loadOther(final String url){
		//関連データをまとめてダウンロード
		AvexDiscDetailDownloadTask discDetailTask = new AvexDiscDetailDownloadTask(_context,_downloadSiteNames );
		AvexMusicListDownloadTask musicTask = new AvexMusicListDownloadTask(_context,_downloadSiteNames );
		Cursor c = AvexMusicData.getInstance(_context).selectAlbums(-1, 255, null);
		try{
			for(int i = 0 ; i < c.getCount(); i++){
				c.moveToPosition(i);
				String code = c.getString(c.getColumnIndex(MusicData.AlbumField.code.getName()));
				String disc_url = url.replace("disc_list.xml", "disc/" + code + ".xml");
				String music_url = Util.createMusicURL(url, code);
				discDetailTask.execute(code,disc_url);
				musicTask.execute(code, music_url);
			}
		}finally{
			c.close();
		}
	}
	
	/**
	 * The listener is called in onPostExecute, on the main thread; passing null runs the download
	 * without any callback.
	 */
	public void executeAsync(final String url, final OnExecuteAsyncFinishedListener onFinishedListener){
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg) {
				return AvexDiscListDownloadTask.this.execute(url);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(onFinishedListener != null) onFinishedListener.onFinished(result);
			};
		}.execute();
	}

	/**
	 * Parse errors are logged and yield null instead of an exception.
	 */
	private DiscographyXML parse(InputStream is) {
		// A null encoding lets the parser take the encoding from the XML declaration. A feed that
		// is cut short ends up here too, through the exception thrown at the end of the inner
		// parse.
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);
			return parse(parser);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error while parsing disc_list.xml", e);
		} catch (IOException e) {
			Log.e(TAG, "error while parsing disc_list.xml", e);
		}
		
		return null;
	}

	/*
	 * XMLドキュメントを解析する
	 */
	private DiscographyXML parse(XmlPullParser parser) 
	throws XmlPullParserException, IOException {

		// Each nested loop below starts on the START_TAG that opened it (re-read with
		// getEventType) and keeps calling next() until its own closing tag. The enclosing loop's
		// next() then steps past that closing tag. Because inner loops consume their children,
		// image_url and release_date inside a package fill the package, not its group.
		int eventType = parser.getEventType();
		DiscographyXML discography = null;
		
		String tag;
		List<DiscographyXMLDiscGroup> discGroupList = null;
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				// A new DiscographyXML is created on every artist_name tag, so a second
				// artist_name discards the earlier document.
				if(tag.equals("artist_name")){
					discography = new DiscographyXML();
					discography.artistName = parser.nextText();
				}
				else if(tag.equals("lastBuildDate"))
					discography.lastBuildDate = parser.nextText();
				else if(tag.equals("disc_group")){
					if(discGroupList == null){
						discGroupList = new ArrayList<DiscographyXMLDiscGroup>();
					}
					
					List<DiscographyXMLDiscGroupPackage> discGroupPackageList = null;
					DiscographyXMLDiscGroup discGroup = null;
					List<DiscographyXMLDiscGroupPackageSiteList> discGroupPackageSiteList = null;
					List<DiscographyXMLDiscGroupPackageDownloadSiteList> discGroupPackageDownloadSiteList = null;
					// The current event is still the disc_group START_TAG, so the first pass
					// creates discGroup; that tag name matches none of the fields.
					eventType = parser.getEventType();
					boolean isDiscGroupLoop = true;
					while( isDiscGroupLoop ){
						switch( eventType ){
						case XmlPullParser.START_TAG:
							if(discGroup == null){
								discGroup = new DiscographyXMLDiscGroup();
							}
							tag = parser.getName();
							if(tag.equals("group_cd")){
								String groupCd = parser.nextText();
								// Only the group code is trimmed; the other text fields are stored
								// exactly as read.
								discGroup.groupCd = groupCd == null ? null : groupCd.trim();
							}
							else if(tag.equals("group_name"))
								discGroup.groupName = parser.nextText();
							else if(tag.equals("image_url"))
								discGroup.imageUrl = parser.nextText();
							else if(tag.equals("group_comment1"))
								discGroup.groupComment1 = parser.nextText();
							else if(tag.equals("group_comment2"))
								discGroup.groupComment2 = parser.nextText();
							else if(tag.equals("release_date")){
								try {
									// nextText returns the element text and leaves the parser on
									// its end tag. Unparsable text gives 0, the same value a
									// missing element leaves.
									discGroup.releaseDate = releaseDateFormat.parse(parser.nextText()).getTime();
								} catch (ParseException e) {
									discGroup.releaseDate = 0;
								} // UTC時刻でタイムスタンプを取得
							}
							else if(tag.equals("group_type"))
								discGroup.groupType = parser.nextText();
							else if(tag.equals("group_type_cd")){
								String groupTypeCd = parser.nextText();
								// An empty element becomes "90", a non-empty value is trimmed, and
								// a missing element leaves groupTypeCd null.
								if("".equals(groupTypeCd)) discGroup.groupTypeCd ="90";
								else if(groupTypeCd != null) discGroup.groupTypeCd = groupTypeCd.trim();
							}
							else if(tag.equals("is_newrelease"))
								discGroup.isNewrelease = parser.nextText();
							else if(tag.equals("disp_seq"))
								discGroup.dispSeq = parser.nextText();
							else if(tag.equals("link"))
								discGroup.link = parser.nextText();
							else if(tag.equals("package")){
								// This list collects every package of the current group; it is
								// handed to the group and reset at the disc_group end tag.
								if(discGroupPackageList == null){
									discGroupPackageList = new ArrayList<DiscographyXMLDiscGroupPackage>();
								}

								DiscographyXMLDiscGroupPackage discGroupPackage = null;
								eventType = parser.getEventType();
								boolean isDiscGroupPackageLoop = true;
								while(isDiscGroupPackageLoop){
									switch(eventType){
									case XmlPullParser.START_TAG:
										if(discGroupPackage == null){
											discGroupPackage = new DiscographyXMLDiscGroupPackage();
										}
										tag = parser.getName(); 
										if(tag.equals("image_url")){
											discGroupPackage.imageUrl = parser.nextText();
										}
										else if(tag.equals("prd_name")){
											discGroupPackage.prdName = parser.nextText();
										}
										else if(tag.equals("prd_type")){
											discGroupPackage.prdType = parser.nextText();
										}
										else if(tag.equals("price")){
											try{
												// Empty or non-numeric text, for example "", throws
												// NumberFormatException and is stored as -1.
												discGroupPackage.price = Integer.parseInt(parser.nextText());
											}
											catch(NumberFormatException e){
												discGroupPackage.price = -1;
											}
										}
										else if(tag.equals("release_date")){
											try {
												discGroupPackage.releaseDate = releaseDateFormat.parse(parser.nextText()).getTime();
											} catch (ParseException e) {
												discGroupPackage.releaseDate = 0;
											}
										}
										else if(tag.equals("prd_cd")){
											discGroupPackage.prdCd = parser.nextText();
										}
										else if(tag.equals("package_comment1")){
											discGroupPackage.packageComment1 = parser.nextText();
										}
										else if(tag.equals("package_comment2")){
											discGroupPackage.packageComment2 = parser.nextText();
										}
										else if(tag.equals("siteList")){
											// The list is reset at each package end, so each
											// package gets its own list; two siteList elements in
											// one package append to the same list.
											if(discGroupPackageSiteList == null){
												discGroupPackageSiteList = new ArrayList<DiscographyXMLDiscGroupPackageSiteList>();
											}
											
											DiscographyXMLDiscGroupPackageSiteList entry = null;
											eventType  = parser.getEventType();
											boolean isSiteListLoop = true;
											while(isSiteListLoop){
												switch(eventType){
												case XmlPullParser.START_TAG:
													// The first START_TAG seen here is siteList itself,
													// which creates the entry that the first site then
													// fills; later entries start fresh after each site
													// end tag.
													if(entry == null){
														entry = new DiscographyXMLDiscGroupPackageSiteList();
													}
													tag = parser.getName();
													if(tag.equals("site_name")){
														entry.siteName = parser.nextText();
													}
													else if(tag.equals("site_url")){
														entry.siteUrl = parser.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													// Each closing site appends the entry built from the
													// site_name and site_url seen since the previous
													// one.
													if(parser.getName().equals("site")){
														discGroupPackageSiteList.add(entry);
														entry = null;
													}
													else if(parser.getName().equals("siteList")){
														isSiteListLoop = false;
													}
													break;
												}
												eventType = parser.next();
											}
										}
										else if(tag.equals("downloadSiteList")){
											if(discGroupPackageDownloadSiteList == null){
												discGroupPackageDownloadSiteList = new ArrayList<DiscographyXMLDiscGroupPackageDownloadSiteList>();
											}
											
											DiscographyXMLDiscGroupPackageDownloadSiteList entry = null;
											eventType = parser.getEventType();
											boolean isDownloadSiteListLoop = true;
											while(isDownloadSiteListLoop){
												switch(eventType){
												case XmlPullParser.START_TAG:
													// Same scheme as the siteList loop, with the extra
													// site_type field.
													if(entry == null){
														entry = new DiscographyXMLDiscGroupPackageDownloadSiteList();
													}
													tag = parser.getName();
													if(tag.equals("site_name")){
														entry.siteName = parser.nextText();
													}
													else if(tag.equals("site_url")){
														entry.siteUrl = parser.nextText();
													}
													else if(tag.equals("site_type")){
														entry.siteType = parser.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													if(parser.getName().equals("site")){
														discGroupPackageDownloadSiteList.add(entry);
														entry = null;
													}
													else if(parser.getName().equals("downloadSiteList")){
														isDownloadSiteListLoop = false;
													}
													break;
												}
												eventType = parser.next();
											}
										}
										break;
									case XmlPullParser.END_TAG:
										// Attaching and then nulling the two site lists keeps the
										// next package from inheriting them; a package without
										// such elements gets null.
										if(parser.getName().equals("package")){
											discGroupPackageList.add(discGroupPackage);
											discGroupPackage.siteList = discGroupPackageSiteList;
											discGroupPackageSiteList = null;
											discGroupPackage.downloadSiteList = discGroupPackageDownloadSiteList;
											discGroupPackageDownloadSiteList = null;
											isDiscGroupPackageLoop = false;
										}
										break;
									}
									eventType = parser.next();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// The group's packages are attached here, and the list is reset for
							// the next group.
							if(parser.getName().equals("disc_group")){
								discGroup.groupPackage = discGroupPackageList;
								discGroupPackageList = null;
								discGroupList.add(discGroup);
								isDiscGroupLoop = false;
							}
							break;
						}
						
						eventType = parser.next();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// Groups are attached only if an artist_name was seen first; otherwise parse
				// returns an empty document and every group is dropped.
				if(parser.getName().equals("disc_list") && discography != null){
					discography.discGroup = discGroupList;
				}
				break;
			}
			
			eventType = parser.next();
		}
		// The document ended before its root element closed: the feed was cut short.
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");
		
		// A well-formed feed without artist_name yields an empty document instead of null, so
		// execute still saves it and the album loop finds no groups.
		return discography != null ? discography : new DiscographyXML();
	}

	/**
	 * position runs across all groups in feed order: a first group with two packages and a second
	 * with one gives positions 0, 1 and 2. The caller's loadImage and httpClient are passed in,
	 * but this body reads neither. notifyAlbumChange runs once, after every write.
	 */
	private int saveDatabase(final String url, final HttpClient httpClient, final DiscographyXML discContents, boolean loadImage){
		int numNewRecord = 0;
		Log.d(TAG, "saveDatabase");
		AvexMusicData musicData = AvexMusicData.getInstance(_context);
		musicData.insertDiscList(discContents);

		// Every package becomes an album of this feed, in feed order; a known code is updated.
		if(discContents != null && discContents.discGroup != null){
			long position = 0;
			for(DiscographyXMLDiscGroup discGroup : discContents.discGroup){
				if(discGroup.groupPackage == null) continue;
				for(DiscographyXMLDiscGroupPackage discPackage : discGroup.groupPackage){
					DiscContent content = new DiscContent();
					content.artistName = discContents.artistName;
					content.prdName = discPackage.prdName;
					content.prdType = discPackage.prdType;
					content.prdCd = discPackage.prdCd;
					content.imageUrl = discPackage.imageUrl;
					content.prdComment = discPackage.packageComment1;
					content.releaseDate = discPackage.releaseDate;
					content.price = discPackage.price;
					content.packageTypeCd = discGroup.groupTypeCd;
					content.shareUrl = discGroup.link;
					content.position = position++;
					ContentValues values = content.toContentValues();
					values.put(MusicData.AlbumField.source_url.getName(), url);

					// Albums are matched by package code alone, so a code seen twice in one feed
					// updates the row inserted for its first occurrence.
					Cursor c = musicData.selectAlbumByCode(discPackage.prdCd);
					try{
						if(c.moveToFirst()){
							// The existing _id goes into the values for updateAlbum. The three
							// counters are removed so the zero defaults from toContentValues do
							// not overwrite counts already stored for this album.
							values.put(MusicData.AlbumField._id.getName(), c.getLong(c.getColumnIndex(MusicData.AlbumField._id.getName())));
							values.remove(MusicData.AlbumField.store_num.getName());
							values.remove(MusicData.AlbumField.download_store_num.getName());
							values.remove(MusicData.AlbumField.track_num.getName());
							musicData.updateAlbum(values);
						}else if(musicData.insertAlbum(values) >= 0){
							numNewRecord++;
						}
					}finally{
						c.close();
					}
				}
			}
		}
		musicData.notifyAlbumChange();
		return numNewRecord;
	}


	/**
	 * These holders are non-static inner classes, so each instance is tied to a task instance.
	 * parse fills their package-private fields directly.
	 */
	public class DiscographyXML{
		String artistName;
		String lastBuildDate;
		List<DiscographyXMLDiscGroup> discGroup;
	}
	
	public class DiscographyXMLDiscGroup{
		String groupCd;
		String groupName;
		String imageUrl;
		String groupComment1;
		String groupComment2;
		/**
		 * 0 when the element is missing or its date does not parse.
		 */
		long releaseDate;
		String groupType;
		String groupTypeCd;
		String isNewrelease;
		String dispSeq;
		String link;
		List<DiscographyXMLDiscGroupPackage> groupPackage;
	}
	
	public class DiscographyXMLDiscGroupPackage{
		String imageUrl;
		String prdName;
		String prdType;
		/**
		 * -1 when the text did not parse; 0 when the element is absent.
		 */
		int price;
		long releaseDate;
		String prdCd;
		String packageComment1;
		String packageComment2;
		List<DiscographyXMLDiscGroupPackageSiteList> siteList;
		List<DiscographyXMLDiscGroupPackageDownloadSiteList> downloadSiteList;
	}
	
	public class DiscographyXMLDiscGroupPackageSiteList{
		String siteName;
		String siteUrl;
	}

	public class DiscographyXMLDiscGroupPackageDownloadSiteList{
		String siteName;
		String siteUrl;
		String siteType;
	}
	/**
	 * Carries one package, plus group fields, into ContentValues. Fields that saveDatabase does
	 * not assign stay null and are written as null.
	 */
	private static class DiscContent{
		String artistName;
		String category;
		String mobileUrl;
		String genre;
		String prdName;
		String prdType;
		String prdCd;
		String imageUrl;
		String prdComment;
		long releaseDate;
		String online;
		int price;
		String packageTypeCd;
		String shareUrl;
		long position;
		String trial;
		byte[] image = null;

		/**
		 * The album type is derived from packageTypeCd by packagePrdTypeToAlbumType. The image
		 * column is put only when bytes exist. The counters start at 0 for inserts; saveDatabase
		 * removes them for updates.
		 */
		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(MusicData.AlbumField.type.getName(), AvexMusicData.packagePrdTypeToAlbumType(packageTypeCd));
			values.put(MusicData.AlbumField.name.getName(), prdName);
			values.put(MusicData.AlbumField.artist.getName(), artistName);
			values.put(MusicData.AlbumField.image_url.getName(), imageUrl);
			if(image != null) values.put(MusicData.AlbumField.image.getName(), image);
			values.put(MusicData.AlbumField.release_date.getName(), releaseDate);
			values.put(MusicData.AlbumField.description.getName(), prdComment); 
			values.put(MusicData.AlbumField.price.getName(), price);
			values.put(MusicData.AlbumField.code.getName(), prdCd);
			values.put(MusicData.AlbumField.url.getName(), mobileUrl);
			values.put(MusicData.AlbumField.store_num.getName(), 0);
			values.put(MusicData.AlbumField.download_store_num.getName(), 0);
			values.put(MusicData.AlbumField.track_num.getName(), 0);
			values.put(MusicData.AlbumField.original_type_code.getName(), packageTypeCd);
			values.put(MusicData.AlbumField.original_type.getName(), prdType);
			values.put(MusicData.AlbumField.position.getName(), position);
			values.put(MusicData.AlbumField.category.getName(), category);
			values.put(MusicData.AlbumField.trial.getName(), trial);
			values.put(MusicData.AlbumField.online.getName(), online);
			values.put(MusicData.AlbumField.share_url.getName(), shareUrl);
			values.put(MusicData.AlbumField.genre.getName(), genre);
			return values;
		}
		/**
		 * -1 is the same value parse uses for a price that does not parse.
		 */
		public void setPriceEmpty() {
			price = -1;
		}		
	}
}
