/*
 * Builds the home screen: a list whose header holds a square, auto-flipping image pager with page
 * indicators, a column of banners and a loading area, followed by at most five of the newest news
 * and schedule items read from the local RSS SQLite database. onCreateView first deletes database
 * rows for feeds that are no longer configured. When the current action is "home", it then scans
 * the configured actions to collect feed URLs and their types and creates an RssAdapter whose
 * observer rebuilds the list when the data changes. onActivityCreated fills the pager and banners
 * from argument bundles and wires item clicks to a schedule detail, a news detail or the item's
 * URL. onResume requeries the list and shows a loading web view while items are expected but none
 * exist yet.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.lib.widget.SlideShowViewPager;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.drawable.DrawableAdapter;
import com.ixvabex.android.reagepro.music.drawable.DrawablePagerAdapter;
import com.ixvabex.android.reagepro.music.drawable.LinkableDrawableList;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends CustomizableFragment {
	/**
	 * Used only as the tag of debug log calls guarded by Util._DEBUG.
	 */
	private String TAG = "HomeFragment";
	private SlideShowViewPager _pagerImage;
	private LinearLayout _viewBannerList;
	private FrameLayout.LayoutParams _pagerImageParams;
	private LinearLayout.LayoutParams _pagerParams;
	private Bundle _arguments;
	/**
	 * Index of the enabled page indicator; onPageSelected takes it modulo _imagePageCount, so it
	 * stays within the indicator children.
	 */
	private int _currentPosition = 0;
	private LinearLayout _viewPageMarks;
	private ConfigurationManager _configurationManager;
	private ListView _homeListView;
	private int _imagePageCount = 0;
	/**
	 * Parallel lists: updateDatabase appends a feed URL here and its type ("news" or "schedule")
	 * to _dataSrcTypeList in the same step, so index i of both describes one feed; getHomeData
	 * passes both as arrays to RssAdapter.
	 */
	private ArrayList<String> _dataSrcList = new ArrayList<String>();
	private ArrayList<String> _dataSrcTypeList = new ArrayList<String>();
	private RssAdapter _rssAdapter;
	private HomeCustomListAdapter _homeListAdapter;
	private DataSourceManager.DataSourceInfo _dataSource;
	private Drawable _nextArrow;
	/**
	 * Cursor currently backing the home list; createHomeListAdapter closes it when a different
	 * cursor replaces it, and onDestroy closes it.
	 */
	private Cursor _listViewCursorPrev;
	private DrawablePagerAdapter _pagerAdapter;
	private FrameLayout _parentFrame;
	private static final String CONFIGURATION_KEY_ITEMS = "items";
	private static final String CONFIGURATION_KEY_DATA_SOURCE_ARG = "data_source_arg";
	private static final String CONFIGURATION_KEY_DATA_SOURCE = "data_source";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	private String _newsContentsTitleText;
	private String _scheduleContentsTitleText;
	/**
	 * The schedule action's action_arg bundle, set in getHomeData; it is null when no schedule
	 * action was found, and it is passed to the list adapter and the schedule configuration.
	 */
	private Bundle _scheduleArgument;
	private DataSourceManager.RssDataSourceInfo _dataSourceInfo = null;
	/**
	 * Set in getHomeData when any news or schedule action exists; setLoading shows the loading
	 * view only while this is true and the list is empty.
	 */
	private boolean _isLoading;
	LinearLayout _loadingFrame;
	/**
	 * Pager page saved in onPause and restored in onResume after the adapter is set again.
	 */
	private int _currentViewPagerPosition = 0;
	private String _newsActionName;
	/**
	 * True while _dataSetObserver is registered on the current _rssAdapter, so it is unregistered
	 * at most once per registration.
	 */
	private boolean _isObserver = false;
	/**
	 * When the RssAdapter reports new data, the database is requeried into a fresh list adapter
	 * and the loading frame is hidden.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		public void onChanged() {
			createHomeListAdapter();
			_loadingFrame.setVisibility(View.GONE);
		}
	};

	private String _visibleComponents;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		
		Bundle argument = getArguments();
		// Kept for the swipe handlers, which read "__action_name" from it.
		_arguments = argument;
		
		_listViewCursorPrev = null;

	}
	
	// ListViewのDBを作るのに使っているだけ
	private void updateDatabase(String dataSource, String dataSourceType){
		if(Util._DEBUG)Log.v(TAG,"UpdateDB   dataSource:" + dataSource);
		if(Util._DEBUG)Log.v(TAG,"UpdateDB  dataSourceType :" + dataSourceType);
		
		// A data source that is not RSS is still tagged with its type but adds no feeds.
		_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
		_dataSource.setDataSourceType(dataSourceType);
		
		if (!(_dataSource instanceof DataSourceManager.RssDataSourceInfo))
			return;
		
		// The source is updated before its feed URLs are collected.
		DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
		DataSourceManager.RssDataSourceInfo rss = (DataSourceManager.RssDataSourceInfo) _dataSource;
		// Each feed URL is appended with the same type. A data source referenced by two items or
		// actions is appended twice.
		for (String feed : rss.getFeedUrls()) {
			_dataSrcList.add(feed);				// Feed source list (URL)
			_dataSrcTypeList.add(dataSourceType);	// Feed item type (news/schedule)
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // Runs before any query, so rows for feeds that are no longer in the configuration are
	    // gone before the list reads the database.
	    initRssDatabase();
		
		// The header is added below as a non-selectable list header, which is why click positions
		// are one higher than adapter positions.
		View headerView = inflater.inflate(R.layout.contents_home_header, null);
		_loadingFrame = (LinearLayout) headerView.findViewById(R.id.loading);

		// Only the home action collects feeds; otherwise _rssAdapter stays null and _isLoading
		// stays false, so setLoading hides the loading frame.
		if(((BaseActivity) getActivity()).currentAction().equals("home")){ 
			getHomeData();
		}
		
		// The base_activity layout is inflated only to take its content frame; the padding of that
		// frame is reset here and again in onResume.
		_parentFrame = (FrameLayout) ((LinearLayout) inflater.inflate(
				R.layout.base_activity, container, false)).findViewById(R.id.content);
		if (_parentFrame != null) {
			_parentFrame.setPadding(0, 0, 0, 0);
		}
		int bgColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		_parentFrame.setBackgroundColor(bgColor);
		
		ListView view = (ListView) inflater.inflate(R.layout.contents_home, container, false);
		view.setBackgroundColor(bgColor);
		headerView.setBackgroundColor(bgColor);
		view.addHeaderView(headerView, null, false);
		
		// The pager is made square from the display width; on a 1080-pixel-wide display it is 1080
		// by 1080.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int viewPagerWidth = display.getWidth();
		
		//画像のViewPager
		_pagerParams = new LinearLayout.LayoutParams(viewPagerWidth, viewPagerWidth);
		_pagerImageParams = new FrameLayout.LayoutParams(viewPagerWidth, viewPagerWidth);
		
		_pagerImage = (SlideShowViewPager) view.findViewById(R.id.image);
		_pagerImage.setLayoutParams(_pagerImageParams);
		
		//page indicate位置の定義
		_viewPageMarks = (LinearLayout) view.findViewById(R.id.home_pagemark_frame);
		_viewPageMarks.setBackgroundColor(bgColor);
		
		//image viewpager setting
		_pagerImage.setFlipInterval(10000);
		_pagerImage.setBackgroundColor(bgColor);
		_pagerImage.setAutoStart(true);
		_pagerImage.setLoop(true);
		
		//banner 
		_viewBannerList = (LinearLayout) view.findViewById(R.id.home_banner_frame);
		
		//hide +- icon about right/left swipe menu
		((BaseActivity)getActivity()).disableShareMenu(true);
		((BaseActivity)getActivity()).disableSubMenu(true);
		
		// Horizontal swipes on the list are forwarded to BaseActivity, which moves to the
		// neighbouring top-level screen of this action.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			public void onSwipeRight() {
				if(Util._DEBUG)Log.d(TAG,"Swipe Right");
				swipeRightTopFragment();
			}
			public void onSwipeLeft() {
				if(Util._DEBUG)Log.d(TAG,"Swipe Left");
				swipeLeftTopFragment();
			}
		});
		
		
		setRootView(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		
		Bundle argument = getArguments();
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int viewPagerWidth = display.getWidth();
		
		//set image viewpager
		LinkableDrawableList images = createLinkableDrawableList("images",viewPagerWidth);
		_pagerAdapter = new DrawablePagerAdapter(images,false);
		_pagerImage.setAdapter(_pagerAdapter);
		_imagePageCount = images.size();
		// Indicators and the page listener are added only when there are at least two images; a
		// single image gets neither.
		if(_imagePageCount> 1){
			int pageMark = _imagePageCount;
			ViewGroup.LayoutParams imageParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			for(int j = 0 ; j < pageMark;j++ ){
				ImageView image = new ImageView(getActivity());
				image.setLayoutParams(imageParam);
				image.setPadding(10, 0, 10, 10);
				
				image.setImageDrawable(configurationManager.getStateListDrawable(argument,"contents_page_indicator", new int[] {android.R.attr.state_enabled}));
				// At first only the indicator at _currentPosition (initially 0) is enabled.
				boolean setFlag  = (j==_currentPosition)? true:false;
				image.setEnabled(setFlag);
				_viewPageMarks.addView(image);
			}
			_pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				public void onPageScrollStateChanged(int state) { }
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
				public void onPageSelected(int position) {
					// The looping pager may report positions past the image count; with 3 images,
					// position 4 maps to indicator 1.
					int pickedPosition = position % _imagePageCount;
					int tempPosition = _currentPosition;
					_currentPosition = pickedPosition;
					// The previous indicator is disabled before the new one is enabled, so
					// reselecting the same page leaves it enabled.
					_viewPageMarks.getChildAt(tempPosition).setEnabled(false);
					_viewPageMarks.getChildAt(_currentPosition).setEnabled(true);
				}
				
			});
		}
		// Banners are built the same way from "bannars" keys. Each banner view gets the fragment's
		// side padding and is stacked in the banner frame.
		LinkableDrawableList bannars = createLinkableDrawableList("bannars",viewPagerWidth);
		DrawableAdapter fliperAdapter = new DrawableAdapter(bannars);
		for(int i = 0; i < bannars.size() ; i++){

			ImageView image = (ImageView)fliperAdapter.getViewBanner(i,null,null);
			image.setPadding((int)getResources().getDimension(R.dimen.content_fragment_left), 0, (int)getResources().getDimension(R.dimen.content_fragment_right), 0);
			
			
			// Banners get their own swipe listener, so a swipe starting on a banner still changes
			// the top-level screen.
			image.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
				public void onSwipeRight() {
					if(Util._DEBUG)Log.d(TAG,"Swipe Right Banner");
					swipeRightTopFragment();
					
				}
				public void onSwipeLeft() {
					if(Util._DEBUG)Log.d(TAG,"Swipe Left Banner");
					swipeLeftTopFragment();
				}
			});
			_viewBannerList.addView(image);
			
		}

		int bgColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		_homeListView = (ListView)getView().findViewById(R.id.home_rss_list_view);
		_homeListView.setBackgroundColor(bgColor);
		// Clicks are ignored while BaseActivity reports a swipe in progress, so ending a swipe
		// does not also open an item.
		_homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(!BaseActivity.isSwipeInProgress()){
					if(Util._DEBUG)Log.d(TAG,"position :" + position + "  ID  :" + id);
					handleOnListItemClick(parent,view,position,id);
				}
			}
			
		});
						
		// The list view exists only once the root view is set, so the first list is built here;
		// onResume builds it again.
		createHomeListAdapter();
		_pagerImage.setAdapter(_pagerAdapter);
		
	}
	
	

	// Left Swipe
	private void swipeLeftTopFragment(){
		((BaseActivity)getActivity()).performSwipeLeft(_arguments.getString("__action_name"));
	}
	// Right Swipe
	private void swipeRightTopFragment(){
		((BaseActivity)getActivity()).performSwipeRight(_arguments.getString("__action_name"));
	}

	// list item
	private void handleOnListItemClick(AdapterView<?> parent,View view, int position,long id) {
		// position includes the list header
		Cursor cursor = (Cursor) _homeListAdapter.getItem(position -1);

		cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
		// Columns are read by name from the joined row that the adapter returns for the click
		// position minus the header.
		String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
		String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
		long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
		cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
		String description_plain = cursor.getString(cursor.getColumnIndex(RssData.Field.description_plane.name()));
		String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));

		// The item is marked read by its guid before any navigation.
		UnreadManager.getInstance(getActivity()).setNewsAlreadyRead(guid);
		
		// Get list item's displayed title and label
		String rssItemView = ((TextView)view.findViewById(R.id.rss_title)).getText().toString();
		String listItemLabel = ((TextView)view.findViewById(R.id.custom_list_label)).getText().toString();
		
		// Use override list item title, if available
		if (rssItemView.length() > 0)
			title = rssItemView;
		
		// The detail keys are written into the bundle from getArguments, and that same bundle
		// becomes the new fragment's arguments.
		Bundle configuration = getArguments();
		configuration.putString("_url", url);
		configuration.putString("_title", title);
		configuration.putString("_title_override", rssItemView);
		configuration.putString("_custom_label", listItemLabel);
		configuration.putString("_description", description);
		configuration.putLong("_pubDate", pubDate);
		
		// feed_type comes from the joined rss_source table; getColumnIndexOrThrow throws if the
		// column is missing.
		String feedType = cursor.getString(cursor.getColumnIndexOrThrow("feed_type"));
		
		// Schedule rows open the schedule detail; the stored category is mapped to its display
		// name by the configuration built from _scheduleArgument.
		if (feedType.equals("schedule")){
			String category = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
			AvexScheduleConfiguration conf = AvexScheduleConfiguration.getInstance(getActivity().getApplicationContext(),_scheduleArgument);
			configuration.putString("_category", conf.getDispCategory(category));
			configuration.putString("_description_plain", description_plain);
			configuration.putString("contents_title_text_from_home", _scheduleContentsTitleText);
			
			AvexScheduleDetailFragment newFragment = new AvexScheduleDetailFragment();
			newFragment.setArguments(configuration);

			BaseActivity actMain = (BaseActivity)getActivity();
			actMain.setContent(newFragment, BaseActivity.DEFAULT_COMPONENTS);
		}else{
	        // For news rows the configured rss_item_view of the item's feed decides the action.
	        // "link" with a non-empty URL opens the URL and tracks a page view, and "description"
	        // opens NewsDetailFragment. Any other value, including null, opens nothing.
	        String feedUrl = cursor.getString(cursor.getColumnIndex("feed_url"));
	        String rssItemViewString = getRssItemView(feedUrl);
			if(("link").equals(rssItemViewString) && (url != null) && (url.length() > 0)){
				// _newsActionName was set during the getRssItemView call just above.
				Util.handleUrlOpen(getActivity(),url,title,Boolean.valueOf(_configurationManager.isNewsReadPoint(_newsActionName)));
				Tracker.getSession().trackPageView(url, "RSS_Android");
			}
			else if(("description").equals(rssItemViewString)){
				NewsDetailFragment newFragment = new NewsDetailFragment();
				configuration.putString("contents_title_text_from_home", _newsContentsTitleText);
				newFragment.setArguments(configuration);
				
				BaseActivity actMain = (BaseActivity)getActivity();
				actMain.setContent(newFragment, BaseActivity.DEFAULT_COMPONENTS);
			}
		}
		((BaseActivity)getActivity()).setExitOnBack(false);
	}
	
	// Create List view
	private void createHomeListAdapter(){
		// The list is rebuilt from a fresh query each time, so it reflects whatever the RssAdapter
		// has stored so far.
		RssDatabaseOpenHelper helper = RssDatabaseOpenHelper.getInstance(getActivity().getApplicationContext());
		SQLiteDatabase sqlDB = helper.getReadableDatabase();
		
		// Each branch takes its own 5 newest rows: news by pubdate, and schedule by
		// schedulePubdate, leaving out category 'ALL' and one fixed pubdate. The union is then
		// sorted by sortKey and cut to 5, so if five news items are newer than every schedule
		// item, no schedule item is shown. Because of the category joins, an item linked to
		// several categories can yield several rows.
		String getRss = "\tselect * from (select *,rss.pubdate as sortKey from rss inner join rss_source on (rss.rss_source_id = rss_source._id) left outer join rss_category_association on (rss._id = rss_category_association.item_id) left outer join rss_category on (rss_category_association.category_id = rss_category._id) where rss_source.feed_type='news' order by rss.pubdate desc limit 5) union "
					+ "select * from (select *,rss.schedulePubdate as sortKey from rss inner join rss_source on (rss.rss_source_id = rss_source._id) left outer join rss_category_association on (rss._id = rss_category_association.item_id) left outer join rss_category on (rss_category_association.category_id = rss_category._id) where (rss_source.feed_type='schedule' and rss_category.name != 'ALL' and rss.pubdate != 9223372036854775807) order by rss.schedulePubDate desc limit 5) "
					+ "order by sortKey desc limit 5";
		
		Cursor listViewCursor = sqlDB.rawQuery(getRss, null);
		
		if (Util._DEBUG) Log.d(TAG,"Cursor count = " + listViewCursor.getCount());
		
		int bgColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		
		// The adapter receives the collected feed URLs in the same order as _dataSrcList.
		_homeListAdapter = new HomeCustomListAdapter(this, listViewCursor, _nextArrow,_dataSrcList.toArray(new String[_dataSrcList.size()]),_scheduleArgument);
		_homeListView.setDivider(new ColorDrawable(bgColor));
		_homeListView.setDividerHeight(1);
		_homeListView.setAdapter(_homeListAdapter);
		// The old cursor is closed only after the new adapter is installed, and never when the
		// query returned the same cursor object.
		if (_listViewCursorPrev != null && _listViewCursorPrev != listViewCursor) {
			_listViewCursorPrev.close();
		}
		_listViewCursorPrev = listViewCursor;

	}
	
	// Create drawable list (pager images / banners) from the arguments
	private LinkableDrawableList createLinkableDrawableList(String itemKey, int displayWidth) {
		// Both width and height are the display width, matching the square pager.
		LinkableDrawableList list = new LinkableDrawableList((BaseActivity)getActivity(), displayWidth, displayWidth, this);
		boolean enableTrim;
		// Indexes are read from 0 upward and stop at the first index with no bundle, so a gap ends
		// the list.
		for (int index = 0;; index++) {
			String key = JSONConverter.parseArrayKey(itemKey, index);
			Bundle bundle = getArguments().getBundle(key);
			if (bundle == null) {
				break;
			}
			
			String image = bundle.getString("contents_home_item_image");
			// A missing trim flag means "true". Boolean.parseBoolean treats any other text except
			// "true" (in any case) as false.
			String trim = (bundle.getString("contents_home_item_image_trim") == null) ? "true" : bundle.getString("contents_home_item_image_trim");
			enableTrim = Boolean.parseBoolean(trim);
			// Entries without an image are skipped, but later indexes are still read.
			if (image != null) {
				String url = bundle.getString("contents_home_item_url");
				String action = bundle.getString("contents_home_item_action");
				// A non-empty URL takes precedence over an action; with neither, the image is
				// added without a link.
				if((url != null) && (url.length() > 0)  ){
					list.addWithUrl(image, url, enableTrim); 
				}else if((action != null) && (action.length() > 0)  ){
					list.addWithAction(image, action, enableTrim); 
				}else{
					
					list.add(image, enableTrim);
				}
			
			}
		}

		return list;
	}
	
	// manage onResume,Pause,Destroy etc.
	@Override
	public void onPause() {
		super.onPause();
		if(Util._DEBUG)Log.d(TAG, "onPause");
		
		// Saved so onResume can return to the same slide.
		_currentViewPagerPosition = _pagerImage.getCurrentItem();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		
		// The observer is dropped before the RssAdapter goes away, so it cannot rebuild a list for
		// a destroyed fragment.
		if (_isObserver)
		{
			_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
			_isObserver = false;
		}
		if (_listViewCursorPrev != null) {
			_listViewCursorPrev.close();
			_listViewCursorPrev = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume is reported to the tracker as navigation to this fragment's action.
		ActionManager.ActionInfo info = ActionManager.getInstance(getActivity()).getActionInfo(this);
		Tracker.getSession().trackNavigation(info);
		
		if(Util._DEBUG)Log.d(TAG, "onResume");
		
		// Set the adapter, which includes one image adapter
		_pagerImage.setAdapter(_pagerAdapter);
		
		// Create home view list adapter
		createHomeListAdapter();
		
		if (_parentFrame != null)
		{
			_parentFrame.setPadding(0, 0, 0, 0);
		}
		_pagerImage.setCurrentItem(_currentViewPagerPosition);
		
		// ローディング表示
		setLoading();
	}
	
	// Get List item view
    private String getRssItemView(String feedUrl) {
        // The first pass finds the data_source_name whose data_source_arg rss_feed_url equals
        // feedUrl; the first match wins. The second pass searches the items of each news action
        // for that name and returns the item's rss_item_view. For example, feed U in source "S"
        // and news item {data_source:"S", rss_item_view:"link"} give "link". A JSONException in
        // either pass returns null at once, and no match also gives null.
        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        JSONArray dataSources = config.getJSONArray(CONFIGURATION_KEY_DATA_SOURCE);
        String dataSourceName = null;
        if (dataSources != null) {
            for (int i = 0; i < dataSources.length(); i++) {
                try {
                    // Loop all data sources are matching by feed URL
                    JSONObject dataSrc = dataSources.getJSONObject(i);
                    JSONObject dataSrcArgObj = dataSrc.getJSONObject(CONFIGURATION_KEY_DATA_SOURCE_ARG);
                    Bundle dataSrcArg = JSONConverter.toBundle(dataSrcArgObj);
                    if(!feedUrl.equals(dataSrcArg.getString("rss_feed_url")))
                    	continue;
                    dataSourceName = dataSrc.getString("data_source_name");
                    // get data source
                    break;
                } catch(JSONException ex) {
                	ex.printStackTrace();
                    return null;
                }
            }
            if(dataSourceName != null)
            {
    			JSONArray actions = config.getJSONArray(CONFIGURATION_KEY_ACTION);
    			if(actions != null){
    				for (int i = 0; i < actions.length(); i++) {
                        try {
                            // Extracting data source arguments
                            JSONObject action = actions.getJSONObject(i);
                            String __actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
                            // Get news list
                            if(__actionName.startsWith("news")){
                            	// Set for every news action visited, so after a match it names the
                            	// matching action, and without a match it names the last news
                            	// action scanned.
                            	_newsActionName = __actionName;
                                JSONObject arg = action.getJSONObject("action_arg");
                                JSONArray items  = arg.getJSONArray("items");
                                // Get all list's view
                                for(int j=0;j<items.length();j++){
                                	String listDataSource = ((JSONObject)items.get(j)).getString("data_source");
                                	if(dataSourceName.equals(listDataSource)){
                                		// The title of the matched news action is stored for
                                		// NewsDetailFragment.
                                		_newsContentsTitleText = arg.getString("contents_title_text");
                                		return ((JSONObject)items.get(j)).getString("rss_item_view");
                                	}
                                }
                            }
                        } catch(JSONException ex) {
                        	ex.printStackTrace();
                            return null;
                        }
    				}
    			}
            	
            }
        }
        return null;
    }
    
	// Get data from file JSON
	private void getHomeData() {
		// Each action is classified by name prefix: news actions add their items' feeds as "news",
		// the schedule action adds its data source as "schedule", and the home action supplies the
		// visible components. A JSONException skips the rest of that action only, and the loop
		// goes on.
		JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		// Reset before the scan, so loading is expected only if this pass finds a news or schedule
		// action.
		_isLoading = false;
		if (actions != null) {
			
			for (int i = 0; i < actions.length(); i++) {
                try {
                    // Extracting data source arguments
                    JSONObject action = actions.getJSONObject(i);
                    String __actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
                    
                    // Get data source arguments from betwween news only
                    if(__actionName.startsWith("news"))
                    {
                        _isLoading = true;// Activate loading

                        JSONObject arg = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
                        JSONArray items  = arg.getJSONArray(CONFIGURATION_KEY_ITEMS);

                        for(int j=0; j < items.length(); j++){
                            if(items != null){
                                JSONObject item = items.getJSONObject(j); 
                                if(item != null){
                                    String dataSource = item.getString(CONFIGURATION_KEY_DATA_SOURCE);

                                    updateDatabase(dataSource,"news");
                                    
                                    // Get LINK icon in list item
                                    _nextArrow = _configurationManager.getDrawable(item, "list_item_next_arrow");
                                }
                            }
                        }
                    }
                    // Schedule date comes from schedule data source
                    else if(__actionName.startsWith("avex_schedule"))
                    {
                    	_isLoading = true;
                        
                        // The whole action_arg is kept as a bundle for the schedule list rows and
                        // the schedule detail.
                        _scheduleArgument = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
                        _scheduleContentsTitleText = _scheduleArgument.getString("contents_title_text"); 
                        updateDatabase(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString("data_source") , "schedule");
                        _dataSourceInfo = (DataSourceManager.RssDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString("data_source"));
                    }
                    else if(__actionName.startsWith("home"))
                    {
                        // Get home view data source conditions
                        _visibleComponents = action.getString("action_visible_component");
                    }
                } catch(JSONException ex) {
                	ex.printStackTrace();
                }
			}
		
			// An observer left on a previous adapter is removed before a new adapter replaces it.
			if (_isObserver)
			{
				_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
				_isObserver = false;
			}
			// Create Adapter
			_rssAdapter = new RssAdapter(getActivity().getBaseContext(), 0, _dataSrcList.toArray(new String[_dataSrcList.size()]), _dataSrcTypeList.toArray(new String[_dataSrcTypeList.size()]),CustomRssAdapter._dateFormat);
			// Registered on each new adapter. The flag lets onDestroy unregister exactly when a
			// registration exists.
			if (!_isObserver)
			{
				// Registering starts the refresh path: each change notification calls
				// createHomeListAdapter.
				_rssAdapter.registerDataSetObserver(_dataSetObserver);
				_isObserver = true;
			}
		}
	}
	
	// Remove feed rss information which are not includeeded in DataSources
	private void initRssDatabase() {
		
		/* 1. Get ALL rss registered in config file
		 * 2. Compare with DATABASE, id not not equal, delete source in database
		 */
        // Get Data Link in config file
        JSONArray dataSources = _configurationManager.getJSONArray(CONFIGURATION_KEY_DATA_SOURCE);//Register Data Source
        
        // Put all feedURL in to a List
        List<String> feedURL = null;
        // With no data_source array, nothing is pruned.
        if(dataSources != null){
        	// Loop all Data Source
        	feedURL = new ArrayList<String>();
        	// Every data source with an rss_feed_url counts as configured; one that fails to parse
        	// is skipped.
        	for(int i= 0;i <dataSources.length();i++){
        		try {
        			JSONObject dataSrc = dataSources.getJSONObject(i);
					JSONObject dataSrcArgObj = dataSrc.getJSONObject(CONFIGURATION_KEY_DATA_SOURCE_ARG);
					Bundle dataSrcArg = JSONConverter.toBundle(dataSrcArgObj);
					String url = dataSrcArg.getString("rss_feed_url");
					if(url != null){
						feedURL.add(url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        
	        // Create DB helper
			RssDatabaseOpenHelper helper = RssDatabaseOpenHelper.getInstance(getActivity().getApplicationContext());
	        final SQLiteDatabase sqlDB = helper.getReadableDatabase();
	        
			// All deletes below run in one transaction, so a failure leaves the tables unchanged.
			sqlDB.beginTransaction();
    		// Data sources exist but none has a feed URL, so every RSS table is emptied.
    		if(feedURL.isEmpty() == true){
    			// If no feed found in config file
    			// Clear all data base
    			String sqlAll = "delete from rss";
    			sqlDB.execSQL(sqlAll);
    			sqlAll = "delete from rss_category_association";
    			sqlDB.execSQL(sqlAll);
    			sqlAll = "delete from rss_category";
    			sqlDB.execSQL(sqlAll);
    			sqlAll = "delete from rss_source";
    			sqlDB.execSQL(sqlAll);
    			sqlAll = "delete from rss_unread";
    			sqlDB.execSQL(sqlAll);
    			
    			sqlDB.setTransactionSuccessful();
    			sqlDB.endTransaction();
    		}else{
    			// Build placeholders for the configured feed urls
                String feedUrlList = null;
                // One "?" per URL, joined by commas; three URLs give "?,?,?", which is bound to
                // the URLs below.
                for (String url : feedURL) {
                	if(feedUrlList == null){
	                	feedUrlList = "?";
                	}else{
                		feedUrlList =  feedUrlList + ",?";
                	}
                }
                
                // Get id exclude feed information list
    			String getRss = "select _id from rss_source where feed_url not in("+feedUrlList+")";
    			Cursor listViewCursor = sqlDB.rawQuery(getRss, feedURL.toArray(new String[feedURL.size()]));
    			try {
    				// With no stale sources the transaction ends without being marked successful,
    				// and nothing is changed.
    				if(listViewCursor.getCount() != 0){
    					// id has change
    					String idList = null;
    					// The stale rss_source ids are joined into a comma list, such as "4,7",
    					// for the IN clauses.
    					while(listViewCursor.moveToNext()){
    						if(idList == null){
    							idList = listViewCursor.getString(listViewCursor.getColumnIndex("_id"));
    						}else{
    							idList = idList +"," + listViewCursor.getString(listViewCursor.getColumnIndex("_id"));
    						}
    					}
    					
    					// Delete Rss
    					String delRss = "delete from rss where _id in(select rss._id from rss inner join rss_source on(rss.rss_source_id = rss_source._id) where rss_source._id in("+idList+"))";
    					// Items, category links, categories and unread rows are deleted before
    					// rss_source, because each of those deletes selects through rss_source.
    					sqlDB.execSQL(delRss);
    					// Delete rss_category_association
    					delRss = "\tdelete from rss_category_association where category_id in(select distinct rss_category_association.category_id from rss_category_association inner join rss_category on(rss_category_association.category_id = rss_category._id) inner join rss_source on(rss_category.rss_source_id = rss_source._id) where rss_source._id in("+idList+"))";
    					sqlDB.execSQL(delRss); 
    					// Delete rss_category
    					delRss = "\tdelete from rss_category where _id in(select rss_category._id from rss_category inner join rss_source on(rss_category.rss_source_id = rss_source._id) where rss_source._id in("+idList+"))";
    					sqlDB.execSQL(delRss);
    					// Delete Data Source that are deleted
    					delRss =  "delete from rss_unread where feed_url in (select feed_url from rss_source where _id in("+idList+"))";  
    					sqlDB.execSQL(delRss);
    					delRss = "delete from rss_source where _id in("+idList+")";
    					sqlDB.execSQL(delRss);
    					sqlDB.setTransactionSuccessful();
    				}
    			} finally {
    				sqlDB.endTransaction();	
    				listViewCursor.close();
    			}
    		}
        }
	}
	
	private void setLoading(){
		
	    // Three cases: no loading expected hides the frame; a list with rows hides it; otherwise
	    // the frame is shown with a loading web view.
	    if(!_isLoading){
	        _loadingFrame.setVisibility(View.GONE);
	    }
	    else if((_homeListAdapter != null) && (_homeListAdapter.getCount() > 0)){
	        _loadingFrame.setVisibility(View.GONE);
	    }
	    else{
	        _loadingFrame.setVisibility(View.VISIBLE);
	        // The web view is created only once; if a previous call already added one, it is kept.
	        for (int i = 0; i < _loadingFrame.getChildCount(); i++) {
	            if (_loadingFrame.getChildAt(i) instanceof WebView) return;
	        }
	        String filepath = "file:///android_asset/loading.html";
	        WebView webview = new WebView(getActivity());
	        webview.loadUrl(filepath);
	        webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        webview.setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", Color.WHITE));
	        ViewGroup.LayoutParams params = webview.getLayoutParams();
	        // The cast works because LinearLayout.LayoutParams extends MarginLayoutParams; the
	        // side margins match the fragment's content padding.
	        ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)params;
	        mParams.setMargins((int)getResources().getDimension(R.dimen.content_fragment_left), mParams.topMargin,(int)getResources().getDimension(R.dimen.content_fragment_right),mParams.bottomMargin);
	        webview.setLayoutParams(mParams);
	        _loadingFrame.addView(webview);
	    }
	}
 }
