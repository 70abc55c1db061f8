/*
 * Shows an RSS feed in a pull-to-refresh list, opens a tapped row in one of three ways and grows
 * the list a page at a time. The click listener hands the row's cursor to onRssItemClick, which
 * picks the screen from the item configuration. The load-more listener builds a larger cursor off
 * the UI thread and swaps it into the adapter, and only that listener touches the paging fields.
 * Detail taps write into the shared arguments bundle and pass that same bundle on.
 */
package com.ixvabex.android.reagepro.music.contents.info.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.InfoDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.YoutubeDetailLinkFragment;

import jp.co.garvebex.SPA000414.R;

/**
 * RSS tab content. A tap opens the entry as the item's "rss_item_view" says: "link" (the default)
 * opens its URL, "description" the detail screen, "youtube" the video detail. Reaching the end of
 * the list loads one more page of LIMIT rows.
 */
public class RssContentView extends ContentsView {

	/**
	 * Page size. Each load-more step asks for this many more rows.
	 */
	private static final int LIMIT = 20;

	private final RssAdapter _adapter;
	private final Bundle _arguments;
	private final Bundle _itemConfig;

	/**
	 * Cleared once a load adds no rows; from then on, load-more requests end at once without a
	 * query.
	 */
	private boolean mHasNext = true;
	/**
	 * Pages loaded so far; the next load asks for LIMIT * (mPage + 1) rows, 40 on the first
	 * load-more.
	 */
	private int mPage = 1;
	/**
	 * Row count the list has reached, assumed to be a full first page; a load that does not exceed
	 * it ends paging.
	 */
	private int mCurrentCount = LIMIT;

	public RssContentView(Context context, Bundle arguments, Bundle itemConfig, RssAdapter adapter) {
		super(context, arguments, adapter);

		_adapter = adapter;
		_arguments = arguments;
		_itemConfig = itemConfig;

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// スワイプ中でなければクリックを処理する
				if (!BaseActivity.isSwipeInProgress()) {
					// The list's own adapter counts the header rows, so position maps to the row.
					Cursor cursor = (Cursor) getRefreshableView().getAdapter().getItem(position);
					if (cursor != null) {
						onRssItemClick(view, cursor);
					}
				}
			}
		});

		setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (mHasNext) {
					new AsyncTask<Void, Void, Cursor>() {
						@Override
						protected Cursor doInBackground(Void... params) {
							// Only the first argument grows: from mPage 2 the request is for 60,
							// and the result replaces the whole cursor rather than adding to it.
							return _adapter.newCursor(LIMIT * (mPage + 1), 0);
						}

						@Override
						protected void onPostExecute(Cursor cursor) {
							_adapter.changeCursor(cursor);
							// No growth in row count means the source is exhausted.
							int count = cursor.getCount();
							// Example: with mCurrentCount 20, a cursor of 35 rows sets it to 35
							// and mPage to 2; a later cursor still at 35 stops paging.
							if (count <= mCurrentCount) {
								mHasNext = false;
							} else {
								mCurrentCount = count;
								mPage++;
							}
							onLoadMoreComplete();
						}

						// A cancelled load keeps the paging state as it was but still ends the
						// loading state.
						@Override
						protected void onCancelled() {
							onLoadMoreComplete();
						}
					}.execute();
				} else {
					onLoadMoreComplete();
				}
			}
		});
	}

	/**
	 * Reads every column of the tapped row before branching; a mode that matches nothing, or link
	 * or description mode with an empty value, does nothing.
	 */
	private void onRssItemClick(View v, Cursor cursor) {
		// The view must sit in a BaseActivity; the cast throws otherwise.
		BaseActivity activity = (BaseActivity) getContext();

		String rssItemView = _itemConfig.getString("rss_item_view");
		if (rssItemView == null) {
			rssItemView = "link";
		}

		long rssItemId = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
		String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		String link = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
		String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
		byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
		String imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
		// thumbnail_url wins; image_url is read only when it is null or empty.
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
		}
		long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));

		if (rssItemView.equals("link") && link != null && link.length() > 0) {
			Util.handleUrlOpen(activity, link, activity.getTitleText());
			Tracker.getSession().trackPageView(link, "RSS_Android");

		} else if (rssItemView.equals("description") && description != null && description.length() > 0) {
			// The detail values go into the action's arguments, which become the detail's arguments.
			_arguments.putString("_url", link);
			_arguments.putString("_title", title);
			// The title and label as the tapped row displays them are read from its views, next to
			// the feed's own title.
			_arguments.putString("_title_override", ((TextView) v.findViewById(R.id.rss_title)).getText().toString());
			_arguments.putString("_custom_label", ((TextView) v.findViewById(R.id.custom_list_label)).getText().toString());
			_arguments.putString("_description", description);
			_arguments.putLong("_pubDate", pubDate);

			InfoDetailFragment fragment = new InfoDetailFragment();
			fragment.setArguments(_arguments);
			activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);

		} else if (rssItemView.equals("youtube")) {
			// RSSのカテゴリを取り出し
			StringBuffer categories = new StringBuffer("");
			// Categories are looked up only when the item's data_source resolves to an RSS source;
			// otherwise _category is empty. Names are joined in cursor order with no separator.
			DataSourceManager.DataSourceInfo dataSourceInfo = DataSourceManager.getInstance(activity)
					.getDataSourceInfo(_itemConfig.getString("data_source"));
			if (dataSourceInfo instanceof DataSourceManager.RssDataSourceInfo) {
				Cursor categoryCursor = RssData.getInstance(activity,
						((DataSourceManager.RssDataSourceInfo) dataSourceInfo).getFeedUrls()).selectCategoryForItem(rssItemId);
				try {
					while (categoryCursor.moveToNext()) {
						categories.append(categoryCursor.getString(categoryCursor.getColumnIndex(RssData.CategoryField.name.name())));
					}
				} finally {
					categoryCursor.close();
				}
			}

			_arguments.putString("_url", link);
			_arguments.putString("_title", title);
			// A stored thumbnail wins; without one the detail loads the image from its URL.
			_arguments.putByteArray("_thumbnail", thumbnail);
			_arguments.putString("_imageUrl", imageUrl);
			_arguments.putString("_description", description);
			_arguments.putLong("_pubDate", pubDate);
			_arguments.putString("_category", categories.toString());

			YoutubeDetailLinkFragment fragment = new YoutubeDetailLinkFragment();
			fragment.setArguments(_arguments);
			activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}
}
