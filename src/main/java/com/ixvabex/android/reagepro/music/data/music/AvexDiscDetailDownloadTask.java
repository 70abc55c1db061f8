/*
 * Downloads a product-detail XML feed over HTTP and reads it with an XmlPullParser in two ways.
 * downloadDiscDetailAndParse fills a DiscDetailContent with the product fields and its
 * purchase-site list for display. execute reads only the site list and passes it to saveDatabase,
 * which inserts or updates storelink rows for an album already in the database and then updates
 * that album's store counts. executeAsync runs execute on an AsyncTask and reports the number of
 * newly inserted links to an optional listener. Network errors give an empty content or 0; parse
 * errors give null or 0.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.music.MusicData.AlbumField;
import com.ixvabex.android.reagepro.music.data.music.MusicData.StoreLinkField;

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

/**
 * Holds the context used to reach AvexMusicData and one date parser shared by every parse this
 * instance runs; the nested Site and DiscDetailContent are inner classes, so each one is created
 * through an instance of this class.
 */
public class AvexDiscDetailDownloadTask {
    final private static String TAG = "AvexDiscDetailDownloadTask";

    private Context _context;

    private String[] _downloadSiteNames;

    /**
     * Dates in the feed are read as UTC midnight, so "2012/03/15" becomes the millisecond value of
     * 2012-03-15T00:00Z no matter what the device time zone is.
     */
    private final SimpleDateFormat releaseDateFormat;
    {
        releaseDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        releaseDateFormat.setTimeZone(tz);
    }

    public AvexDiscDetailDownloadTask(Context context,
            String[] downloadSiteNames) {
        _downloadSiteNames = downloadSiteNames;
        _context = context;
    }

    /**
     * Called from onPostExecute with the value execute returned, that is, the number of storelink
     * rows newly inserted, or 0 on any failure.
     */
    public interface OnExecuteAsyncFinishedListener {
        public void onFinished(int newRecordCount);
    }

    /**
     * 商品詳細データをダウンロードしてDiscDetailContent型に変換する
     *
     * @return
     *      変換した値をBeanオブジェクトに格納して返す。
     *      ダウンロードに失敗した場合は空の値をセットして返し、パースに失敗した場合はnullを返す。
     */
	public DiscDetailContent downloadDiscDetailAndParse(String url) {
		// Assigned on both paths: by the parser, which may give null after an XML or IO error, or
		// with an empty bean after a network error, so callers can tell the two failures apart.
		DiscDetailContent content;

	    try {
	        HttpClient client = new HttpClient();
	        byte[] data = client.getBinary(url);

	        // バイナリ配列をパースして遷移先画面へ編集して渡すデータを取得する
	        content = parseDiscDetailAndSite(new ByteArrayInputStream(data));
	    } catch (HttpNetworkException e) {
	        // HTTP通信実行時の例外。パースは行わない
	    	content = new DiscDetailContent();

	        // エラーメッセージの表示はコール先で実装する
	    }

	    return content;
    }

    /**
     * パースを実行する
     */
    private DiscDetailContent parseDiscDetailAndSite(InputStream is) {
    	// Stays null when the parser throws, which is the null result downloadDiscDetailAndParse
    	// passes back for a parse failure.
    	DiscDetailContent detailContent = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the charset from the XML declaration or the
            // byte stream.
            parser.setInput(is, null);

            detailContent = parseDiscDetailAndSite(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "error while parsing disc_detail.xml", e);
        } catch (IOException e) {
            Log.e(TAG, "error while parsing disc_detail.xml", e);
        }

        return detailContent;
    }

    /**
     * disc_detail.xmlのパースを実行する。
     * @throws XmlPullParserException
     * @throws IOException
     */
    private DiscDetailContent parseDiscDetailAndSite(XmlPullParser parser) throws XmlPullParserException,
    IOException {
    	// Created before the loop and never set to null, so every START_TAG is matched against the
    	// field names below; the result is returned even when some tags are missing, leaving those
    	// fields null or 0.
    	DiscDetailContent contentInner = new DiscDetailContent();

    	// Holds the site element being read; it is filled by site_name and site_url tags and added
    	// to the list only when its closing tag is reached.
    	Site site = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String childName = null;
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                childName = parser.getName();

                // 中間ノード名もスキップする
                if(childName.equals("artist_name")){
                	// nextText consumes the element's text and moves to its END_TAG, so the loop's
                	// parser.next() moves on past this element.
                	contentInner.artistName = parser.nextText();
                }else if(childName.equals("package")){
                }
                else if (contentInner != null) {
                  if (childName.equals("image_url")){
                	  contentInner.imageUrl = parser.nextText();
                  }else if (childName.equals("mobile_url")){
                	  contentInner.mobileUrl = parser.nextText();
                  }else if (childName.equals("prd_name")){
                	  contentInner.prdName = parser.nextText();
                  }else if (childName.equals("package_type_cd")){
                	  contentInner.packageTypeCd = parser.nextText();
                  }else if (childName.equals("prd_type")){
                	  contentInner.prdType = parser.nextText();
                  }else if (childName.equals("price")){
                	  try {
                    		// Surrounding whitespace is trimmed first, so " 3000 " gives 3000,
                    		// while text such as "1,500" or an empty element throws and the price
                    		// is set to -1.
                    		contentInner.price = Integer.parseInt(parser.nextText().trim());
                    	} catch (NumberFormatException e) {
                    		// 数値でない場合は価格なしとする
                    		contentInner.setPriceEmpty();
                    	}
                  }else if (childName.equals("release_date")){
                	  try{
                		  // A value that doesn't match yyyy/MM/dd, such as "2012-03-15", throws
                		  // ParseException and the fixed constant below is stored instead.
                		  contentInner.releaseDate = releaseDateFormat.parse(parser.nextText()).getTime(); // long値に変換
                	  } catch (ParseException e){
                		  contentInner.releaseDate = 4102358500000L; // カタログの最後にリリース日を記載する
                	  }
                  }else if (childName.equals("prd_cd")){
                	  contentInner.prdCd = parser.nextText();
                  }else if (childName.equals("prd_comment")){
                	  // Only line-feed characters are removed, so "a\nb" becomes "ab"; carriage
                	  // returns and other whitespace stay.
                	  contentInner.prdComment = parser.nextText().replaceAll("\n", "");
                  } else if (childName.equals("tokuten")){
                	  // 特典タグは読み飛ばす
                  }
                  else if(childName.equals("artist_name")) {
                	  contentInner.artistName = parser.nextText();
                  }else if(childName.equals("category")){
                	  contentInner.category = parser.nextText();
                  }else if(childName.equals("trial")){
                	  contentInner.trial = parser.nextText();
                  }else if(childName.equals("online")){
                	  contentInner.online = parser.nextText();
                  }else if(childName.equals("share_url")){
                	  contentInner.shareUrl = parser.nextText();
                  } else if(childName.equals("genre")){
                	  contentInner.genre = parser.nextText();
                  }else if(childName.equals("siteList")){
                	  // The list already starts out empty and non-null, so site elements are
                	  // gathered even with no siteList tag; this tag only replaces the list with a
                	  // new one, dropping any sites read before it.
                	  contentInner.siteList = new ArrayList<Site>();
                  }
                  // 購入サイト類
                  else if (contentInner.siteList != null) {
                	  if(childName.equals("site")){
                		  // site後にsite_nameとsite_urlがあるのでこのタイミングでインスタンス生成
                		  site = new Site();
                	  }
                	  else if(site != null) {
                		  if(childName.equals("site_name")){
                        	  site.siteName = parser.nextText();
                          }else if(childName.equals("site_url")){
                        	  site.siteUrl = parser.nextText();
                          }
                	  }
                  }
                }
                break;
            case XmlPullParser.END_TAG:
                childName = parser.getName();

                // siteがここで始めてsiteListにセットされる
                if(site != null && childName.equals("site")){
            	  contentInner.siteList.add(site);
            	  site = null;
                }
                break;
            }

            eventType = parser.next();
        }

	    return contentInner;
    }

    /**
     * Runs synchronously on the calling thread, doing network access, parsing and database writes,
     * so it must not be called from the main thread; executeAsync wraps it for that reason.
     */
    public int execute(String prdCd, String url) {
        Log.d(TAG, "execute url=" + url);

        try {
            HttpClient client = new HttpClient();
            byte[] data = client.getBinary(url);

            // バイナリ配列をパースして購入サイト一覧を取得する
            long timeStart = System.currentTimeMillis();
            ArrayList<Site> siteList = parseSiteList(new ByteArrayInputStream(data));
            long timeEnd = System.currentTimeMillis();
            Log.d(TAG, "parsed siteList of disc_detail.xml time="
                    + (timeEnd - timeStart));

            // パースに失敗した場合は保存しない
            if (siteList == null) {
                return 0;
            }

            return saveDatabase(prdCd, siteList);
        } catch (HttpNetworkException e) {
            Log.e(TAG, "error while get disc_detail.xml url=" + url, e);

            return 0;
        }
    }

    /**
     * onPostExecute runs on the main thread, so the listener can update UI directly; a null
     * listener just drops the result.
     */
    public void executeAsync(final String prdCd, final String url,
            final OnExecuteAsyncFinishedListener onFinishedListener) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... arg) {
                return AvexDiscDetailDownloadTask.this.execute(prdCd, url);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (onFinishedListener != null) {
                    onFinishedListener.onFinished(result);
                }
            }
        }.execute();
    }

    /**
     * siteName and siteUrl are set only by the parsers in this class and stay null when their tag
     * is absent.
     */
    public class Site {
        String siteName; // サイト名

        String siteUrl; // サイトURL

        public String getSiteName() {
        	return siteName;
        }

        public String getSiteUrl() {
        	return siteUrl;
        }
    }

    /**
     * Field values come straight from the disc-detail XML tags; price is -1 when the price text
     * isn't an integer, and position and image are never set by the parser here.
     */
    public class DiscDetailContent {
        String artistName;

        String mobileUrl;

        String prdName;

        String packageTypeCd;

        String prdType;

        long releaseDate;

        String prdCd;

        String prdComment;

        String imageUrl;

        String category;

        String trial;

        String online;

        String shareUrl;

        String genre;

        long position;

        byte[] image = null;

        int price;

        private List<Site> siteList = new ArrayList<Site>();

        /**
         * Builds an album row: the album type comes from AvexMusicData mapping packageTypeCd, and
         * the three count columns start at 0, to be filled in later with the real counts; image is
         * added only when bytes are present.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(AlbumField.type.getName(), AvexMusicData
                    .packagePrdTypeToAlbumType(packageTypeCd));
            values.put(AlbumField.name.getName(), prdName);
            values.put(AlbumField.artist.getName(), artistName);
            values.put(AlbumField.image_url.getName(), imageUrl);
            if (image != null) {
                values.put(AlbumField.image.getName(), image);
            }
            values.put(AlbumField.release_date.getName(), releaseDate);
            values.put(AlbumField.description.getName(), prdComment);
            values.put(AlbumField.price.getName(), price);
            values.put(AlbumField.code.getName(), prdCd);
            values.put(AlbumField.url.getName(), mobileUrl);
            values.put(AlbumField.store_num.getName(), 0);
            values.put(AlbumField.download_store_num.getName(), 0);
            values.put(AlbumField.track_num.getName(), 0);
            values.put(AlbumField.original_type_code.getName(), packageTypeCd);
            values.put(AlbumField.original_type.getName(), prdType);
            values.put(AlbumField.position.getName(), position);
            values.put(AlbumField.category.getName(), category);
            values.put(AlbumField.trial.getName(), trial);
            values.put(AlbumField.online.getName(), online);
            values.put(AlbumField.share_url.getName(), shareUrl);
            values.put(AlbumField.genre.getName(), genre);
            return values;
        }

        public String getArtistName() {
            return artistName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getMobileUrl() {
            return mobileUrl;
        }

        public String getPrdName() {
            return prdName;
        }

        public String getPackageTypeCd() {
            return packageTypeCd;
        }

        public String getPrdType() {
            return prdType;
        }

        public int getPrice() {
            return price;
        }

        public long getReleaseDate() {
            return releaseDate;
        }

        public String getPrdCd() {
            return prdCd;
        }

        public String getPrdComment() {
            return prdComment;
        }

        public String getCategory() {
        	return category;
        }

        public String getTrial() {
        	return trial;
        }

        public String getOnline() {
        	return online;
        }

        public String getShareUrl() {
        	return shareUrl;
        }

        public String getGenre() {
        	return genre;
        }

        public void setGenre(String genre) {
        	this.genre = genre;
        }

        public long getPosition() {
            return position;
        }

        public byte[] getImage() {
        	return image;
        }

        public List<Site> getSiteList() {
            return siteList;
        }

        /**
         * -1 marks a price that couldn't be parsed, keeping it separate from a real price of 0.
         */
        public void setPriceEmpty() {
    		this.price = -1;
    	}

        /**
         * Returns two parallel arrays, names at index 0 and URLs at index 1, with matching
         * positions; a site is kept if its name or its URL is non-blank, so a site with name
         * "Shop" and a blank URL appears here even though hasStore ignores it.
         */
        public String[][] getStoreArray() {
        	List<String> nameList = new ArrayList<String>();
        	List<String> urlList = new ArrayList<String>();

        	for (int i = 0; i < this.siteList.size(); i++) {
        		Site site = this.siteList.get(i);
	    		// サイト名、サイトURLどちらも存在しないか、
	    		// サイト名が10またはiTunesの場合は対象外
	    		if ((site.getSiteName().trim().length() != 0
	    				|| site.getSiteUrl().trim().length() != 0)
	    				&& !site.getSiteName().trim().equals("10")
	    				&& !site.getSiteName().trim().equals("iTunes")) {
	    			nameList.add(site.getSiteName());
	    			urlList.add(site.getSiteUrl());
	       		}
	    	}

        	return new String[][]{nameList.toArray(new String[0]), urlList.toArray(new String[0])};
        }

        /**
         * Stricter than getStoreArray: a site counts only when both name and URL are non-blank and
         * the name is neither "10" nor "iTunes", which is the same filter saveDatabase uses.
         */
        public boolean hasStore() {
        	for (int i = 0; i < this.siteList.size(); i++) {
        		Site site = this.siteList.get(i);
        		// サイト名、サイトURLのどちらかが空か、サイト名が10またはiTunesの場合は対象外
        		if (site.getSiteName().trim().length() != 0
        				&& site.getSiteUrl().trim().length() != 0
        				&& !site.getSiteName().trim().equals("10")
        				&& !site.getSiteName().trim().equals("iTunes")) {
        			return true;
        		}
        	}
        	return false;
        }
    }

    private ArrayList<Site> parseSiteList(InputStream is) {
        // Stays null when parsing throws, which execute takes as "don't save".
        ArrayList<Site> siteList = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);

            siteList = parseSiteList(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "error while parsing disc_detail.xml", e);
        } catch (IOException e) {
            Log.e(TAG, "error while parsing disc_detail.xml", e);
        }

        return siteList;
    }

    private ArrayList<Site> parseSiteList(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        int eventType = parser.getEventType();

        ArrayList<Site> siteList = new ArrayList<Site>();
        Site site = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String childName = null;
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                childName = parser.getName();

                // 中間ノード名もスキップする
                if(childName.equals("artist_name")){
                	// These wrapper tags, including both spellings site_list and siteList, are
                	// skipped, so only site and its site_name and site_url children matter in this
                	// pass.
                	;
                } else if(childName.equals("package")) {
                } else if (childName.equals("site_list")){
                } else if (childName.equals("siteList")){
                } else if(childName.equals("site")){
            	// site後にsite_nameとsite_urlがあるのでこのタイミングでインスタンス生成
            	  site = new Site();
              }
              // 購入サイト類
              else if (site != null) {
                  if(childName.equals("site_name")){
                	  site.siteName = parser.nextText();
                  }else if(childName.equals("site_url")){
                	  site.siteUrl = parser.nextText();
                  }
                }
                break;
            case XmlPullParser.END_TAG:
                childName = parser.getName();

                // siteがここで始めてsiteListにセットされる
                if (childName.equals("site") && site != null &&
                		!site.siteName.equals("iTunes")) {
                    siteList.add(site);
                    site = null;
                }
                break;
            }

            eventType = parser.next();
        }
        // The document ended before its root element closed: the feed was cut short.
        if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

        return siteList;
    }

    private boolean isDownloadSite(String siteName, String siteUrl) {
        return false;
    }

    /**
     * Returns only the number of storelink rows newly inserted for this album; links that already
     * exist are updated but not counted.
     */
    private int saveDatabase(String prdCd, ArrayList<Site> siteList) {
        Log.d(TAG, "saveDatabase");
        int numNewRecord = 0;

        AvexMusicData musicData = AvexMusicData.getInstance(_context);

        // XMLの対象アルバムIDでDB上に対象アルバムが存在しているかどうかをチェック
        Cursor aCursor = musicData.selectAlbumByCode(prdCd);
        long albumId = 0L;
        try{
            // The early return below still closes the cursor, because the finally block runs on
            // return.
            if (aCursor.moveToFirst()) {
            	// databaseのalbumテーブルに対象アルバムが存在する場合はそのIDを取得
            	albumId = aCursor.getLong(aCursor.getColumnIndex(AlbumField._id.getName()));
            } else {
            	// 対象のアルバムIDがないのはおかしい。
            	return 0;
            }
        }finally{
    	    aCursor.close();
        }
    	// An _id of 0 is also treated as a missing album, so no links are written for it.
    	if(albumId == 0){
    		// 対象のアルバムIDがないのはおかしい。
    		return 0;
    	}

        // storelinkにレコードをidxとしてINSERT
        int storeNum = 0;
        int dlStoreNum = 0;
        // For example, with three sites where one has a blank URL and one is already linked:
        // storeNum ends at 2, one row is updated, one is inserted, and the method returns 1.
        for (Site site : siteList) {
            // サイト名、サイトURLのどちらかが空か、サイト名が10またはiTunesの場合は対象外
        	if (site.siteName.trim().length() == 0
        			|| site.siteUrl.trim().length() == 0
        			|| site.siteName.trim().equals("10")
        			|| site.siteName.trim().equals("iTunes")) {
                continue;
            }

            boolean isDownloadSite = isDownloadSite(site.siteName, site.siteUrl);

            // storeのレコードのidx(_id)を取得するためにデータを準備
            long storeId = musicData.addStore(site.siteName, site.siteUrl, isDownloadSite ?
                    2 : 1);

            // storelinkにレコードをidxをINSERTするためにデータを用意(key列を追加)
            if (isDownloadSite) {
                dlStoreNum += 1;
            } else {
                storeNum += 1;
            }
            ContentValues values = new ContentValues();
            values.put(StoreLinkField.store_id.getName(), storeId);
            values.put(StoreLinkField.album_id.getName(), albumId);
            // The key column comes from AvexMusicData mapping the raw site name.
            values.put(StoreLinkField.key.getName(), AvexMusicData.storeNameToStoreKey(site.siteName));
            values.put(StoreLinkField.url.getName(), site.siteUrl);

            // 対象アルバムとストアの組み合わせでDB上にstorelinkのレコードが存在しているかどうかをチェック
            Cursor slCursor = musicData.selectStoreLinkByAlbumAndStore(albumId, storeId);
            try{
    	        if(slCursor.moveToFirst()){
    	        	// レコードあり
    	        	values.put(MusicData.StoreLinkField._id.getName(), slCursor.getLong(slCursor.getColumnIndex(StoreLinkField._id.getName())));
    	        	musicData.updateStoreLink(values);
    	        }else{
    	        	// レコードなし（新規取得）
    	        	musicData.insertStoreLink(values);
    	        	numNewRecord += 1;
    	        }
            }finally{
            	slCursor.close();
            }
        }

    	// Set once after the loop, so the album's counts equal the number of sites that passed the
    	// filter in this run, whether their links were inserted or updated.
    	ContentValues albumItem = new ContentValues();
    	albumItem.put(AlbumField._id.getName(), albumId);
    	albumItem.put(AlbumField.store_num.getName(), storeNum);
    	albumItem.put(AlbumField.download_store_num.getName(), dlStoreNum);
    	musicData.updateAlbum(albumItem);

        return numNewRecord;
    }
}
