/*
 * Builds one tab per "items" entry in the arguments, each a pull-to-refresh list fed by the RSS,
 * iCalendar or Twitter data source that the entry names. Tab content is made by a
 * TabContentFactory, which looks the source up in DataSourceManager and picks a builder by its
 * type; an absent or unknown source gets an empty View. Each builder calls updateSafely, wires
 * pull-to-refresh, and starts an update at once when its adapter is empty. Every update goes
 * through runUpdateTask, which keeps at most one UpdateTask per list in mUpdateTasks and cancels
 * the one it replaces; onDestroy cancels them all.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.contents.info.view.ContentsView;
import com.ixvabex.android.reagepro.music.contents.info.view.RssContentView;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class InfoTabFragment extends CustomizableTabFragment {
	
	/**
	 * Keyed by list view, so a refresh on one tab cancels only that tab's pending task; entries
	 * are replaced, or cleared in onDestroy, never removed on completion.
	 */
	private final Map<PullToRefreshListView, UpdateTask> mUpdateTasks = new HashMap<PullToRefreshListView, UpdateTask>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((BaseActivity)getActivity()).disableSubMenu(true);
		
		final Bundle arguments = getArguments();
		int tabCount = 0;
		int cnt = 0;
		// Stops at the first missing index; tabCount ends up as the number of tabs added.
		for(;;){
			final String key = JSONConverter.parseArrayKey("items", cnt++);
			final Bundle itemConfig = arguments.getBundle(key);
			if(itemConfig != null){
				final TabIndicatorView tabIndicatorView = new TabIndicatorView(getActivity());
				tabIndicatorView.setConfiguration(itemConfig);
				// The data source is looked up only when the TabHost asks for this tab's content,
				// not while tabs are being added.
				addTab(tabIndicatorView, new TabHost.TabContentFactory(){
					@Override
					public View createTabContent(String tag) {
						View view = null;
						final String dataSourceName = itemConfig.getString("data_source");
						if(dataSourceName != null){
							final DataSourceManager.DataSourceInfo dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
							if(dataSource instanceof DataSourceManager.RssDataSourceInfo){
								view = createRssTabContent(getActivity(), dataSource, itemConfig);
							} else if(dataSource instanceof DataSourceManager.ICalendarDataSourceInfo){
								view = createIcalTabContent(getActivity(), dataSource, itemConfig);
							} else if(dataSource instanceof DataSourceManager.TwitterDataSourceInfo){
								view = createTwitterTabContent(getActivity(), dataSource, itemConfig);
							} else {
								view = new View(getActivity());
							}
						} else {
							view = new View(getActivity());
						}
						return view;
					}
				});
			} else {
				break;
			}
			tabCount++;
		}
		
		// With zero or one tab the tab strip is hidden; the first tab is still shown.
		if(tabCount < 2){
			setTabVisibility(false);
		}
		showTab(0);
	}
	
	private View createRssTabContent(final Context context, final DataSourceManager.DataSourceInfo source, final Bundle arguments){
		DataSourceManager.getInstance(context).updateSafely(context, source);
		final int defaultDuration = 20;
		final CustomRssAdapter adapter = new CustomRssAdapter(context, (DataSourceManager.RssDataSourceInfo)source, arguments, defaultDuration, 0);
		// The view gets both the fragment's arguments and this tab's own entry.
		final CustomizablePullToRefreshListView listView = new RssContentView(context, getArguments(), arguments, adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, source);
			}
		});
		// An adapter still empty after updateSafely shows the indicator and forces an update
		// through the same path as a pull.
		if(adapter.getCount() == 0){
			listView.setRefreshing();
			runUpdateTask(context, listView, source);
		}
		return listView;
	}
	
	private View createIcalTabContent(final Context context, final DataSourceManager.DataSourceInfo source, final Bundle arguments){
		DataSourceManager.getInstance(context).updateSafely(context, source);
		final CustomICalendarAdapter adapter = new CustomICalendarAdapter(context, (DataSourceManager.ICalendarDataSourceInfo)source, arguments);
		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, source);
			}
		});
		
		// Same empty-adapter rule as the RSS tab.
		if(adapter.getCount() == 0){
			listView.setRefreshing();
			runUpdateTask(context, listView, source);
		}
		return listView;
	}
	
	/**
	 * cancel(false) lets a running doInBackground finish rather than interrupting it; the map is
	 * emptied afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		for(UpdateTask task : mUpdateTasks.values()){
			task.cancel(false);
		}
		mUpdateTasks.clear();
	}
	
	private View createTwitterTabContent(final Context context, final DataSourceManager.DataSourceInfo source, final Bundle arguments){
		DataSourceManager.getInstance(context).updateSafely(context, source);
		final CustomTwitterAdapter adapter = new CustomTwitterAdapter(context, (DataSourceManager.TwitterDataSourceInfo)source, arguments);
		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, source);
			}
		});
		
		// Same empty-adapter rule as the other tab kinds.
		if(adapter.getCount() == 0){
			listView.setRefreshing();
			runUpdateTask(context, listView, source);
		}
		return listView;
	}
	
	private void runUpdateTask(final Context context, final PullToRefreshListView listView, final DataSourceManager.DataSourceInfo dataSource){
		// Removing before putting keeps one task per list, so two quick pulls leave only the newer
		// task able to complete the indicator.
		final UpdateTask previous = mUpdateTasks.remove(listView);
		if(previous != null){
			previous.cancel(false);
		}
		final UpdateTask task = new UpdateTask(context, listView, dataSource);
		mUpdateTasks.put(listView, task);
		task.execute((Void)null);
	}
	
	/**
	 * Static, so it keeps no reference to the fragment, only the context, list and source it was
	 * given.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult>{
		private Context mContext;
		private PullToRefreshListView mListView;
		private DataSourceManager.DataSourceInfo mDataSource;
		
		UpdateTask(final Context context, final PullToRefreshListView listView, final DataSourceManager.DataSourceInfo dataSource){
			mContext = context;
			mListView = listView;
			mDataSource = dataSource;
		}

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... param) {
			// Cancellation is checked before and after the RSS image clearing, so a task cancelled
			// in between skips the network update.
			if(isCancelled()){
				return null;
			}
			if(mDataSource instanceof DataSourceManager.RssDataSourceInfo){
				// For RSS sources the cached images for all of its feed URLs are cleared before
				// updating.
				RssData.getInstance(mContext, ((DataSourceManager.RssDataSourceInfo)mDataSource).getFeedUrls()).clearAllImage();
			}
			if(isCancelled()){
				return null;
			}
			return DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// Only a task that was not cancelled stops the refresh indicator.
			if(!isCancelled()){
				mListView.onRefreshComplete();
			}
		}
	}
}
