/*
 * Lists information sources in a pull-to-refresh list and opens a tapped source in an
 * InfoContentFragment. onActivityCreated reads the text color and custom list styles from the
 * arguments, installs a refresh listener, and fills the list once. showSourceList takes the
 * "items" entries of the cached arguments ActionManager returns and feeds them to a single adapter
 * reused across refreshes. A pull downloads the configuration on a worker thread when the network
 * is up, registers its data sources, reparses the action arguments from it and shows the result.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.InfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class InfoSourceListFragment extends CustomizablePullToRefreshListFragment {

	private ConfigurationManager.CustomListStyle[] mCustomLists;

	private int mTextColor;
	private InfoSourceAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = super.onCreateView(inflator, container, savedInstanceState);
		return inflatedView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		final Bundle arguments = getArguments();
		// Rows default to black text here.
		mTextColor = configurationManager.getColor(arguments, "text_color", Color.BLACK);
		
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);
		
		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				final BaseActivity activity = (BaseActivity)getActivity();
				new AsyncTask<Void, Void, Bundle>(){

					@Override
					protected Bundle doInBackground(Void... params) {
						// Starts as the original arguments, so a refresh without network just
						// redisplays the initial list.
						Bundle bundle = arguments;
						if(Util.isNetworkConnected(activity)) {
							ConfigurationManager configurationManager = ConfigurationManager.getInstance(activity);
							// Download, data source registration and argument parsing all run in
							// sequence off the main thread.
							String json = configurationManager.downloadConfiguration();
							DataSourceManager.getInstance(activity).registerNewDataSource(json);
							bundle = ActionManager.getInstance(activity).parseActionArg(activity, json, InfoSourceListFragment.this);
						}
						return bundle;
					}

					@Override
					protected void onPostExecute(Bundle result) {
						// The indicator is stopped before the activity check so it ends even after
						// detaching; the redisplay is skipped then because showSourceList needs
						// the activity.
						listView.onRefreshComplete();
						if(getActivity() == null) {
							return;
						}
						showSourceList(result);
					}
					
				}.execute((Void)null);
			}
		});
		showSourceList(arguments);
	}
	
	private void showSourceList(final Bundle arguments){
		// Created on the first call only; later calls clear and refill the same adapter.
		if(mAdapter == null){
			mAdapter = new InfoSourceAdapter((BaseActivity)getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor, mCustomLists);
			setListAdapter(mAdapter);
		}
		mAdapter.clearAllLinks();
		// Rows come from the argument bundle ActionManager caches for this fragment, not from the
		// passed bundle directly.
		final Bundle cachedArguments = ActionManager.getInstance(getActivity()).getCachedArgument(InfoSourceListFragment.this, arguments);
		int cnt = 0;
		// Reads "items" keys from index 0 upward and stops at the first missing one, so entries 0,
		// 1 and 3 show only two rows.
		for(;;){
			final String key = JSONConverter.parseArrayKey("items", cnt++);
			final Bundle bundle = cachedArguments.getBundle(key);
			if(bundle != null){
				mAdapter.addSource(bundle);
			} else {
				break;
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions are shifted down by one, so the row at position 1 maps to item 0.
		final String key = JSONConverter.parseArrayKey("items", position - 1);
		// Passing null fetches this fragment's cached arguments; the chosen key rides along as
		// "_target_item" in the new fragment's arguments.
		final Bundle arguments = ActionManager.getInstance(getActivity()).getCachedArgument(InfoSourceListFragment.this, null);
		arguments.putString("_target_item", key);
		
		final InfoContentFragment fragment = new InfoContentFragment();
		fragment.setArguments(arguments);
		((BaseActivity)getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
	}
}
