/*
 * Downloads a music-list XML feed over HTTP, parses it with a pull parser into discs of music with
 * their store sites, and then either returns the music or saves it. execute fetches the bytes and
 * turns them into Disc objects through the stream overload of parseMusicList. saveDatabase then
 * writes them through AvexMusicData and, when an album row already exists for the event code,
 * rewrites that album's tracks and store links. executeAsync runs the same path off the main
 * thread and reports the saved count to a listener. Disc, Music and Site are plain holders filled
 * by the parser, and the download-site names given to the constructor decide which sites count as
 * download stores.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexMusicListDownloadTask
{
	private final static String TAG = "AvexMusicListDownloadTask";

	/**
	 * Used only to obtain the AvexMusicData instance when saving.
	 */
	private Context _context;

	/**
	 * Site names, matched exactly against a site's name, that mark a store as a download store in
	 * syncAlbumTracks; the array is iterated there, so it must not be null when an album is
	 * synced.
	 */
	private String[] _downloadSiteNames;

	/**
	 * One disc element of the feed; discNumber counts discs from 1 in document order, and
	 * musicList holds that disc's music in document order.
	 */
	public class Disc
	{
		private String discName;

		private int discNumber;

		private ArrayList<Music> musicList = new ArrayList<Music>();

		public String getDiscName()
		{
			return discName;
		}

		public int getDiscNumber()
		{
			return discNumber;
		}

		public ArrayList<Music> getMusicList()
		{
			return musicList;
		}
	}

	/**
	 * One music element; trackNumber comes from a per-disc counter when music_name is read, so it
	 * stays 0 if the element has no music_name.
	 */
	public class Music
	{
		private String musicName;

		private String musicComment1;

		private String musicComment2;

		private String trial;

		private String artistName;

		private int trackNumber;

		private ArrayList<Site> siteList = new ArrayList<Site>();

		public String getMusicName()
		{
			return musicName;
		}

		public String getMusicComment1()
		{
			return musicComment1;
		}

		public String getMusicComment2()
		{
			return musicComment2;
		}

		public String getTrial()
		{
			return trial;
		}

		public String getArtistName()
		{
			return artistName;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public ArrayList<Site> getSiteList()
		{
			return siteList;
		}

		/**
		 * Returns two parallel arrays, names at index 0 and URLs at index 1, of the sites to show
		 * as ordinary stores. Example: sites iTunes, mu-mo and Store A give {{Store A}, {its
		 * URL}}. A site whose name and URL are both blank is dropped too.
		 */
		public String[][] getStoreArray()
		{
			List<String> storeNames = new ArrayList<String>();
			List<String> urls = new ArrayList<String>();

			for (int i = 0; i < siteList.size(); i++)
			{
				Site site = siteList.get(i);

				// サイト名とURLが両方空の場合、除く
				if (site.getSiteName().trim().length() == 0 && site.getSiteUrl().trim().length() == 0)
					continue;

				// "10", iTunes, mu-moの場合、除く
				if (site.getSiteName().trim().equals("10"))
					continue;
				if (site.getSiteName().trim().equals("iTunes"))
					continue;
				if (site.getSiteName().equals("mu-mo"))
					continue;

				// ストアをリストに登録
				storeNames.add(site.getSiteName());
				urls.add(site.getSiteUrl());
			}

			String[] storeNameArray = storeNames.toArray(new String[0]);
			String[] urlArray = urls.toArray(new String[0]);

			return new String[][] { storeNameArray, urlArray };
		}

		/**
		 * Same shape as getStoreArray, but keeps only sites named exactly mu-mo, so the arrays of
		 * the two methods never share an entry.
		 */
		public String[][] getDownloadStoreArray()
		{
			List<String> storeNames = new ArrayList<String>();
			List<String> urls = new ArrayList<String>();

			for (int i = 0; i < siteList.size(); i++)
			{
				Site site = siteList.get(i);

				// サイト名とURLが両方空の場合、除く
				if (site.getSiteName().trim().length() == 0 && site.getSiteUrl().trim().length() == 0)
					continue;

				// "10", iTunes, mu-mo以外の場合、除く
				if (site.getSiteName().trim().equals("10"))
					continue;
				if (site.getSiteName().trim().equals("iTunes"))
					continue;
				if (!site.getSiteName().equals("mu-mo"))
					continue;

				// ストアをリストに登録
				storeNames.add(site.getSiteName());
				urls.add(site.getSiteUrl());
			}

			String[] storeNameArray = storeNames.toArray(new String[0]);
			String[] urlArray = urls.toArray(new String[0]);

			return new String[][] { storeNameArray, urlArray };
		}
	}

	/**
	 * The parser writes these fields directly; any of them stays null if its tag is absent from
	 * the site element.
	 */
	public class Site
	{
		String siteName;

		String siteUrl;

		String siteType;

		public String getSiteName()
		{
			return siteName;
		}

		public String getSiteUrl()
		{
			return siteUrl;
		}

		public String getSiteType()
		{
			return siteType;
		}
	}

	public AvexMusicListDownloadTask(Context context, String[] downloadSiteNames)
	{
		_context = context;

		_downloadSiteNames = downloadSiteNames;
	}

	/**
	 * 音楽情報ダウンロードし、DBに保存
	 * 
	 * @param eventCode
	 * @param feedUrl
	 * @return
	 */
	public int execute(String eventCode, String feedUrl)
	{
		Log.d(TAG, "execute url=" + feedUrl);

		int count = 0;

		// サーバーからXMLダウンロード
		try
		{
			HttpClient client = new HttpClient();
			byte[] xml = client.getBinary(feedUrl);

			// 音楽情報のXMLをパース
			long startTime = System.currentTimeMillis();

			ArrayList<Disc> discList = parseMusicList(new ByteArrayInputStream(xml), eventCode);
			// A null result means the XML could not be parsed; nothing is saved and 0 is returned,
			// the same as on a network failure.
			if (discList == null)
				return count;

			long endTime = System.currentTimeMillis();
			Log.d(TAG, "parsed siteList of music_list.xml time=" + (endTime - startTime));

			// DBに保存
			count = saveDatabase(eventCode, discList);
		}
		catch (HttpNetworkException e)
		{
			Log.e(TAG, "error while get music_list.xml url=" + feedUrl, e);
			return count;
		}

		return count;
	}

	/**
	 * URLから音楽情報XMLをダウンロードし、Musicで返す
	 * 
	 * @param feedUrl
	 * @return
	 */
	public List<Music> downloadMusicAndParse(String feedUrl)
	{
		// Starts empty so that a network failure returns an empty list rather than null.
		ArrayList<Music> musicList = new ArrayList<Music>();

		// サーバーからXMLダウンロード
		try
		{
			HttpClient client = new HttpClient();
			byte[] xml = client.getBinary(feedUrl);

			// 音楽情報のXMLをパースして返す
			musicList = parseMusicList(new ByteArrayInputStream(xml));
		}
		catch (HttpNetworkException e)
		{
			Log.e(TAG, "error while get music_list.xml url=" + feedUrl, e);
			return musicList;
		}

		return musicList;
	}

	/**
	 * 音楽情報ダウンロードし、DBに保存する処理を非同期で行う（終了時、リスナーで通知）
	 * 
	 * @param eventCode
	 * @param feedUrl
	 * @param listener
	 */
	public void executeAsync(final String eventCode, final String feedUrl, final OnExecuteAsyncFinishedListener listener)
	{

		// Each call creates a new AsyncTask, since a single instance can be executed only once.
		new AsyncTask<Void, Void, Integer>()
		{

			@Override
			protected Integer doInBackground(Void... args)
			{
				return AvexMusicListDownloadTask.this.execute(eventCode, feedUrl);
			}

			@Override
			protected void onPostExecute(Integer count)
			{
				// onPostExecute runs on the main thread, so the listener gets the count there; a
				// null listener is allowed and simply gets no call.
				if (listener != null)
					listener.onFinished(count);
			}
		}.execute();
	}

	/**
	 * DBに保存
	 * 
	 * @param eventCode
	 * @param discList
	 * @return
	 */
	private int saveDatabase(String eventCode, ArrayList<Disc> discList)
	{
		AvexMusicData musicData = AvexMusicData.getInstance(_context);
		// The returned count comes from insertMusicList alone; the album sync below does not
		// change it.
		int count = musicData.insertMusicList(eventCode, discList);

		// When the product is a stored album, its tracks and their sites are synced too.
		Cursor c = musicData.selectAlbumByCode(eventCode);
		try
		{
			// Only the first matching album row is synced; if no album has this code, only the
			// music list is inserted.
			if (c.moveToFirst())
				syncAlbumTracks(musicData, c.getLong(c.getColumnIndex(MusicData.AlbumField._id.getName())), discList);
		}
		finally
		{
			c.close();
		}
		return count;
	}

	/**
	 * Stores the music of every disc as the album's tracks, and each site as a store link of its
	 * track: a download site (isDownloadSite) as store type 2, any other as type 1.
	 */
	private void syncAlbumTracks(AvexMusicData musicData, long albumId, ArrayList<Disc> discList)
	{
		ArrayList<ContentValues> tracks = new ArrayList<ContentValues>();
		// Maps each track's values to its store links, keyed by the track's ContentValues, so
		// musicData.syncAlbumTracks receives every track together with its own links.
		HashMap<ContentValues, ContentValues[]> storeLinks = new HashMap<ContentValues, ContentValues[]>();

		for (Disc disc : discList)
		{
			for (Music music : disc.getMusicList())
			{
				ArrayList<ContentValues> links = new ArrayList<ContentValues>();
				// Per-track counts that go into store_num and download_store_num; for example,
				// three sites of which one is a download site give 2 and 1.
				int storeNum = 0;
				int downloadStoreNum = 0;
				for (Site site : music.getSiteList())
				{
					boolean isDownloadSite = isDownloadSite(site.getSiteName(), site.getSiteUrl());
					ContentValues link = new ContentValues();
					link.put(MusicData.StoreLinkField.store_id.getName(), musicData.addStore(site.getSiteName(), site.getSiteUrl(), isDownloadSite ? 2 : 1));
					link.put(MusicData.StoreLinkField.album_id.getName(), albumId);
					link.put(MusicData.StoreLinkField.key.getName(), AvexMusicData.storeNameToStoreKey(site.getSiteName()));
					link.put(MusicData.StoreLinkField.url.getName(), site.getSiteUrl());
					links.add(link);
					if (isDownloadSite)
						downloadStoreNum++;
					else
						storeNum++;
				}

				ContentValues track = new ContentValues();
				track.put(MusicData.TrackField.album_id.getName(), albumId);
				track.put(MusicData.TrackField.name.getName(), music.getMusicName());
				track.put(MusicData.TrackField.artist.getName(), music.getArtistName());
				track.put(MusicData.TrackField.description.getName(), music.getMusicComment1());
				track.put(MusicData.TrackField.trial.getName(), music.getTrial());
				track.put(MusicData.TrackField.store_num.getName(), storeNum);
				track.put(MusicData.TrackField.download_store_num.getName(), downloadStoreNum);
				tracks.add(track);
				storeLinks.put(track, links.toArray(new ContentValues[0]));
			}
		}
		// All tracks of all discs go in one call, flattened in disc order and then music order.
		musicData.syncAlbumTracks(albumId, tracks.toArray(new ContentValues[0]), storeLinks);
	}

	/**
	 * XMLストリームをパースし、ディスク一覧を返す（失敗時はnull）
	 * 
	 * @param xml
	 * @param eventCode
	 * @return
	 */
	private ArrayList<Disc> parseMusicList(InputStream xml, String eventCode)
	{
		// Stays null when the parser throws, which callers read as a parse failure.
		ArrayList<Disc> discList = null;

		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactoryObject.newPullParser();

			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(xml, null);

			discList = parseMusicList(parser);
		}
		catch (XmlPullParserException e)
		{
			Log.e(TAG, "error while parsing music_list.xml", e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "error while parsing music_list.xml", e);
		}

		return discList;
	}

	/**
	 * Parses the stream and returns the music of all discs in order; empty when parsing fails.
	 */
	private ArrayList<Music> parseMusicList(InputStream xml)
	{
		ArrayList<Music> musicList = new ArrayList<Music>();
		ArrayList<Disc> discList = parseMusicList(xml, null);
		if (discList != null)
		{
			for (Disc disc : discList)
				musicList.addAll(disc.getMusicList());
		}
		return musicList;
	}


	/**
	 * Reads from the parser's current event to END_DOCUMENT. Malformed XML, or a document cut
	 * short, surfaces as the declared exceptions.
	 */
	public ArrayList<Disc> parseMusicList(XmlPullParser parser) throws XmlPullParserException,
			IOException
	{

		int eventType = parser.getEventType();

		Disc currentDisc = null;
		Music currentMusic = null;
		Site currentSite = null;

		ArrayList<Disc> discList = new ArrayList<Disc>();
		// Music is gathered here and handed to a disc only when that disc's end tag is seen, so
		// music outside any disc element is not returned.
		ArrayList<Music> musicList = new ArrayList<Music>();

		int discNumber = 0;
		// Track numbers start at 1 and restart at 1 each time a disc closes, while discNumber
		// keeps counting across discs.
		int trackNumber = 1;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{

			switch (eventType)
			{
			case XmlPullParser.END_TAG:

				// A music element joins the current disc's list only at its end tag.
				if (parser.getName().equals("music") && currentMusic != null)
				{
					musicList.add(currentMusic);
					currentMusic = null;

				}
				else if (parser.getName().equals("site") && currentSite != null && currentMusic != null)
				{

					// サイト名があり、iTunes以外の場合のみ登録
					if (currentSite.siteName.length() > 0 && !currentSite.siteName.equals("iTunes"))
					{
						// Sites with an empty name, or named exactly iTunes, are parsed but
						// dropped here.
						currentMusic.siteList.add(currentSite);
					}

					// siteのパースを終了
					currentSite = null;

				}
				else if (parser.getName().equals("disc"))
				{
					// The disc takes the collected list and a fresh list is started, so each disc
					// owns a separate list.
					currentDisc.musicList = musicList;
					discList.add(currentDisc);
					trackNumber = 1;
					musicList = new ArrayList<Music>();
				}

				break;

			case XmlPullParser.START_TAG:

				String tagName = parser.getName();

				if (tagName.equals("disc"))
				{
					// discのパースを開始
					currentDisc = new Disc();
					discNumber++;
					currentDisc.discNumber = discNumber;

				}
				else if (tagName.equals("disc_name"))
				{

					// disc_name is read into the most recently opened disc, so it must follow a
					// disc start tag.
					currentDisc.discName = parser.nextText();
				}
				else if (tagName.equals("music"))
				{
					// musicのパースを開始
					currentMusic = new Music();

				}
				else if (currentMusic != null)
				{

					if (tagName.equals("music_name"))
					{
						// The counter advances only when music_name is read; for example, the
						// second named music of a disc gets track 2.
						currentMusic.trackNumber = trackNumber++;
						currentMusic.musicName = parser.nextText();

					}
					else if (tagName.equals("music_comment1"))
					{
						currentMusic.musicComment1 = parser.nextText();

					}
					else if (tagName.equals("music_comment2"))
					{
						currentMusic.musicComment2 = parser.nextText();

					}
					else if (tagName.equals("trial"))
					{
						currentMusic.trial = parser.nextText();

					}
					else if (tagName.equals("artist_name"))
					{
						currentMusic.artistName = parser.nextText();

					}
					else if (tagName.equals("site_list") || tagName.equals("siteList")
							|| tagName.equals("downloadSiteList"))
					{
						// A new list replaces any sites already added for this music, so a second
						// site-list element discards the sites of the first.
						currentMusic.siteList = new ArrayList<Site>();

					}
					else if (currentMusic.siteList != null)
					{

						// siteList is created with every Music and is only ever replaced, never
						// set to null, so site tags are read even without a site-list wrapper.
						if (tagName.equals("site"))
						{
							// siteのパースを開始
							currentSite = new Site();

						}
						else if (currentSite != null)
						{

							// Site fields are read only while a site is open inside a music; other
							// tags are ignored.
							if (tagName.equals("site_name"))
							{
								currentSite.siteName = parser.nextText();

							}
							else if (tagName.equals("site_url"))
							{
								currentSite.siteUrl = parser.nextText();

							}
							else if (tagName.equals("site_type"))
							{
								currentSite.siteType = parser.nextText();

							}
						}
					}
				}

				break;
			}

			// 次の要素へ
			eventType = parser.next();
		}
		// The document ended before its root element closed: the feed was cut short.
		if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

		return discList;
	}

	/**
	 * Matches the name exactly, with no trimming; the URL does not affect the result.
	 */
	private boolean isDownloadSite(String siteName, String siteUrl)
	{
		for (String downloadSiteName : _downloadSiteNames)
		{

			if (downloadSiteName.equals(siteName))
				return true;
		}

		return false;
	}

	/**
	 * Receives the count returned by execute, which is 0 when the download or the parsing failed.
	 */
	public interface OnExecuteAsyncFinishedListener
	{
		void onFinished(int count);
	}
}
