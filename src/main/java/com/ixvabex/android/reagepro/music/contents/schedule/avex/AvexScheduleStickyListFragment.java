/*
 * Shows a pull-to-refresh schedule list built from RSS data, filtered by category, with a fixed
 * header above the list that shows the date header of the topmost item. onCreateView finds the
 * schedule data source in the configuration, reads the category names from the database and binds
 * a category-specific adapter. An UpdateTask then refreshes the feed in the background. A
 * DataSetObserver on a separate RssAdapter requeries the cursor and restores the scroll position
 * when the feed changes. Submenu clicks swap the adapter for another category. The selected
 * category index and the schedule configuration are static, so every instance of the fragment
 * shares them.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleStickyListAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvexScheduleStickyListFragment extends CustomizablePullToRefreshListFragment 
implements ContainSubmenu{
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";

	private static final String CONFIGURATION_KEY_ACTION	 		= "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME	= "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE	= "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG	= "action_arg";
	private static final String CONFIGURATION_KEY_ITEMS 		= "items";

	/**
	 * Static, so it is shared by all instances; each onCreateView replaces it with the
	 * configuration for the current arguments.
	 */
	private static AvexScheduleConfiguration _scheduleConfig = null;

	private Bundle _arguments;
	private RssAdapter _rssAdapter;
	private UpdateTask mUpdateTask;
	private MultipleLanguagesManager _multipleLanguagesManager;
	/**
	 * Index into _categoryName and _subMenuContent for the category shown. It is static, so it
	 * survives the fragment instance: onCreate and onPause reset it to 0, and subMenuItemClick
	 * sets it.
	 */
	private static int _categoryPosition = 0;
	/**
	 * Category key for the unfiltered list; onListItemClick also skips it when picking an item's
	 * own category.
	 */
	private String _allString;
	/**
	 * Fires when the feed data watched by _rssAdapter changes. It requeries the list cursor,
	 * merges any new categories into the submenu, and scrolls back to today's entries for the
	 * current category.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Skipped while the view is gone; onCreateView and onActivityCreated rebuild it all.
			if (getView() == null) {
				return;
			}
			AvexScheduleStickyListAdapter.updateHeaderInfo();
			Cursor cursor = _adapter.getCursor();
			cursor.requery();
			updateSubMenuContents();
			setMenuComponents(true);
			setCurrentListPosition(_categoryPosition);
		};
	};

	// 下層メニューコンテンツリスト
	private List<String> _subMenuContent = new ArrayList<String>();
	/**
	 * Raw category names as stored in the database, looked up by _categoryPosition to filter the
	 * adapter. _subMenuContent holds the display names, and each list is de-duplicated on its own.
	 */
	private List<String> _categoryName = new ArrayList<String>();

	/**
	 * True once a category was picked from the submenu; onPause then keeps _categoryPosition
	 * instead of resetting it to 0.
	 */
	private boolean _enterSubItem = false;

	private RssData _rssData = null;
	private TextView _subTitle = null;
	private DataSourceManager.RssDataSourceInfo _dataSourceInfo = null;

	private AvexScheduleStickyListAdapter _adapter = null;
	private CustomizablePullToRefreshListView _stickyList = null;
	/**
	 * Adapter index of the item whose header is in the fixed header view; used to skip rebuilding
	 * the same header on every scroll event.
	 */
	private int currentFirstItem = -1;
	
	/**
	 * Pending submenu index set from outside; onResume applies it once through subMenuItemClick
	 * and then clears it.
	 */
	private Integer submenuPosition = null;

	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset here because the static value may still hold a category from an earlier instance.
		_categoryPosition = 0;

		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_allString = "ALL";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout base = (LinearLayout)inflater.inflate(R.layout.base_activity, container, false);
		View root = base.findViewById(R.id.content);
		if (root != null) {
			root.setPadding(0, 0, 0, 0);
		}

		_arguments = this.getArguments();
		_scheduleConfig = AvexScheduleConfiguration.getInstance(getActivity().getApplicationContext(), _arguments);
		
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		View view = inflater.inflate(R.layout.contents_schedule_uir_main_list, null, false);
		view.setBackgroundColor(cm.getColor("default_contents_base_background_color", 0x00000000));

		_subTitle = (TextView) view.findViewById(R.id.schedule_category_name);
		_subTitle.setBackgroundColor(cm.getColor("default_title_subkey_color", Color.WHITE));
		_subTitle.setTextColor(cm.getColor("default_contents_subtitle_text_color", Color.BLACK));
		_enterSubItem = false;
		
		// Scans every configured action; the last one whose name starts with "avex_schedule"
		// supplies the data source and RssData used by the rest of the fragment.
		JSONArray jsonActions = cm.getJSONArray(CONFIGURATION_KEY_ACTION);
		if(jsonActions != null){
			for (int j = 0; j < jsonActions.length(); j++){
				try {
					JSONObject jsonObject = jsonActions.getJSONObject(j);
					
					if(jsonObject.getString(CONFIGURATION_KEY_ACTION_NAME).startsWith("avex_schedule")){
						_dataSourceInfo = (DataSourceManager.RssDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(jsonObject.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString("data_source"));
						_rssData = RssData.getInstance(((BaseActivity)getActivity()).getApplicationContext(), _dataSourceInfo.getFeedUrls());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Must run before the subtitle and adapter are set up, since both read the category lists
		// filled here.
		updateSubMenuContents();

		if ((_subMenuContent == null) || (_subMenuContent.size() == 0) || (_subMenuContent.size() < _categoryPosition)) {
			_subTitle.setText(_multipleLanguagesManager.getMessageResource("all_string"));
		} else {
			_subTitle.setText(_subMenuContent.get(_categoryPosition));
		}

		String category = _allString;
		if ((_categoryName == null) || (_categoryName.size() == 0) || (_categoryName.size() < _categoryPosition)) {
			category = _allString;
		} else {
			category = _categoryName.get(_categoryPosition);
		}
		_adapter = new AvexScheduleStickyListAdapter((BaseActivity)getActivity(), R.layout.contents_schedule_uir_main_list_item, _rssData, _arguments, category, this);

		_stickyList = (CustomizablePullToRefreshListView)view.findViewById(R.id.pull_listview);
		_stickyList.setConfiguration(_arguments);
		_stickyList.setAdapter(_adapter);
		this.setMenuComponents(false);

		// This adapter is never attached to a list; it only lets _dataSetObserver hear about
		// changes to the same feed URLs. onDestroy unregisters the observer.
		_rssAdapter = new RssAdapter(getActivity().getBaseContext(), 0, _dataSourceInfo.getFeedUrls(), CustomRssAdapter._dateFormat);
		_rssAdapter.registerDataSetObserver(_dataSetObserver);

		_stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!BaseActivity.isSwipeInProgress()) {
					AvexScheduleStickyListFragment.this.onListItemClick((ListView)_stickyList.getRefreshableView(), view, position, id);
				}
			}
		});
		// Swipe gestures are handled by the list's own listener. The click listener above ignores
		// taps while BaseActivity reports a swipe in progress.
		_stickyList.setOnTouchListener(_stickyList.getSwipeTouchListener((BaseActivity)getActivity(), this.getArguments().getString(ARGUMENT_KEY_ACTION_NAME)));
		_stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Keeps the fixed header in step with the topmost visible item. `view` here is the
				// root inflated in onCreateView, which contains the header container.
				AvexScheduleStickyListFragment.this.updateFixedHeaderView(view, firstVisibleItem);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView has bound the adapter, so the list can jump to today's entries
		// for the current category.
		this.setCurrentListPosition(_categoryPosition);

		PullToRefreshListView listView = this.getPullToRefreshListView();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				(new UpdateTask()).execute();
			}
		});
		
		// cancel(false) does not interrupt a running update; it only makes onPostExecute skip its
		// UI work.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute(new Void[] { (Void)null });
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(!_enterSubItem){
			// Leaving without a submenu choice sends the next visit back to the first category.
			_categoryPosition = 0;
		}
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		// List positions are one higher than adapter positions, so 1 is subtracted to get the
		// adapter item.
		Cursor cursor = (Cursor)_adapter.getItem(position - 1);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
			String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
			String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
			String description_plain = cursor.getString(cursor.getColumnIndex(RssData.Field.description_plane.name()));
			long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
			String scheduleTime = cursor.getString(cursor.getColumnIndex(RssData.Field.scheduleTime.name()));
			
			String category = null;
			
			long itemId = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
			Cursor catCursor = _rssData.selectCategoryForItem(itemId);
			// Takes the item's first category other than "ALL". If it only has "ALL", category
			// stays null and is passed to getDispCategory as null.
			try{
				for(int i = 0; i < catCursor.getCount(); i++){
					catCursor.moveToPosition(i);
					String name = catCursor.getString(catCursor.getColumnIndex(RssData.CategoryField.name.name()));
					if(!name.equals(_allString)) {
						category = name;
						break;
					}
				}
			} finally {
				catCursor.close();
			}
			
			// Items with an empty description open nothing.
			if ((description != null) && (description.length() > 0)) {
				// Writes the item details into this fragment's own argument bundle, which is then
				// also handed to the detail fragment.
				Bundle configuration = this.getArguments();
				configuration.putString("_url", url);
				configuration.putString("_full_title", title);
				configuration.putString("_title", removeCustomListKeyword(title)); //タイトルに予約が含まれている場合に削除
				configuration.putString("_description", description);
				configuration.putString("_description_plain", description_plain);
				configuration.putLong("_pubDate", pudDate);
				configuration.putString("_scheduleTime", scheduleTime);
				configuration.putString("_category", _scheduleConfig.getDispCategory(category));
				
				// Uses the same threshold of three entries as setMenuComponents, so the detail
				// screen shows a submenu only when this list does.
				if (_subMenuContent.size() < 3) {
					configuration.putBoolean("_is_enable_submenu", false);
				} else {
					configuration.putBoolean("_is_enable_submenu", true);
				}
				
				AvexScheduleDetailFragment detailFragment = new AvexScheduleDetailFragment();
				detailFragment.setArguments(configuration);
				((BaseActivity)getActivity()).setContent(detailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
			}
		}
	}

	@Override
	public void subMenuItemClick(int position) {
		_enterSubItem = true;
		_categoryPosition = position;
		
		String category = _allString;
		if ((_categoryName == null) || (_categoryName.size() == 0) || (_categoryName.size() < _categoryPosition)) {
			category = _allString;
		} else {
			category = _categoryName.get(_categoryPosition);
		}

		_subTitle.setText(_subMenuContent.get(_categoryPosition));

		// Each category change builds a new adapter filtered to that category, not a re-filter of
		// the old one.
		_adapter = new AvexScheduleStickyListAdapter((BaseActivity)getActivity(), R.layout.contents_schedule_uir_main_list_item, _rssData, _arguments, category, this);
		
		if (_adapter != null && _stickyList != null) {
			_stickyList.setAdapter(_adapter);
			
			// An empty category list starts the pull-to-refresh animation and a fresh background
			// update, cancelling any tracked one.
			if(_adapter.getCount() == 0){ //コンテンツのカウントが0の場合は強制更新する。
				this.getPullToRefreshListView().setRefreshing();
				if (mUpdateTask != null) {
					mUpdateTask.cancel(false);
					mUpdateTask = null;
				}
				mUpdateTask = new UpdateTask();
				mUpdateTask.execute(new Void[] { (Void)null });
			}
		}
		
		this.setCurrentListPosition(_categoryPosition);
	}
	
	/**
	 * Adds only names not yet present, so repeated calls from the observer keep existing entries
	 * and order and append new categories at the end.
	 */
	private void updateSubMenuContents(){
		// DBからカテゴリ情報を取得し設定する。
		Cursor cursorCategory = _rssData.selectCategory();

		if (cursorCategory != null) {
			try {
				if (cursorCategory.getCount() > 0) {
					cursorCategory.moveToFirst();
					do {
						String categoryName = cursorCategory.getString(cursorCategory.getColumnIndex(RssData.CategoryField.name.name()));
						String dispCategory = _scheduleConfig.getDispCategory(categoryName);
						if (!_subMenuContent.contains(dispCategory)) {
							_subMenuContent.add(dispCategory);
						}
						if (!_categoryName.contains(categoryName)) {
							_categoryName.add(categoryName);
						}
					} while (cursorCategory.moveToNext());
				}
			} finally {
				if (cursorCategory != null) {
					cursorCategory.close();
				}
			}
		}
	}

	/**
	 * Scrolls the list so the first item dated today, or the first item after today, is at the
	 * top. The list index is the cursor index plus one, capped at the last cursor index. Example:
	 * with 5 rows and the first match at index 2, position is 3. A match at index 4 or no match
	 * gives 4.
	 */
	private void setCurrentListPosition(int categoryNum) {
		String category = _allString;
		if ((_categoryName == null) || (_categoryName.size() == 0) || (_categoryName.size() < categoryNum)) {
			category = _allString;
		} else {
			category = _categoryName.get(_categoryPosition);
		}
		
		int position = 0;
		
		Cursor cursorToday = _rssData.selectWithCategorySchedule(category);
			
		if (cursorToday != null) {
			try {
				if (cursorToday.getCount() > 0) {
					cursorToday.moveToFirst();
					
					long current = System.currentTimeMillis();
					Calendar today = Calendar.getInstance();
					
					today.setTimeInMillis(current);
					
					// Advance to the first item dated today or later
					do {
						long currDate = cursorToday.getLong(cursorToday.getColumnIndex(RssData.Field.pubDate.name()));
						Calendar dataDate = Calendar.getInstance();
						dataDate.setTimeInMillis(currDate);

						// Same-day test compares calendar year, month and day in the default time
						// zone. An earlier time today still counts.
						if ((today.get(Calendar.YEAR) == dataDate.get(Calendar.YEAR))
								&& (today.get(Calendar.MONTH) == dataDate.get(Calendar.MONTH))
								&& (today.get(Calendar.DAY_OF_MONTH) == dataDate.get(Calendar.DAY_OF_MONTH))) {
							break;
						} else if (dataDate.after(today)) {
							break;
						}
					} while (cursorToday.moveToNext());
					
					// Past the last row means every item is dated before today, so the list goes
					// to the end.
					if(cursorToday.isAfterLast()) {
						position = cursorToday.getCount() - 1;
					} else {
						if(cursorToday.getPosition() + 1 >= cursorToday.getCount())	position = cursorToday.getCount() - 1;
						else position = cursorToday.getPosition() + 1;
					}
				}
			} finally {
				if (cursorToday != null) {
					cursorToday.close();
				}
			}
		}
		
		_stickyList.getRefreshableView().setSelection(position);
		// The header is refreshed right away, because setSelection alone may not trigger onScroll
		// before the next layout.
		this.updateFixedHeaderView((View)_stickyList.getParent(), position);

	}

	/**
	 * Share is always disabled. With fewer than three submenu entries the submenu is disabled, and
	 * with exactly two the subtitle shows the second entry. The onChange flag is not read here.
	 */
	private void setMenuComponents(boolean onChange) {
		if (this.getActivity() != null) {
			((BaseActivity)getActivity()).disableShareMenu(true);

			if (_subMenuContent.size() < 3) {
				((BaseActivity)getActivity()).disableSubMenu(true);
				if ((_subMenuContent != null) && (_subMenuContent.size() > 1)) {
					_subTitle.setText(_subMenuContent.get(1));
				}
			} else {
				((BaseActivity)getActivity()).disableSubMenu(false);
			}

			ListMenuFragment.setSubMenuContent(_subMenuContent, this);
		}
	}

	private void updateFixedHeaderView(View view, int firstVisibleItem) {
		ViewGroup parent = (ViewGroup)view.findViewById(R.id.schedule_fixed_item_header);
		// A negative scroll offset means the list is pulled down for refresh, so the fixed header
		// is cleared while it is pulled.
		if (_stickyList.getScrollY() < 0) {
			parent.removeAllViews();
		} else {
			// Converts the first visible list position to an adapter index, using the same offset
			// of one as onListItemClick.
			int i = firstVisibleItem - 1;
			if (parent.getChildCount() > 0) {
				// When a header is already shown, it is kept if the index is negative or
				// unchanged. With no header shown, it is always rebuilt.
				if ((i < 0) || (currentFirstItem == i)) {
					return;
				}
			}

			currentFirstItem = i;
			parent.removeAllViews();

			View fixedHeaderView = _adapter.getHeaderView(i, null, parent);
			if (fixedHeaderView != null) parent.addView(fixedHeaderView);
		}
	}

	/**
	 * Removes every literal occurrence of the first configured custom-list keyword found in the
	 * title. Pattern.quote keeps regex characters in the keyword from acting as syntax. Other
	 * keywords are not checked once one matches.
	 */
	private String removeCustomListKeyword(String title) {
		if (title != null) {
			ConfigurationManager.CustomListStyle[] customListStyle = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
			for (ConfigurationManager.CustomListStyle style : customListStyle) {
				String keyword = style.getKeyword();
				if (title.indexOf(keyword) != -1) {
					title = title.replaceAll(Pattern.quote(keyword), "");
					break;
				}
			}
		}
		return title;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(submenuPosition != null){
			// Clears the submenu content registered for this fragment before subMenuItemClick and
			// a later setMenuComponents set it again.
			ListMenuFragment.setSubMenuContent(null, this);
			
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
	}

	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		/**
		 * Main update task - perform update using {@code DataSourceManager} in
		 * the background.
		 * 
		 * @see android.os.AsyncTask#doInBackground(Object[])
		 */
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			// Returns null when cancelled before starting. Otherwise it blocks on
			// DataSourceManager.update for the stored data source.
			return this.isCancelled() ? null : DataSourceManager.getInstance(AvexScheduleStickyListFragment.this.getActivity())
					.update(AvexScheduleStickyListFragment.this.getActivity(), _dataSourceInfo);
		}

		/**
		 * Update completed - finish the refresh and update the menu and the fixed header.
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// Skips the UI work once the fragment is detached, its view is gone, or the task was cancelled.
			if ((!this.isCancelled()) && (!AvexScheduleStickyListFragment.this.isDetached())
					&& AvexScheduleStickyListFragment.this.isAdded() && (AvexScheduleStickyListFragment.this.getView() != null)) {
				// Ends the refresh animation even when started by subMenuItemClick, then
				// re-applies submenu state and the header for the current top item.
				AvexScheduleStickyListFragment.this.getPullToRefreshListView().onRefreshComplete();
				AvexScheduleStickyListFragment.this.setMenuComponents(false);

				AvexScheduleStickyListFragment.this.updateFixedHeaderView((View)_stickyList.getParent(),
						((ListView)_stickyList.getRefreshableView()).getFirstVisiblePosition());
			}
		}
	}
}
