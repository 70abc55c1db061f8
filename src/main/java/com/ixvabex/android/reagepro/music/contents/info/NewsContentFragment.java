/*
 * Lists cached RSS entries for a news screen through a NewsRssAdapter. The adapter covers either
 * one item's data source or, in the all-list, the feed URLs of every configured item. onCreate
 * resolves the item config from the arguments, writes the default thumbnail and action name into
 * it, collects the data sources and requests their update. onActivityCreated attaches the adapter
 * and starts a load if the list is empty. A pull runs UpdateTask, which updates each source in
 * turn and then calls requery, which swaps the adapter's cursor off the main thread. A submenu
 * pick narrows _currentFeedUrls to one source and requeries; the submenu labels come from
 * _subMenuMap, rebuilt from the "items" bundles on create and on resume.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsRssAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

/**
 * ニュースの記事一覧.
 *
 * Shows the entries of one news item (_target_item) or, in the all-list, of every item, where the
 * submenu picks one source ("all" first). A tap marks the entry read and opens its link or
 * NewsDetailFragment, as the item's rss_item_view says. When the menu item of the action has the
 * read function, unread entries carry a mark and the header an "all read" button.
 */
public class NewsContentFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu, CustomozablePullToRefreshTopSwipeCancelable {

	/**
	 * A fragment created as non-parent (from the news source list) registers itself as the child
	 * fragment, so a right swipe pops back to the list.
	 */
	private boolean _isParent;

	/**
	 * Only this constructor sets the flag. The no-argument one leaves it false, which
	 * onActivityCreated and onResume treat as a child fragment unless onCreate restores a saved
	 * value.
	 */
	public NewsContentFragment(boolean isParent) {
		_isParent = isParent;
	}

	public NewsContentFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one onCreate reads back.
		outState.putBoolean("_is_parent", _isParent);
	}

	public void setSubmenuPosition(Integer submenuPosition) {
		// A pending position is applied on the next onResume through subMenuItemClick and then
		// cleared. Null means nothing is pending, and onResume then publishes the full submenu
		// list instead.
		this.submenuPosition = submenuPosition;
	}

	/**
	 * Sources that UpdateTask refreshes in order: one per items entry in the all-list, one for a
	 * single item, and none if that item has no data_source.
	 */
	private List<DataSourceInfo> _dataSources = new ArrayList<DataSourceInfo>();
	private CustomizablePullToRefreshListView _listView;
	/**
	 * Stays null when a single item has no data_source; onActivityCreated then sets no list
	 * adapter.
	 */
	private NewsRssAdapter _adapter;
	private TextView _newsCategoryName;
	private UpdateTask mUpdateTask;

	/**
	 * Either the bundle under the _target_item key or the arguments themselves. The keys onCreate
	 * writes into it therefore land in whichever of these it is.
	 */
	private Bundle _itemConfig = null;
	private String _actionName;
	/**
	 * Built only for the all-list. It maps each feed URL to the rss_item_view of the item owning
	 * it, so a tapped row finds its view mode through its feed_url column. When two items share a
	 * URL, the later item's value wins.
	 */
	private Map<String, String> _rssItemViewMap = null;

	/**
	 * Keyed by data source name, with the "all" entry keyed by its own label, and valued by the
	 * label. Insertion order gives the submenu positions. Items sharing a data_source collapse
	 * into one entry at the first item's position, carrying the later item's label.
	 */
	private LinkedHashMap<String, String> _subMenuMap = new LinkedHashMap<String, String>();
	/**
	 * Every item's feed URLs in item order, duplicates kept.
	 */
	private List<String> _feedAllUrls = new ArrayList<String>();
	/**
	 * The feeds on screen in the all-list: all of them until a submenu pick.
	 */
	private String[] _currentFeedUrls;
	private String _allString;
	private boolean _isAllList = false;
	private String _categoryName = null;
	private String _currentCategoryName = null;
	private Integer submenuPosition = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A fragment that the system re-creates with the no-argument constructor gets the flag back
		// from the state saved above.
		if (savedInstanceState != null) {
			_isParent = savedInstanceState.getBoolean("_is_parent");
		}

		// 表題取得
		_allString = MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("all_string");
		//カレントサブメニューのセット
		ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);

		Bundle arguments = getArguments();
		// The value names the sub-bundle of the arguments that holds this item's config.
		String key = arguments.getString("_target_item");
		_isAllList = arguments.getBoolean("is_all_list");

		// Without a target item key, the arguments bundle itself serves as the item config.
		if (key != null) {
			_itemConfig = arguments.getBundle(key);
		} else {
			_itemConfig = arguments;
		}

		if (_isAllList) {
			// The all-list header shows the localized "all" label instead of an item label.
			_categoryName = _allString;
		} else {
			_categoryName = _itemConfig.getString("tab_item_indicator_text");
		}
		// デフォルトサムネイル設定. Written into the item config so the adapter sees it, as is the
		// action name, which decides the read function.
		String defaultThumbnail = ConfigurationManager.getInstance(getActivity()).getString("default_thumbnail", null);
		// A configured thumbnail overrides any default_thumbnail already in the item config; with
		// none configured, the item's own value stays.
		if (defaultThumbnail != null) _itemConfig.putString("default_thumbnail", defaultThumbnail);
		if (_itemConfig.getString("__action_name") == null) {
			_itemConfig.putString("__action_name", arguments.getString("__action_name"));
		}
		_actionName = _itemConfig.getString("__action_name");

		DataSourceManager dataSourceManager = DataSourceManager.getInstance(getActivity());
		if (_isAllList) {
			// Each item's feed URLs are mapped to its rss_item_view; every source is refreshed.
			_rssItemViewMap = new HashMap<String, String>();
			// Walks items[0], items[1], … and stops at the first missing index, so any entries
			// after a gap are never read.
			for (int cnt = 0; ; cnt++) {
				Bundle itemConfig = _itemConfig.getBundle(JSONConverter.parseArrayKey("items", cnt));
				if (itemConfig == null) break;
				DataSourceInfo dataSource = dataSourceManager.getDataSourceInfo(itemConfig.getString("data_source"));
				// The cast requires every item's data source to be an RssDataSourceInfo.
				String[] feedUrls = ((RssDataSourceInfo) dataSource).getFeedUrls();
				_feedAllUrls.addAll(Arrays.asList(feedUrls));
				for (String url : feedUrls) {
					_rssItemViewMap.put(url, itemConfig.getString("rss_item_view"));
				}
				_dataSources.add(dataSource);
				// Each source gets an update request at creation, separate from the pull-driven
				// UpdateTask.
				dataSourceManager.updateSafely(getActivity(), dataSource);
			}
			// Until a submenu pick, the current feeds are all feeds.
			_currentFeedUrls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
			_adapter = new NewsRssAdapter(getActivity(), _feedAllUrls, _itemConfig);
		} else {
			String dataSourceName = _itemConfig.getString("data_source");
			if (dataSourceName != null) {
				DataSourceInfo dataSource = dataSourceManager.getDataSourceInfo(dataSourceName);
				_dataSources.add(dataSource);
				_adapter = new NewsRssAdapter(getActivity(), (RssDataSourceInfo) dataSource, _itemConfig);
				dataSourceManager.updateSafely(getActivity(), dataSource);
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// AsyncTask calls onCancelled instead of onPostExecute after cancel, so a destroyed
		// fragment's list is not touched. The isCancelled checks in doInBackground also skip the
		// remaining sources.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		BaseActivity activity = (BaseActivity) getActivity();
		activity.disableShareMenu(true);
		// The submenu is enabled only for the all-list.
		activity.disableSubMenu(!_isAllList);

		View root = inflater.inflate(R.layout.pull_list_fragment, container, false);

		_listView = (CustomizablePullToRefreshListView) root.findViewById(R.id.pull_listview);
		_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while a swipe gesture is in progress.
				if (!BaseActivity.isSwipeInProgress()) {
					onListItemClick((ListView) _listView.getRefreshableView(), view, position, id);
				}
			}
		});

		// The swipe listener takes the action name from the arguments directly, not from
		// _itemConfig.
		_listView.setOnTouchListener(_listView.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name")));

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

		View header = inflater.inflate(R.layout.contents_news_header, null, false);
		_newsCategoryName = (TextView) header.findViewById(R.id.news_category_name);
		_newsCategoryName.setText(_categoryName);
		// The argument's text_color, or black, is only the fallback. A configured
		// default_contents_subtitle_text_color replaces it on the next line.
		int color = configurationManager.getColor(getArguments(), "text_color", Color.BLACK);
		color = configurationManager.getColor("default_contents_subtitle_text_color", color);
		_newsCategoryName.setTextColor(color);
		_newsCategoryName.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", Color.WHITE));

		// 未読管理: the "all read" bar shows only with the read function.
		int unreadVisibility = configurationManager.isReadFunction(_actionName) ? View.VISIBLE : View.GONE;
		header.findViewById(R.id.unread_view).setVisibility(unreadVisibility);
		header.findViewById(R.id.unread_view2).setVisibility(unreadVisibility);
		TextView allReadButton = (TextView) header.findViewById(R.id.allread_button);
		allReadButton.setText(MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("All_read"));
		allReadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAllReadDialog();
			}
		});

		// The header carries null data and is not selectable. getItemAtPosition therefore returns
		// null for it, which onListItemClick treats as no entry.
		_listView.getRefreshableView().addHeaderView(header, null, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});

		// Without an adapter the list stays empty and no load starts.
		if (_adapter != null) {
			setListAdapter(_adapter);

			// An empty list on first display starts a load at once.
			if (_adapter.getCount() == 0) {
				// Shows the refreshing indicator, which UpdateTask.onPostExecute clears.
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
		if (!_isParent) {
			// Also done in onResume, so the registration is renewed each time the fragment
			// returns.
			setChildFragment(this);
		}
	}

	private void runUpdateTask() {
		// A pull while an update is still running cancels the earlier task.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		// A new task is built each time because an AsyncTask instance can run only once.
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The list's own adapter counts the header rows ahead of the entries.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		if (cursor == null) {
			return;
		}

		String rssItemView;
		if (_isAllList) {
			// A feed URL missing from the map yields null, which falls back to "link" below.
			rssItemView = _rssItemViewMap.get(cursor.getString(cursor.getColumnIndex(RssData.SourceField.feed_url.name())));
		} else {
			rssItemView = _itemConfig.getString("rss_item_view");
		}
		if (rssItemView == null) {
			rssItemView = "link";
		}

		String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		// The row's shown title, which bindFieldView may have stripped of a custom list keyword,
		// differs from the raw title above.
		String titleOverride = ((TextView) v.findViewById(R.id.rss_title)).getText().toString();
		String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
		String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
		long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
		String imageurl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
		String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));

		// 既読にする
		UnreadManager.getInstance(getActivity()).setNewsAlreadyRead(guid);
		// Redraws the rows so the unread mark of this entry disappears.
		_adapter.notifyDataSetChanged();

		// An entry is marked read before this check. A "link" entry with an empty or null URL, or
		// any mode other than the two handled here, therefore opens nothing.
		if (rssItemView.equals("link") && url != null && url.length() > 0) {
			Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText(),
					Boolean.valueOf(ConfigurationManager.getInstance(getActivity()).isNewsReadPoint(_actionName)));

			//トラッキング計測(url)
			Tracker.getSession().trackPageView(url, "RSS_Android");

		} else if (rssItemView.equals("description")) {

			// The detail values go into this fragment's arguments, which the detail receives.
			Bundle arguments = getArguments();
			// These keys are written into this fragment's own arguments. The detail fragment
			// receives that same bundle, and earlier keys such as _target_item stay in it.
			arguments.putString("_url", url);
			arguments.putString("_title", title);
			arguments.putString("_title_override", titleOverride);
			arguments.putString("_description", description);
			arguments.putLong("_pubDate", pubDate);
			arguments.putString("_image_url", imageurl);
			arguments.putBoolean("is_all_list", _isAllList);

			NewsDetailFragment fragment = new NewsDetailFragment();
			fragment.setArguments(arguments);
			((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	/**
	 * Asks, then marks every entry in the list read.
	 */
	private void showAllReadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("allread_message"));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Cursor cursor = _adapter.getCursor();
				UnreadManager unreadManager = UnreadManager.getInstance(getActivity());
				// moveToPosition returns false past the last row, so the loop visits each row once
				// and marks nothing for an empty cursor.
				for (int i = 0; cursor.moveToPosition(i); i++) {
					unreadManager.setNewsAlreadyRead(cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name())));
				}
				_adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	@Override
	public boolean isFireActionOnSameAction() {

		return true;
	}

	@Override
	public void subMenuItemClick(int position) {

		// Position 0 is the "all" entry that createSubMenu puts first; the others follow the
		// items' order, one per data source.
		String dataSourceName = new ArrayList<String>(_subMenuMap.keySet()).get(position);
		// Position 0 restores every feed instead of looking up a data source.
		if (position == 0) {
			_currentFeedUrls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
		} else {
			// The cast again requires an RSS data source.
			DataSourceInfo dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
			_currentFeedUrls = ((RssDataSourceInfo) dataSource).getFeedUrls();
		}
		// The header takes the picked label, which onPause saves and onResume restores.
		_newsCategoryName.setText(_subMenuMap.get(dataSourceName));
		requery();
	}

	/**
	 * Re-reads the entries on screen: in the all-list those of the current feeds, else the
	 * adapter's own query.
	 */
	private void requery() {

		// The activity is captured now, on the main thread, for use in the background step.
		final Context context = getActivity();
		new AsyncTask<Void, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(Void... params) {

				if (_isAllList) {
					// Builds a fresh query over only the current feeds, so a submenu pick narrows
					// the rows.
					return RssData.getInstance(context, _currentFeedUrls).selectIsAll();
				}
				return _adapter.newCursor();
			}

			@Override
			protected void onPostExecute(Cursor result) {

				_adapter.changeCursor(result);
				((ListView) _listView.getRefreshableView()).setSelection(0);
			}
		}.execute();
	}

	private void createSubMenu() {

		// Rebuilt from scratch on each call. The items are read from the fragment arguments,
		// whereas onCreate reads them from _itemConfig.
		_subMenuMap.clear();
		_subMenuMap.put(_allString, _allString);
		Bundle arguments = getArguments();
		for (int cnt = 0; ; cnt++) {
			Bundle itemConfig = arguments.getBundle(JSONConverter.parseArrayKey("items", cnt));
			if (itemConfig == null) break;
			_subMenuMap.put(itemConfig.getString("data_source"), itemConfig.getString("tab_item_indicator_text"));
		}
	}

	private List<String> getSubMenuItem() {

		createSubMenu();
		// The labels come out in map order, which matches the positions subMenuItemClick receives.
		return new ArrayList<String>(_subMenuMap.values());
	}

	@Override
	public void onPause() {

		super.onPause();
		// Saves the header text so a submenu label survives the fragment being paused.
		_currentCategoryName = _newsCategoryName.getText().toString();
	}

	@Override
	public void onResume() {

		super.onResume();
		if (!_isParent) {
			setChildFragment(this);
		}
		// The header text saved in onPause keeps a chosen submenu label.
		if (_currentCategoryName != null) {
			_newsCategoryName.setText(_currentCategoryName);
		}
		//カレントサブメニューのセット
		if (submenuPosition == null) {
			ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);
		} else {
			// With a pending position, null content is published and the pick is applied directly.
			ListMenuFragment.setSubMenuContent(null, this);
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}
	}

	@Override
	public void swipeLeftOverride() {
	}

	@Override
	public void swipeRightOverride() {
		((BaseActivity) getActivity()).performSwipeRightPopBack();
	}

	/**
	 * Refreshes every source in _dataSources in list order, then requeries on the main thread.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

		/**
		 * Captured when the task is built, on the main thread, for use in doInBackground.
		 */
		private final Context mContext = getActivity();

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {

			// Only the last source's result is returned; with no sources the result is null.
			DataSourceManager.UpdateResult result = null;
			for (DataSourceInfo dataSource : _dataSources) {
				if (isCancelled()) return null;
				// The feed's images are cleared before each source is updated.
				RssData.getInstance(mContext, ((RssDataSourceInfo) dataSource).getFeedUrls()).clearAllImage();
				if (isCancelled()) return null;
				result = DataSourceManager.getInstance(mContext).update(mContext, dataSource);
			}
			return result;
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {

			// A detached fragment skips the refresh-complete call and the requery.
			if (!isCancelled() && !isDetached()) {
				getPullToRefreshListView().onRefreshComplete();
				requery();
			}
		}
	}
}
