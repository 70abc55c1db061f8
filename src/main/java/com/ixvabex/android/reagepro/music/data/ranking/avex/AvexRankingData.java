/*
 * Downloads a ranking XML feed over HTTP, saves the raw bytes to a file under the app's files
 * directory, and parses the disc_list root into a list of RankingItem objects holding one string
 * per child tag. getInstance keeps one object per feed URL in a static map, so callers asking for
 * the same URL share its list. downloadXmlAndRebuildCache runs the chain of download, cache, parse
 * and swap. Until that succeeds once, getItemList returns the empty list made at construction. Any
 * network or parse failure leaves the current list in place and is reported only as false.
 */
package com.ixvabex.android.reagepro.music.data.ranking.avex;

import android.content.Context;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexRankingData {
	private static final String TAG = "RankingData";
	private static final boolean LOGD = false;
	
	/**
	 * Each field starts as an empty string, so a tag absent from the feed reads as empty rather
	 * than null. The trailing comments give the XML tag each field is filled from.
	 */
	public static class RankingItem {
		private String imageUrl = "";	// image_url
		private String mobileUrl = "";	// mobile_url
		private String prdName = "";	// prd_name
		private String packageTypeCd = "";	// package_type_cd
		private String prdType = "";	// prd_type
		private String price = "";	// price
		private String releaseDate = "";	// release_date
		private String prdCd = "";	// prd_cd
		private String prdComment = "";	// prd_comment
		private String tokuten = "";	// tokuten
		private String artistName = "";	// artist_name
		private String category = "";	// category
		private String trial = "";	// trial
		private String online = "";	// online
		private String shareUrl = "";	// share_url
		private String detailUrl = "";	// detail_url
		private String genre = "";	// genre
	
		public RankingItem() {}
	
		public String getImageUrl() { return imageUrl; }
		public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
		public String getMobileUrl() { return mobileUrl; }
		public void setMobileUrl(String mobileUrl) { this.mobileUrl = mobileUrl; }
		public String getPrdName() { return prdName; }
		public void setPrdName(String prdName) { this.prdName = prdName; }
		public String getPackageTypeCd() { return packageTypeCd; }
		public void setPackageTypeCd(String packageTypeCd) { this.packageTypeCd = packageTypeCd; }
		public String getPrdType() { return prdType; }
		public void setPrdType(String prdType) { this.prdType = prdType; }
		public String getPrice() { return price; }
		public void setPrice(String price) { this.price = price; }
		public String getReleaseDate() { return releaseDate; }
		public void setReleaseDate(String releaseDate) { this.releaseDate = releaseDate; }
		public String getPrdCd() { return prdCd; }
		public void setPrdCd(String prdCd) { this.prdCd = prdCd; }
		public String getPrdComment() { return prdComment; }
		public void setPrdComment(String prdComment) { this.prdComment = prdComment; }
		public String getTokuten() { return tokuten; }
		public void setTokuten(String tokuten) { this.tokuten = tokuten; }
		public String getArtistName() { return artistName; }
		public void setArtistName(String artistName) { this.artistName = artistName; }
		public String getCategory() { return category; }
		public void setCategory(String category) { this.category = category; }
		public String getTrial() { return trial; }
		public void setTrial(String trial) { this.trial = trial; }
		public String getOnline() { return online; }
		public void setOnline(String online) { this.online = online; }
		public String getShareUrl() { return shareUrl; }
		public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
		public String getDetailUrl() { return detailUrl; }
		public void setDetailUrl(String detailUrl) { this.detailUrl = detailUrl; }
		public String getGenre() { return genre; }
		public void setGenre(String genre) { this.genre = genre; }
	}

	private static final String CACHE_DIR = "_ranking_cache";
	/**
	 * Keyed by feed URL. Entries are never removed, so each instance lives as long as the class.
	 */
	private static Map<String, AvexRankingData> sInstances = new HashMap<String, AvexRankingData>();

	private Context mContext;
	private String mFeedUrl;
	private List<RankingItem> mItems = new ArrayList<RankingItem>();

	private AvexRankingData(Context context, String feedUrl){
		mContext = context;
		mFeedUrl = feedUrl;
		init();
	}

	/**
	 * The context is used only when the URL is first seen. Later calls with another context return
	 * the existing instance, which keeps the first context.
	 */
	public static AvexRankingData getInstance(Context context, String feedUrl) {
		AvexRankingData instance = sInstances.get(feedUrl);
		if (instance == null) {
			instance = new AvexRankingData(context, feedUrl);
			sInstances.put(feedUrl, instance);
		}
		return instance;
	}

	/**
	 * Returns the current list. A rebuild replaces it with a new list and leaves this one as it
	 * is, so a caller that kept an earlier result still holds whole items.
	 */
	public List<RankingItem> getItemList() {
		return mItems;
	}

	public boolean downloadXmlAndRebuildCache() {
		byte[] xmlData = downloadXml(mContext, mFeedUrl);
		// False when the download failed or the bytes did not parse as a disc_list feed; in both
		// cases mItems is untouched.
		return (xmlData == null) ? false : parseAndRebuildCache(new ByteArrayInputStream(xmlData));
	}

	private void init() {
	}
			
	/**
	 * Network errors are swallowed and give null. The bytes are written to the cache file before
	 * parsing, so a feed that later fails to parse is still saved, and the result of that write is
	 * ignored.
	 */
	private static byte[] downloadXml(Context context, String feedUrl) {
		byte[] xmlData = null;
		
		try {
			HttpClient httpClient = new HttpClient();
			xmlData = httpClient.getBinary(feedUrl);

			cacheXml(context, feedUrl, xmlData);
		} catch (HttpNetworkException e) {
		}
		return xmlData;
	}
	
	private boolean parseAndRebuildCache(InputStream inputStream) {
		boolean isCompleted = false;

		// An empty list counts as success and replaces the current one. Only null, from a parse
		// failure or a wrong root, is refused.
		List<RankingItem> weapons = parse(inputStream);

		if (weapons != null) {
			rebuildCache(weapons);
			isCompleted = true;
		}

		return isCompleted;
	}
	
	private List<RankingItem> parse(InputStream inputStream) {
		List<RankingItem> weapons = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);

			XmlPullParser parser = parserFactory.newPullParser();
			// A null encoding lets the parser detect it from the XML declaration or default.
			parser.setInput(inputStream, null);
			// nextTag skips the prolog and whitespace to the root start tag. A root other than
			// disc_list yields null, and any parser or I/O exception also ends as null.
			parser.nextTag();

			if (parser.getName().equals("disc_list")) {
				weapons = parseDiscList(parser);
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return weapons;
	}

	/**
	 * Collects one RankingItem per item element. Known child tags found outside an item are
	 * ignored, as are unknown tags. A document that ends before its root closes throws. A feed with
	 * no items yields an empty list, not null.
	 */
	private List<RankingItem> parseDiscList(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The parser sits on the root START_TAG, so the loop starts there; the root itself matches
		// no branch and is passed over.
		int eventType = parser.getEventType();
		List<RankingItem> ret = new ArrayList<RankingItem>();
		RankingItem item = null;

	    while (eventType != XmlPullParser.END_DOCUMENT) {
	    	switch (eventType) {
	    	case XmlPullParser.START_TAG:
	    		String tagName = parser.getName(); 
	    		// A new item start discards any unfinished item, so only items whose end tag is
	    		// reached are kept.
	    		if (tagName.equals("item")) {
	    			item = new RankingItem();
	    		} else if (item != null) {
	    			if (tagName.equals("image_url")) {
	    				// nextText consumes the child's text and leaves the parser on that child's
	    				// END_TAG. The next() at the loop's end then steps past it, and since that
	    				// end tag is not item it adds nothing.
	    				item.setImageUrl(parser.nextText());
	    			} else if (tagName.equals("mobile_url")) {
	    				item.setMobileUrl(parser.nextText());
	    			} else if (tagName.equals("prd_name")) {
	    				item.setPrdName(parser.nextText());
	    			} else if (tagName.equals("package_type_cd")) {
	    				item.setPackageTypeCd(parser.nextText());
	    			} else if (tagName.equals("prd_type")) {
	    				item.setPrdType(parser.nextText());
	    			} else if (tagName.equals("price")) {
	    				item.setPrice(parser.nextText());
	    			} else if (tagName.equals("release_date")) {
	    				item.setReleaseDate(parser.nextText());
	    			} else if (tagName.equals("prd_cd")) {
	    				item.setPrdCd(parser.nextText());
	    			} else if (tagName.equals("prd_comment")) {
	    				item.setPrdComment(parser.nextText());
	    			} else if (tagName.equals("tokuten")) {
	    				item.setTokuten(parser.nextText());
	    			} else if (tagName.equals("artist_name")) {
	    				item.setArtistName(parser.nextText());
	    			} else if (tagName.equals("category")) {
	    				item.setCategory(parser.nextText());
	    			} else if (tagName.equals("trial")) {
	    				item.setTrial(parser.nextText());
	    			} else if (tagName.equals("online")) {
	    				item.setOnline(parser.nextText());
	    			} else if (tagName.equals("share_url")) {
	    				item.setShareUrl(parser.nextText());
	    			} else if (tagName.equals("detail_url")) {
	    				item.setDetailUrl(parser.nextText());
	    			} else if (tagName.equals("genre")) {
	    				item.setGenre(parser.nextText());
	    			}
	    		}
	    		break;
	    	case XmlPullParser.END_TAG:
	    		// An item end tag with no open item, such as one that follows a second close, adds
	    		// nothing because item is null.
	    		if (parser.getName().equals("item")) {
	    			if (item != null) {
	    				ret.add(item);
	    				item = null;
	    			}
	    		}
	    		break;
	    	}
	    	eventType = parser.next(); 
	    }
	    // The document ended before its root element closed: the feed was cut short.
	    if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");
	    return ret;
	}

	/**
	 * Swaps in the new list without emptying the old one, which a shown adapter may still hold.
	 */
	private synchronized void rebuildCache(List<RankingItem> weapons) {
		mItems = weapons;
	}

	private static boolean cacheXml(Context context, String feedUrl, byte[] xmlData) {
		return writeFile(createCacheFile(context, feedUrl), xmlData);
	}

	private static File createCacheFile(Context context, String url) {
		File cacheDir = createCacheDirectory(context);
		// The file is named after the URL's last path segment, so a feed whose path ends in
		// top.xml is cached as top.xml and each download overwrites it.
		String fileName = new File(url).getName();
		return new File(cacheDir, fileName);
	}

	private static File createCacheDirectory(Context context) {
		// Created under the app's private files directory on first use; mkdirs also creates any
		// missing parents.
		File cacheDir = new File(context.getFilesDir(), CACHE_DIR);
		if(!cacheDir.exists()) cacheDir.mkdirs();

		return cacheDir;
	}

	private static boolean writeFile(File file, byte[] data) {
		// True only after write, flush and close all succeed. Closing the buffered stream also
		// closes fos, and the finally block closes fos again on every path, so an exception
		// mid-write still releases the file.
		boolean isSucceeded = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			bos.write(data);
			bos.flush();
			bos.close();

			isSucceeded = true;
		} catch (IOException e) {
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) {}
			}
		}
		return isSucceeded;
	}
}
