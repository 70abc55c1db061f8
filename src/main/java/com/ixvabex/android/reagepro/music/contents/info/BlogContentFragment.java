/*
 * Shows RSS blog or news rows from one configured data source, or from every source listed under
 * the items keys, in a pull-to-refresh list with a header row. onCreate resolves the sources and
 * feed URLs from the fragment arguments, builds the adapter and calls updateSafely for each
 * source; the view callbacks then pick the list widget and header to match that adapter and
 * category. A pull runs UpdateTask, which updates the sources and re-queries the rows, while the
 * load-more listener pages custom adapters by growing the query limit. In the all-sources mode the
 * submenu narrows the list to one source's feeds, and a row click opens its link or a detail
 * fragment.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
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

public class BlogContentFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu, CustomozablePullToRefreshTopSwipeCancelable {

	/**
	 * Each instance holds the value passed to its own constructor. onActivityCreated and onResume
	 * read it to decide whether to register as a child fragment.
	 */
	private boolean _isParent;

	public BlogContentFragment(boolean isparent) {
		_isParent = isparent;
	}

	/**
	 * The no-argument form leaves _isParent false until onCreate restores it from saved state.
	 */
	public BlogContentFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("_is_parent", _isParent);
	}

	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	/**
	 * Stores a position that onResume replays once through subMenuItemClick and then clears.
	 */
	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}


	/**
	 * Page size for load-more: each extra load re-queries from offset 0 with LIMIT times (mPage +
	 * 1) rows instead of fetching just the next page.
	 */
	protected static final int LIMIT = 20;

	private DataSourceInfo _dataSource;
	private String _feedUrl;
	private String _category;
	private String _dispCategory;
	private int _iconCategoryId;

	private CustomizablePullToRefreshListView _listView;
	private ListAdapter _adapter;
	private TextView _newsCategoryName;
	private UpdateTask mUpdateTask;

	/**
	 * Load-more paging state: mCurrentCount is the row count last seen, starting at one full page,
	 * and mPage counts the pages loaded; mHasNext turns false once a larger query brings no new
	 * rows.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	private int mCurrentCount = LIMIT;

	private Bundle _itemConfig = null;
	/**
	 * Maps each feed URL to the rss_item_view of the item that listed it; filled only in the
	 * all-list mode, where a later item overwrites an earlier one sharing a URL.
	 */
	private Map<String, String> _rssItemViewMap = null;

	/**
	 * Data source name to submenu label, in menu order; the first entry is the all entry, keyed
	 * and labelled by _allString, so submenu position 0 means every feed.
	 */
	private LinkedHashMap<String, String> _subMenuMap = new LinkedHashMap<String, String>();
	private List<String> _feedAllUrls = new ArrayList<String>();
	private String _allString;
	private boolean _isAllList = false;
	private String _categoryName = null;
	private String _currentCategoryName = null;
	private Integer submenuPosition = null;


	/**
	 * True until the user picks a submenu entry; after that UpdateTask re-queries _feedUrlsList
	 * instead of every feed.
	 */
	private boolean _isnew = true;

	private List<String> _feedUrls = new ArrayList<String>();
	/**
	 * Feeds shown after a submenu pick: the very list _feedAllUrls for position 0, otherwise a
	 * fixed-size list from Arrays.asList.
	 */
	private List<String> _feedUrlsList = new ArrayList<String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A fragment that the system re-creates with the no-argument constructor gets the flag back
		// from the state saved above.
		if (savedInstanceState != null) {
			_isParent = savedInstanceState.getBoolean("_is_parent");
		}

		// 表題取得
		MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_allString = multipleLanguagesManager.getMessageResource("all_string");
		String str;
		//カレントサブメニューのセット
		ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);

		Bundle arguments = getArguments();
		// _target_item, when present, names a nested bundle holding this item's config; otherwise
		// the arguments themselves are the config, and default_thumbnail below is written into
		// whichever bundle that is.
		String key = arguments.getString("_target_item");
		_category = arguments.getString("_target_category");
		_dispCategory = arguments.getString("_target_disp_category");
		_iconCategoryId = arguments.getInt("_target_category_icon_id");
	    _isAllList = arguments.getBoolean("is_all_list");

	    if (key != null) {
		    _itemConfig = arguments.getBundle(key);
	    }
	    else {
	    	_itemConfig = arguments;
	    }

	    // _categoryName becomes the header text in onCreateView when no category is given: the all
	    // label or the item's tab indicator text.
	    if (_isAllList) {
			_categoryName = _allString;
		} else {
			_categoryName = _itemConfig.getString("tab_item_indicator_text");
		}
	    // デフォルトサムネイル設定
	    ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		String defaultThumbnail = configurationManager.getString("default_thumbnail", null);
		if (defaultThumbnail != null) _itemConfig.putString("default_thumbnail", defaultThumbnail);

		if (_isAllList) {
			_rssItemViewMap = new HashMap<String, String>();
			int cnt = 0;
			// Walks the items entries by index until the first missing one, so a gap ends the
			// list. For each, its source's feed URLs join _feedAllUrls, each URL maps to that
			// item's view mode and updateSafely is called for the source; one adapter then spans
			// all collected URLs.
			for (;;) {
				str = JSONConverter.parseArrayKey("items", cnt);
				Bundle itemConfig = _itemConfig.getBundle(str);
				if (itemConfig == null) break;
				String dataSourceName = itemConfig.getString("data_source");
				_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
				String[] feedUrls = ((RssDataSourceInfo) _dataSource).getFeedUrls();
				_feedAllUrls.addAll(Arrays.asList(feedUrls));
				String rssItemView = itemConfig.getString("rss_item_view");
				for (int i = 0; i < feedUrls.length; i++) {
					_rssItemViewMap.put(feedUrls[i], rssItemView);
				}
				DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
				cnt++;
			}
			_adapter = createBlogRssAdapter(getActivity(), _feedAllUrls, _itemConfig);
		} else {

			String dataSourceName = _itemConfig.getString("data_source");

			if (dataSourceName != null) {

				_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
				String[] feedUrls = ((RssDataSourceInfo) _dataSource).getFeedUrls();
				// The adapter and the updateSafely call do not depend on url, so each pass builds
				// an adapter for the whole source and the last one stays; _feedUrl ends as the
				// last URL and _feedUrls lists them all in order. A source with no URLs leaves
				// _adapter null, so onActivityCreated sets no adapter.
				for (String url : feedUrls) {
					if (_category != null) {
						_feedUrl = url;
						_adapter = createBlogRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, _category, _itemConfig);
						DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
					} else {

						_feedUrl = url;
						_adapter = createBlogRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, _itemConfig);
						DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);

					}
					_feedUrls.add(_feedUrl);
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// cancel(false) lets a running doInBackground go on to its next isCancelled check;
		// AsyncTask then skips onPostExecute, so no list update follows destruction.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	protected BlogRssAdapter createBlogRssAdapter(Context context, RssDataSourceInfo dataSourceInfo, String category, Bundle itemConfig) {
		return new BlogRssAdapter(getActivity(), dataSourceInfo, _category, itemConfig);
	}

	protected BlogRssAdapter createBlogRssAdapter(Context context, RssDataSourceInfo dataSourceInfo, Bundle itemConfig) {
		return new BlogRssAdapter(
				getActivity(),
				dataSourceInfo,
				itemConfig);
	}

	protected BlogRssAdapter createBlogRssAdapter(Context context, List<String> feedUrls, Bundle itemConfig) {

		return new BlogRssAdapter(getActivity(), feedUrls, itemConfig);
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(
			Context context) {

		// The widget type must match the adapter, since onActivityCreated casts the list to the
		// load-more type whenever _adapter is a CustomRssAdapter.
		return _adapter instanceof CustomRssAdapter
				? new CustomizableLoadMorePullToRefreshListView(context)
				: new com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		BaseActivity activity = (BaseActivity) getActivity();
		// Sharing is turned off in both modes; the submenu stays enabled only for the all-sources
		// list, whose entries filter the feeds.
		if (_isAllList) {

			activity.disableShareMenu(true);
			activity.disableSubMenu(false);
		} else {
		    activity.disableShareMenu(true);
			activity.disableSubMenu(true);
		}

		View root = inflater.inflate(R.layout.pull_list_fragment, container, false);


		// ListViewをPullToRefreshListViewにおきかえる
		 _listView = (CustomizablePullToRefreshListView) root.findViewById(R.id.pull_listview);
		// Taps during a swipe gesture are ignored, so a swipe across a row does not also open it.
		_listView.setOnItemClickListener(new OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        if (!BaseActivity.isSwipeInProgress()) {
		            onListItemClick((ListView) _listView.getRefreshableView(), view, position, id);
		        }
		    }
		});


		_listView.setOnTouchListener(_listView.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString("__action_name")));

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

		// With a category, the header shows _dispCategory and an optional icon resource; a zero or
		// negative _iconCategoryId keeps the layout's own image. Without one, the header's text
		// view is kept in _newsCategoryName so submenu picks and onPause/onResume can change its
		// text.
		if (_category!= null) {
			View contents_blog_header = inflater.inflate(R.layout.contents_blog_header, null, false);
			CustomizableBabelView babelView = (CustomizableBabelView) contents_blog_header.findViewById(R.id.contents_blog_header);
			babelView.setConfiguration(getArguments());
			TextView categoryName = (TextView) contents_blog_header.findViewById(R.id.contents_blog_header_text);
			categoryName.setText(_dispCategory);
			// The second lookup takes the first result as its default, so a configured
			// default_contents_subtitle_text_color wins over the item's text_color, which in turn
			// wins over black.
			int color = configurationManager.getColor( getArguments(), "text_color", Color.BLACK);
			color = configurationManager.getColor( "default_contents_subtitle_text_color", color);
			categoryName.setTextColor(color);
			categoryName.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", Color.WHITE));
			if (_iconCategoryId > 0) {
				ImageView contents_blog_header_icon = (ImageView) contents_blog_header.findViewById(R.id.contents_blog_header_icon);
				contents_blog_header_icon.setImageResource(_iconCategoryId);
			}
			// Added as a non-selectable header, this row shifts adapter rows down in list
			// positions, an offset onListItemClick relies on.
			_listView.getRefreshableView().addHeaderView(contents_blog_header, null, false);
		} else {
			View contents_blog_header = inflater.inflate(R.layout.contents_blog_header, null, false);
			_newsCategoryName = (TextView)contents_blog_header.findViewById(R.id.blog_category_name);
			_newsCategoryName.setText(_categoryName);

			int color = configurationManager.getColor( getArguments(), "text_color", Color.BLACK);
			color = configurationManager.getColor( "default_contents_subtitle_text_color", color);
			_newsCategoryName.setTextColor(color);
			_newsCategoryName.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", Color.WHITE));
			_listView.getRefreshableView().addHeaderView(contents_blog_header, null, false);
		}
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

		// Each pull starts a fresh UpdateTask through runUpdateTask, which cancels any earlier
		// one.
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

	            runUpdateTask();
			}

		});

		if (_adapter instanceof CustomRssAdapter) {

			final CustomizableLoadMorePullToRefreshListView listViewLoadable = (CustomizableLoadMorePullToRefreshListView) listView;
			listViewLoadable.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {

				@Override
				public void onLoadMore() {

					// Each load asks for one page more than the pages loaded so far. Example: with
					// mPage 1 the query asks for 40 rows; if 35 exist, 35 > 20 sets mCurrentCount
					// to 35 and mPage to 2, the next load asks for 60, gets 35 again, and since 35
					// is not above 35 paging stops.
					if (mHasNext) {
						new AsyncTask<Void, Void, Cursor>() {

							@Override
							protected Cursor doInBackground(Void... params) {

								return ((CustomRssAdapter) _adapter).newCursor(_category, LIMIT * (mPage + 1), 0);
							}

							@Override
							protected void onPostExecute(Cursor result) {

					            ((CustomRssAdapter) _adapter).changeCursor(result);
					            int resultCount = result.getCount();
					            if (resultCount <= mCurrentCount) {
					            	mHasNext = false;
					            } else {
					            	mCurrentCount = resultCount;
						            mPage++;
					            }
								listViewLoadable.onLoadMoreComplete();
							}

							@Override
							protected void onCancelled() {

								// Completion is reported on cancel too, so the load-more indicator
								// does not stay visible.
								listViewLoadable.onLoadMoreComplete();
							}

						}.execute();
					} else {
						listViewLoadable.onLoadMoreComplete();
					}
				}

			});
		}

		if (_adapter != null) {
			setListAdapter(_adapter);

			// An empty adapter on first display shows the refreshing indicator and fetches at once
			// instead of waiting for a pull.
			if (_adapter.getCount() == 0) {

				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
		// Registration as a child happens unless the fragment was built as a parent; onResume
		// repeats it.
		if(_isParent == false) {
			setChildFragment(this);
		}
	}


			private void runUpdateTask() {
		        // cancel(false) only flags the old task; it runs on to its next isCancelled check
		        // but will not deliver onPostExecute, so only the newest task touches the list.
		        if (mUpdateTask != null) {
		            mUpdateTask.cancel(false);
		            mUpdateTask = null;
		        }
		        mUpdateTask = new UpdateTask();
		        mUpdateTask.execute();
		}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The code takes two header rows to precede the adapter's rows, one being the blog header
		// added in onCreateView, so list position 2 maps to adapter row 0.
		Cursor cursor = (Cursor) _adapter.getItem(position-2);

		// Subclasses can override onRssItemClicked and return true to take over the click; the
		// default returns false, so the view-mode handling below runs.
		if (!onRssItemClicked(l, v, cursor)) {

			String rssItemView = null;
			Bundle arguments = getArguments();
			String key = arguments.getString("_target_item");

			Bundle itemConfig = null;
			if (key != null) {
				itemConfig = arguments.getBundle(key);
			}

			if (itemConfig == null) {
				itemConfig = arguments;
			}

			if  (_isAllList) {
				// In the all-list the view mode follows the row's own feed URL, so rows from
				// different sources can open differently; a URL with no entry falls back to link.
				String feedurl = cursor.getString(cursor.getColumnIndex(RssData.SourceField.feed_url.name()));
				for (Map.Entry<String, String> mapEntry : _rssItemViewMap.entrySet()) {
					if (feedurl.equals(mapEntry.getKey())) {
						rssItemView = (String) mapEntry.getValue();
						break;
					}
				}
				if (rssItemView == null) {
					rssItemView = "link";
				}

			} else {
				if (itemConfig.getString("rss_item_view") != null) {
					rssItemView = itemConfig.getString("rss_item_view");
				} else {
					rssItemView = "link";
				}
			}

			String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
			// titleOverride is the title text as shown in the row, which can differ from the
			// stored title.
			String titleOverride = ((TextView)v.findViewById(R.id.rss_title)).getText().toString();
			String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
			String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
			long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
			String imageurl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));

			// A link row with a null or empty URL does nothing, and any view mode other than link
			// or description is ignored.
			if (rssItemView.equals("link") && url != null && url.length() > 0) {
				Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());

				//トラッキング計測(url)
				Tracker.getSession().trackPageView(url, "RSS_Android");


			} else if (rssItemView.equals("description")) {

				// The row's fields go into this fragment's own arguments bundle, which then
				// becomes the detail fragment's arguments, so both fragments share one bundle and
				// these keys stay on this fragment too.
				arguments.putString("_url", url);
				arguments.putString("_title", title);
				arguments.putString("_title_override", titleOverride);

				arguments.putString("_description", description);
				arguments.putLong("_pubDate", pudDate);
				arguments.putString("_image_url", imageurl);

				arguments.putBoolean("is_all_list", _isAllList);

				BlogDetailFragment fragment = new BlogDetailFragment();
				fragment.setArguments(arguments);
				((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);

			}
		}
	}

	protected boolean onRssItemClicked(AdapterView<?> parent, View view, Cursor cursor) {
		return false;
	}

	@Override
	public boolean isFireActionOnSameAction() {

		return true;
	}

	@Override
	public void subMenuItemClick(int position) {

		// Marks a submenu pick as in effect, so later refreshes re-query _feedUrlsList.
		_isnew = false;
		List<String> keyList = new ArrayList<String>();
		for (String key: _subMenuMap.keySet()){
			keyList.add(key);
		}
		int i = 0;
		// position indexes the map's insertion order. Example: with entries all, srcA to News and
		// srcB to Blog, position 2 picks srcB, shows Blog in the header and keeps srcB's feed URLs
		// in _feedUrlsList.
		for (String val :_subMenuMap.values()){
			if (position == i) {
				if (position == 0) {
				_feedUrlsList = _feedAllUrls;
				} else {
					String dataSourceName = keyList.get(i);
					DataSourceInfo dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
					_feedUrlsList = Arrays.asList(((RssDataSourceInfo) dataSource).getFeedUrls());
				}
				_newsCategoryName.setText(val);
				break;
			}
			i++;
		}

		// The same position selects the feeds to query; the all entry is keyed by _allString, so
		// position 0 uses every feed. A position past the last entry throws from keyList.get.
		String dataSourceName = keyList.get(position);
		String[] feedUrls;

		if (_allString.equals(dataSourceName)) {

			feedUrls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);

		} else {
			DataSourceInfo dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
			feedUrls = ((RssDataSourceInfo) dataSource).getFeedUrls();
		}
		filterSubMenu(feedUrls);
	}

	/**
	 * Queries rows for exactly the given feeds in the background, then swaps the adapter's cursor
	 * on the main thread and scrolls back to the top; it casts the adapter to BlogRssAdapter.
	 */
	private void filterSubMenu(final String[] feedUrls) {

	    AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(Void... params) {

				return RssData.getInstance(getActivity(), feedUrls).selectIsAll();
			}

			@Override
			protected void onPostExecute(Cursor result) {

	            ((BlogRssAdapter) _adapter).changeCursor(result);
				((ListView)_listView.getRefreshableView()).setSelection(0);
			}
        };
		task.execute();
	}

	/**
	 * Rebuilds the submenu from the fragment's arguments, reading items entries by index until the
	 * first missing one. Keys are data source names, so two items sharing a source collapse into
	 * one entry, holding the later label at the earlier place.
	 */
	private void createSubMenu() {

		_subMenuMap.clear();
		_subMenuMap.put(_allString, _allString);
		String str;
		Bundle arguments = getArguments();
		int cnt = 0;
		for (;;) {
			str = JSONConverter.parseArrayKey("items", cnt);
			Bundle itemConfig = arguments.getBundle(str);
			if (itemConfig == null) break;
			_subMenuMap.put(itemConfig.getString("data_source"), itemConfig.getString("tab_item_indicator_text"));
			cnt++;
		}
	}

	/**
	 * Returns the labels in menu order, so index i here is the position later passed to
	 * subMenuItemClick.
	 */
	private List<String> getSubMenuItem() {

		List<String> subMenuList = new ArrayList<String>();
		createSubMenu();
		for (String category : _subMenuMap.values()) {
			subMenuList.add(category);
		}
		return subMenuList;
	}

	@Override
	public void onPause() {

		super.onPause();
		// the category name header only exists when no category is given
		if (_newsCategoryName != null) {
			// Saving the header text lets a submenu label survive a pause and resume.
			_currentCategoryName = _newsCategoryName.getText().toString();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		if(_isParent == false){
			setChildFragment(this);
		}
		// _currentCategoryName is only ever set when _newsCategoryName exists, so this restore has
		// a view to write to.
		if (_currentCategoryName != null) {
			_newsCategoryName.setText(_currentCategoryName);
		}
		//カレントサブメニューのセット
		if (submenuPosition == null) {
			// With no pending position the submenu labels are handed to the menu again; a position
			// set through setSubmenuPosition is instead replayed once as a click and then cleared.
			ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);
		} else if (submenuPosition != null) {
			ListMenuFragment.setSubMenuContent(null, this);
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}
	}
	/**
	 * Left swipes do nothing on this screen.
	 */
	@Override
	public void swipeLeftOverride() {
    }

    /**
     * A right swipe goes back through the activity.
     */
    @Override
    public void swipeRightOverride() {
        ((BaseActivity) getActivity()).performSwipeRightPopBack();
    }

	/**
	 * Updates the data sources in the background, then re-queries the list. It checks isCancelled
	 * between steps, since runUpdateTask and onDestroy cancel without interrupting.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

	    @Override
	    protected UpdateResult doInBackground(Void... params) {

	        if(isCancelled()) return null;
	        // Outside the all-list, images for the source's feeds are cleared before the update.
	        if(!_isAllList && _dataSource instanceof RssDataSourceInfo) {
	            RssData.getInstance(getActivity(), ((RssDataSourceInfo)_dataSource).getFeedUrls()).clearAllImage();
	        }

	        if (isCancelled()) return null;

	        // Each item's source is cleared and updated in turn; only the last update's result is
	        // returned, and null when there are no items.
	        if (_isAllList) {
	            UpdateResult result = null;
	            for (int cnt = 0; ; cnt++) {
	                Bundle itemConfig = _itemConfig.getBundle(JSONConverter.parseArrayKey("items", cnt));
	                if (itemConfig == null) break;
	                DataSourceInfo dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(itemConfig.getString("data_source"));
	                if (isCancelled()) return null;
	                RssData.getInstance(getActivity(), ((RssDataSourceInfo) dataSource).getFeedUrls()).clearAllImage();
	                result = DataSourceManager.getInstance(getActivity()).update(getActivity(), dataSource);
	            }
	            return result;
	        }

	        return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
	    }

	    @Override
	    protected void onPostExecute(DataSourceManager.UpdateResult result) {

	        // The refreshing indicator is closed only while the fragment is still attached.
	        if(!isCancelled() && !isDetached()) {
	            getPullToRefreshListView().onRefreshComplete();
	        }
			// After a refresh, rows are re-queried for the feed set currently on screen: all feeds
			// until a submenu pick, then the picked source's feeds. Outside the all-list, the
			// adapter's own query runs again: every feed of the source, within the category.
			if (_isAllList) {
				if (_isnew) {
					String[] feedurls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
					filterSubMenu(feedurls);
				}else {
					String[] feedurls = _feedUrlsList.toArray(new String[_feedUrlsList.size()]);
					filterSubMenu(feedurls);
				}
			} else {
				BlogRssAdapter adapter = (BlogRssAdapter) _adapter;
				adapter.changeCursor(_category != null ? adapter.newCursor(_category) : adapter.newCursor());
			}
	    }
	}
}
