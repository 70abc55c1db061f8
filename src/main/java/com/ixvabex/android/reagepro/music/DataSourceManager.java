/*
 * Loads named data sources from the "data_source" JSON configuration, builds one DataSourceInfo
 * subclass per recognised type, and refreshes them by calling each one's update, which returns a
 * count of new items. SyncService runs a full update on its worker thread whenever its alarm
 * fires. It shows a progress notification while the app is in the foreground and then posts one
 * combined notification for the sources that report new items and have notifications enabled. The
 * manager is a singleton created on first use; refresh() drops it so the next getInstance rebuilds
 * it from configuration. updateSafely runs single-source updates on AsyncTasks, skipping any
 * source already flagged as running.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.ixvabex.android.lib.icalendar.ICalendarDowloadTask;
import com.ixvabex.android.lib.rss.RssDownloadTask;
import com.ixvabex.android.lib.twitter.TwitterDownloadTask;
import com.ixvabex.android.lib.twitter.TwitterQuery;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2DownloadTask;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.setting.NotificationSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceManager {
	/**
	 * Re-arms the sync schedule on any broadcast it receives, passing the notification distance as
	 * the first delay, so the first sync comes one full interval later.
	 */
	public static class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SyncService.init(context, new NotificationSetting(context).getDistance());
		}
	}

	/**
	 * Target of the notification's content intent: it starts whatever launch intent the
	 * application builds and finishes at once, so it shows no UI of its own.
	 */
	public static class NotificationLaunchActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Intent intent = ((CustomApplication) getApplication()).createLaunchIntent();
			startActivity(intent);
			finish();
		}
	}

	/**
	 * IntentService runs onHandleIntent on a worker thread, so the blocking update calls below
	 * stay off the main thread.
	 */
	public static class SyncService extends IntentService {
		private static final String TAG = "SyncService";

		/**
		 * With notifications enabled, schedules this service on an inexact repeating RTC alarm:
		 * first run delayTime ms from now, then every getDistance() ms. With them disabled, no
		 * alarm is set and every source is refreshed once in the background through updateSafely
		 * instead.
		 */
		public static void init(Context context, long delayTime) {
			NotificationSetting setting = new NotificationSetting(context);
			if (setting.getEnable()) {
				Intent intent = new Intent(context, SyncService.class);
				// Same component and request code 0 on every call, so each init refers to the same
				// PendingIntent, and FLAG_UPDATE_CURRENT reuses it.
				PendingIntent pintent = PendingIntent.getService(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Cancelling the matching PendingIntent first clears any alarm left by an earlier
				// init, so only one schedule exists.
				am.cancel(pintent);
				am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + delayTime,
						setting.getDistance(), pintent);
			} else {
				DataSourceManager.getInstance(context).updateSafely(context);
			}
		}

		/**
		 * Removes only the "updated" notification; the "updating" one is cancelled in
		 * onHandleIntent.
		 */
		public static void clearNotification(Context context) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.id.notification_datasource_updated);
		}

		/**
		 * IntentService needs a no-argument constructor; the string names its worker thread.
		 */
		public SyncService() {
			super("SyncService");
		}

		/**
		 * A notification on the app's own channel (Android 8 and later show none without one);
		 * a tap returns to the app through NotificationLaunchActivity.
		 */
		private Notification createNotification(int icon, String text) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Runs on every notification; creating a channel whose id (TAG) already exists is
			// allowed, so no existence check is needed.
			if (Build.VERSION.SDK_INT >= 26) {
				notificationManager.createNotificationChannel(new NotificationChannel(TAG,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			PendingIntent launch = PendingIntent.getActivity(this, 0,
					new Intent(this, NotificationLaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);
			return new NotificationCompat.Builder(this, TAG).setSmallIcon(icon).setTicker(text)
					.setContentTitle(text).setContentIntent(launch).setWhen(System.currentTimeMillis()).build();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			Context context = getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// notify start updating
			CustomApplication application = (CustomApplication) getApplication();
			// The progress notification appears only while the app reports being in the
			// foreground; FLAG_NO_CLEAR stops the user from swiping it away before the update
			// ends.
			if (application.isForegraund()) {
				String tickerText = getResources().getString(R.string.notification_updating_message);
				Notification notification = createNotification(R.drawable.notification_updating, tickerText);
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notificationManager.notify(R.id.notification_datasource_updating, notification);
			}

			// execute update
			List<UpdateResult> results;
			// The finally block removes the progress notification even if an update throws; the
			// exception still propagates, so no result notification is posted in that case.
			try {
				DataSourceManager manager = DataSourceManager.getInstance(context);
				results = manager.update(context);
			} finally {
				notificationManager.cancel(R.id.notification_datasource_updating);
			}
			Log.d(TAG, "data source updated");

			// notify updated
			String updateDataText = null;
			// Folds the texts of qualifying sources into one message: the first gives its text
			// alone, and each later one is joined to the running text with the "and" format, so
			// texts A, B, C give and(and(A, B), C). A source is skipped if its count is 0 or less,
			// its notifications are off, or its text is null.
			for (UpdateResult result : results) {
				if (result.updateCount > 0) {
					if (result.dataSourceInfo.isNotificationEnable()) {
						String notificationText = result.dataSourceInfo.getNotificationText();

						if (notificationText != null) {
							if (updateDataText == null) {
								updateDataText = notificationText;
							} else {
								updateDataText = String.format(
										getResources()
												.getString(R.string.notification_updated_message_and), updateDataText,
										notificationText);
							}
						}
					}

				}
			}

			// When no source qualified, no result notification is posted.
			if (updateDataText != null) {
				NotificationSetting setting = new NotificationSetting(context);
				String tickerText = String.format(getResources().getString(R.string.notification_updated_message),
						updateDataText);
				Notification notification = createNotification(R.drawable.icon, tickerText);
				// Green LED, 300 ms on and 1000 ms off, only when the setting allows it.
				if (setting.withLED()) {
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					notification.ledARGB = Color.GREEN;
					notification.ledOnMS = 300;
					notification.ledOffMS = 1000;
				}
				if (setting.withViblation()) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				notificationManager.notify(R.id.notification_datasource_updated, notification);

				// clear notification
				if (application.isForegraund()) {
					Handler handler = new Handler(getApplication().getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							clearNotification(getApplicationContext());
						}
					}, 1);
				}
			}
		}

	}

	/**
	 * Base for one configured source: it holds the notification flag and text, and each subclass's
	 * update fetches its data and returns the number of new items. It is an inner class, so
	 * subclass constructors read the manager's _context, which must already be set when they run.
	 */
	public abstract class DataSourceInfo {
		private boolean _notificationEnable;
		private String _notificationText;
		/**
		 * Empty until setDataSourceType is called; RssDataSourceInfo passes this value to its
		 * download task.
		 */
		private String _dataSourceType = "";

		protected DataSourceInfo(boolean notificationEnable, String notificationText) {
			_notificationEnable = notificationEnable;
			_notificationText = notificationText;
		}

		protected DataSourceInfo(boolean notificationEnable, String notificationText, String dataSourceType) {
			_notificationEnable = notificationEnable;
			_notificationText = notificationText;
		}

		/**
		 * Blocks the calling thread. In this file it is reached from the SyncService worker thread
		 * and from AsyncTask background work.
		 */
		protected abstract int update(Context context);

		public void setDataSourceType(String type) {
			_dataSourceType = type;
		}

		public String getDataSourceType() {
			return _dataSourceType;
		}

		public boolean isNotificationEnable() {
			return _notificationEnable;
		}

		public String getNotificationText() {
			return _notificationText;
		}
	}

	/**
	 * Feed URLs come from a comma-separated string, so "a,b" gives two URLs, both handed to one
	 * download task.
	 */
	public final class RssDataSourceInfo extends DataSourceInfo {
		private String[] _feedUrls;
		private boolean _thumbnailRoundRect;

		private RssDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);

			// if there is a custom feed url, prefer it
			if (ApplicationStateManager.getInstance(_context).isEnableCustomList()) {
				String customUrlLabel = argument.getString("rss_feed_url_label");
				if (customUrlLabel != null) {
					this._feedUrls = customUrlLabel.split(",");
				} else {
					this._feedUrls = argument.getString("rss_feed_url").split(",");
				}
			} else {
				this._feedUrls = argument.getString("rss_feed_url").split(",");
			}

			// Falls back to false when the argument does not set the key.
			_thumbnailRoundRect = configurationManager.getBoolean(argument, "rss_thumbnail_round_rect", false);
		}

		@Override
		protected int update(Context context) {
			RssDownloadTask rssDownloadTask = new RssDownloadTask(context, getDataSourceType());
			return rssDownloadTask.execute(_feedUrls, _thumbnailRoundRect);
		}

		public String[] getFeedUrls() {
			return _feedUrls;
		}
	}

	public final class AvexMusicDataSourceInfo extends DataSourceInfo {
		private String _discListUrl;
		private String[] _downloadSiteNames;

		private AvexMusicDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument,
				String[] downloadSiteNames) {
			super(notificationEnable, notificationText);
			this._discListUrl = argument.getString("avex_music_feed_url");
			this._downloadSiteNames = downloadSiteNames;
		}

		@Override
		protected int update(Context context) {
			AvexDiscListDownloadTask musicDownloadTask = new AvexDiscListDownloadTask(context, _downloadSiteNames);
			return musicDownloadTask.execute(_discListUrl);
		}

		public String getFeedUrl() {
			return _discListUrl;
		}

		/**
		 * Replaces the last path segment of the disc-list URL with "disc/<code>.xml", so
		 * ".../x/list.xml" with code 12 becomes ".../x/disc/12.xml". String.replace swaps every
		 * occurrence of that segment's text, not only the last one.
		 */
		public String getDetailFeedUrl(Context context, String code) {
			String[] elements = _discListUrl.split("/");
			return _discListUrl.replace(elements[elements.length - 1], "disc/" + code + ".xml");
		}
		
		public String getMusicListFeedUrl(Context context, String code) {
			_discListUrl.split("/");
			// URL construction is left to Util.createMusicURL, which gets the disc-list URL and
			// the code.
			return Util.createMusicURL(_discListUrl, code);
		}
	}

	/**
	 * Reads the "avex_goods_feed_url" and "rss_thumbnail_round_rect" keys, the same ones the next
	 * class reads; the two differ only in which download task update runs.
	 */
	public final class AvexGoodsDataSourceInfo extends DataSourceInfo {
		private String _feedUrl;
		private boolean _thumbnailRoundRect;

		private AvexGoodsDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			final ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
			this._feedUrl = argument.getString("avex_goods_feed_url");

			_thumbnailRoundRect = configurationManager.getBoolean(argument, "rss_thumbnail_round_rect", false);
		}

		@Override
		protected int update(Context context) {
			AvexGoodsDownloadTask avexGoodsDownloadTask = new AvexGoodsDownloadTask(context);
			return avexGoodsDownloadTask.execute(_feedUrl, _thumbnailRoundRect);
		}

		public String getFeedUrl() {
			return _feedUrl;
		}
	}

	public final class AvexGoods2DataSourceInfo extends DataSourceInfo {
		private String _feedUrl;
		private boolean _thumbnailRoundRect;

		private AvexGoods2DataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			final ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
			this._feedUrl = argument.getString("avex_goods_feed_url");

			_thumbnailRoundRect = configurationManager.getBoolean(argument, "rss_thumbnail_round_rect", false);
		}

		@Override
		protected int update(Context context) {
			AvexGoods2DownloadTask avexGoods2DownloadTask = new AvexGoods2DownloadTask(context);
			return avexGoods2DownloadTask.execute(_feedUrl, _thumbnailRoundRect);
		}

		public String getFeedUrl() {
			return _feedUrl;
		}
	}

	public final class TwitterDataSourceInfo extends DataSourceInfo {
		private TwitterQuery _query;
		private boolean _userImageRoundRect;
		private String screenName;

		/**
		 * "hashtag", "list" and "favorite" select those queries, and any other mode gives a user
		 * timeline. A missing "twitter_mode" throws. Missing names fall back to fixed defaults.
		 * getScreenName() returns null for a hashtag.
		 */
		private TwitterDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			final ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);

			String mode = argument.getString("twitter_mode");

			if (mode.equals("hashtag")) {
				String hashtag = argument.getString("twitter_hashtag");
				if (hashtag != null) {
					_query = TwitterQuery.HashTag(hashtag);
				} else {
					_query = TwitterQuery.HashTag("#twitter");
				}

			} else if (mode.equals("list")) {
				screenName = argument.getString("twitter_screen_name");
				String listSlug = argument.getString("twitter_list_name");

				// A list query needs both the screen name and the list slug; if either is missing,
				// the fixed default pair is used.
				if (screenName != null & listSlug != null) {
					_query = TwitterQuery.UserList(screenName, listSlug);
				} else {
					_query = TwitterQuery.UserList("twitter", "team");
				}
			} else if (mode.equals("favorite")) {
				screenName = argument.getString("twitter_screen_name");

				if (screenName != null) {
					_query = TwitterQuery.UserFavorite(screenName);
				} else {
					_query = TwitterQuery.UserFavorite("twitter");
				}

			} else {
				screenName = argument.getString("twitter_screen_name");

				if (screenName != null) {
					_query = TwitterQuery.UserTimeline(screenName);
				} else {
					_query = TwitterQuery.UserTimeline("twitter");
				}
			}

			// Falls back to false when the argument does not set the key.
			_userImageRoundRect = configurationManager.getBoolean(argument, "twitter_user_image_round_rect", false);
		}

		@Override
		protected int update(Context context) {
			TwitterDownloadTask twitterDownloadTask = new TwitterDownloadTask(context);
			return twitterDownloadTask.execute(_query, _userImageRoundRect);
		}

		public TwitterQuery getQuery() {
			return _query;
		}

		public String getScreenName() {
			return screenName;
		}
	}

	public final class ICalendarDataSourceInfo extends DataSourceInfo {
		private String _url;

		private ICalendarDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			// Null when the argument lacks "icalendar_url"; it is passed to the download task as
			// is.
			_url = argument.getString("icalendar_url");
		}

		@Override
		protected int update(Context context) {
			ICalendarDowloadTask icalDowloadTask = new ICalendarDowloadTask(context);
			return icalDowloadTask.execute(_url);
		}

		public String getUrl() {
			return _url;
		}
	}

	/**
	 * Its update returns 0, so this source never counts as updated and never triggers the sync
	 * notification; it only exposes its feed URL through getFeedUrl.
	 */
	public final class AvexGroupProfileDataSourceInfo extends DataSourceInfo {
		private String _feedUrl;

		private AvexGroupProfileDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			// if there is a custom feed url, prefer it
			if (ApplicationStateManager.getInstance(_context).isEnableCustomList()) {
				String customUrlLabel = argument.getString("avex_group_profile_feed_url_label");
				if (customUrlLabel != null) {
					_feedUrl = customUrlLabel;
				} else {
					_feedUrl = argument.getString("avex_group_profile_feed_url");
				}
			} else {
				_feedUrl = argument.getString("avex_group_profile_feed_url");
			}
		}

		@Override
		protected int update(Context context) {
			return 0;
		}

		public String getFeedUrl() {
			return _feedUrl;
		}
	}

	/**
	 * Like the group-profile source, update returns 0, so it only exposes "avex_ranking_feed_url"
	 * through getFeedUrl.
	 */
	public final class AvexRankingDataSourceInfo extends DataSourceInfo {
		private String _feedUrl;

		private AvexRankingDataSourceInfo(boolean notificationEnable, String notificationText, Bundle argument) {
			super(notificationEnable, notificationText);

			_feedUrl = argument.getString("avex_ranking_feed_url");
		}

		@Override
		protected int update(Context context) {
			return 0;
		}

		public String getFeedUrl() {
			return _feedUrl;
		}
	}

	/**
	 * Created on the first getInstance call and kept until refresh(). The Context from that first
	 * call is stored, and Contexts passed to later calls are ignored.
	 */
	private static DataSourceManager _instance;

	public static DataSourceManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new DataSourceManager(context);
		}

		return _instance;
	}

	/**
	 * The next getInstance rebuilds every source from configuration. Callers that still hold the
	 * old instance keep using it.
	 */
	public static void refresh() {
		_instance = null;
	}

	private final Context _context;
	/**
	 * LinkedHashMap keeps configuration order, so the update loops visit sources in the order they
	 * are listed. A duplicate name replaces the earlier entry's value but keeps its original
	 * position.
	 */
	private final LinkedHashMap<String, DataSourceInfo> _dataSourceInfos = new LinkedHashMap<String, DataSourceInfo>();
	/**
	 * Running flag for each source, used by updateSafely; a missing key means not running. Keys
	 * compare by identity because DataSourceInfo does not override equals.
	 */
	private HashMap<DataSourceInfo, Boolean> _isUpdating = new HashMap<DataSourceInfo, Boolean>();

	private DataSourceManager(Context context) {
		// Must be assigned before the loop, because the inner-class constructors read _context.
		_context = context;
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
		JSONArray jsonDataSources = configurationManager.getJSONArray("data_source");

		if (jsonDataSources != null) {
			for (int i = 0; i < jsonDataSources.length(); ++i) {
				// A JSONException skips only that entry, for example one missing its name, type or
				// "data_source_arg", so one malformed source does not stop the others.
				try {
					JSONObject jsonObject = jsonDataSources.getJSONObject(i);

					String name = jsonObject.getString("data_source_name");
					String type = jsonObject.getString("data_source_type");

					// notification setting
					boolean notificationEnable = false;
					// The flag stays off when the key is absent or holds anything other than the
					// exact string "true".
					if (jsonObject.has("data_source_notification_enable")) {
						String enableValue = jsonObject.getString("data_source_notification_enable");
						if (enableValue.equals("true")) {
							notificationEnable = true;
						}
					}

					String notificationText = jsonObject.optString("data_source_notification_text");

					// argument
					Bundle argument = JSONConverter.toBundle(jsonObject.getJSONObject("data_source_arg"));

					// Entries with an unrecognised type string are skipped silently.
					if (type.equals("rss")) {
						_dataSourceInfos.put(name, new RssDataSourceInfo(notificationEnable, notificationText,
								argument));
					} else if (type.equals("avex_music")) {
						String[] downloadSiteNames = AvexMusicData.getDownloadSiteNames(context);
						_dataSourceInfos.put(name, new AvexMusicDataSourceInfo(notificationEnable, notificationText,
								argument, downloadSiteNames));
					} else if (type.equals("avex_goods")) {
						_dataSourceInfos.put(name, new AvexGoodsDataSourceInfo(notificationEnable, notificationText,
								argument));
					} else if (type.equals("avex_goods2")) {
						_dataSourceInfos.put(name, new AvexGoods2DataSourceInfo(notificationEnable, notificationText,
								argument));
					} else if (type.equals("twitter")) {
						_dataSourceInfos.put(name,
								new TwitterDataSourceInfo(notificationEnable, notificationText, argument));
					} else if (type.equals("icalendar")) {
						_dataSourceInfos.put(name, new ICalendarDataSourceInfo(notificationEnable, notificationText,
								argument));
					} else if (type.equals("avex_group_profile")) {
						_dataSourceInfos.put(name, new AvexGroupProfileDataSourceInfo(notificationEnable,
								notificationText, argument));
					} else if (type.equals("avex_ranking")) {
						_dataSourceInfos.put(name, new AvexRankingDataSourceInfo(notificationEnable, notificationText,
								argument));
					}
				} catch (JSONException e) {
				}
			}
		}

	}

	public DataSourceInfo getDataSourceInfo(String name) {
		return _dataSourceInfos.get(name);
	}

	/**
	 * Starts a background update of info unless it is already flagged as running. The flag is set
	 * to true inside the lock right after execute and set back to false in onPostExecute on the
	 * main thread. The returned count is discarded, so no notification follows.
	 */
	public void updateSafely(final Context context, final DataSourceInfo info) {
		synchronized (_isUpdating) {
			boolean updating;
			if (_isUpdating.containsKey(info)) {
				updating = _isUpdating.get(info);
			} else {
				updating = false;
			}

			if (!updating) {
				Log.d("DataSourceManager", "start updating");
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						return info.update(context);
					}

					@Override
					protected void onPostExecute(Integer result) {
						_isUpdating.put(info, false);
					}
				}.execute();
				_isUpdating.put(info, true);
			}
		}
	}

	public void updateSafely(final Context context, String dataSourceName) {
		// The name is looked up directly, so an unknown name passes null to the overload above.
		updateSafely(context, _dataSourceInfos.get(dataSourceName));
	}

	/**
	 * Starts one AsyncTask per source, in map order. AsyncTask.execute uses the default serial
	 * executor, so they run one after another.
	 */
	public void updateSafely(final Context context) {
		for (DataSourceInfo info : _dataSourceInfos.values()) {
			updateSafely(context, info);
		}
	}

	/**
	 * dataSourceInfo stays null and updateCount stays 0 when the update overloads get an unknown
	 * name or a null info.
	 */
	public class UpdateResult {
		DataSourceInfo dataSourceInfo;
		int updateCount;
	}

	/**
	 * An unknown name yields a result with null info and a count of 0, not an exception.
	 */
	public UpdateResult update(Context context, String dataSourceName) {
		UpdateResult result = new UpdateResult();

		DataSourceInfo info = _dataSourceInfos.get(dataSourceName);
		if (info != null) {
			result.dataSourceInfo = info;
			result.updateCount = info.update(context);

		}

		return result;
	}

	public UpdateResult update(Context context, DataSourceInfo info) {
		UpdateResult result = new UpdateResult();

		if (info != null) {
			result.dataSourceInfo = info;
			result.updateCount = info.update(context);

		}

		return result;
	}

	/**
	 * Runs every source synchronously, in map order, on the caller's thread. An exception from any
	 * update propagates, and the results gathered so far are lost.
	 */
	public List<UpdateResult> update(Context context) {
		List<UpdateResult> results = new ArrayList<UpdateResult>();

		for (DataSourceInfo info : _dataSourceInfos.values()) {
			UpdateResult result = new UpdateResult();
			result.dataSourceInfo = info;
			result.updateCount = info.update(context);
			results.add(result);
		}

		return results;
	}

	/**
	 * Adds sources from a JSON object holding a "data_source" array and leaves any name already
	 * present untouched. Only the types rss, avex_music, avex_goods, twitter and icalendar are
	 * built here; others are ignored. Unlike the constructor, one JSONException ends the whole
	 * parse: entries after the malformed one are not registered, but earlier ones stay.
	 */
	public void registerNewDataSource(String json) {
		if (json != null) {
			try {
				JSONArray jsonDataSources = new JSONObject(json).getJSONArray("data_source");
				for (int i = 0; i < jsonDataSources.length(); ++i) {
					JSONObject jsonObject = jsonDataSources.getJSONObject(i);

					String name = jsonObject.getString("data_source_name");
					if (!_dataSourceInfos.containsKey(name)) {
						String type = jsonObject.getString("data_source_type");

						// argument
						Bundle argument = JSONConverter.toBundle(jsonObject.getJSONObject("data_source_arg"));

						// notification setting
						boolean notificationEnable = false;
						if (jsonObject.has("data_source_notification_enable")) {
							String enableValue = jsonObject.getString("data_source_notification_enable");
							if (enableValue.equals("true")) {
								notificationEnable = true;
							}
						}

						String notificationText = jsonObject.optString("data_source_notification_text");

						if (type.equals("rss")) {
							_dataSourceInfos.put(name, new RssDataSourceInfo(notificationEnable, notificationText,
									argument));
						} else if (type.equals("avex_music")) {
							String[] downloadSiteNames = AvexMusicData.getDownloadSiteNames(_context);
							_dataSourceInfos.put(name, new AvexMusicDataSourceInfo(notificationEnable,
									notificationText, argument, downloadSiteNames));
						} else if (type.equals("avex_goods")) {
							_dataSourceInfos.put(name, new AvexGoodsDataSourceInfo(notificationEnable,
									notificationText, argument));
						} else if (type.equals("twitter")) {
							_dataSourceInfos.put(name,
									new TwitterDataSourceInfo(notificationEnable, notificationText, argument));
						} else if (type.equals("icalendar")) {
							_dataSourceInfos.put(name, new ICalendarDataSourceInfo(notificationEnable,
									notificationText, argument));
						}
					}
				}
			} catch (JSONException e) {
				Log.e("DataSourceManager", "error while parse datasource json.", e);
			}
		}

	}
}
