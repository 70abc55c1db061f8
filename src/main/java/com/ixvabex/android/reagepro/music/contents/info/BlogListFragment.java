/*
 * Shows a pull-to-refresh list of blog entries. showSourceList reads item bundles from the cached
 * action argument under successive "items" array keys, stopping at the first one missing, and adds
 * each to a single reused adapter. A pull first downloads fresh configuration on a background task
 * when the network is up, registers it as the data source and re-parses this fragment's action
 * arguments; when offline it reuses the original arguments. Tapping a row opens a
 * BlogContentFragment on that item's key.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogInfoSourceAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.InfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class BlogListFragment extends CustomizablePullToRefreshListFragment {
	private InfoSourceAdapter mAdapter;
	private int mTextColor;
	private int mBgColor;
	private ConfigurationManager.CustomListStyle[] mCustomLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((BaseActivity) getActivity()).disableShareMenu(true);
	  ((BaseActivity) getActivity()).disableSubMenu(true);
		View view = inflater.inflate(R.layout.pull_list_fragment, container,false);
		
        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView)view.findViewById(R.id.pull_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                             int position, long id) {
            	// Taps that are part of a swipe gesture are ignored.
            	if (!BaseActivity.isSwipeInProgress()) {
                    onListItemClick((ListView)listView.getRefreshableView(), view, position, id);
            	}
            }
        });
        
        // The swipe listener is keyed by this fragment's "__action_name" argument.
        listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name"))); 
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ConfigurationManager config = ConfigurationManager
				.getInstance(getActivity());
		final Bundle arguments = getArguments();
		mTextColor = config.getColor("default_contents_sub_text_color",
				Color.BLACK);
		mBgColor = config.getColor("default_contents_text_background_color",
				Color.WHITE);
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);
		
		final PullToRefreshListView listView = getPullToRefreshListView();
		// With the drawable removed, rows are separated by a blank gap of the configured divider
		// height.
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight( this.getResources().getDimensionPixelSize( R.dimen.default_list_divider_height ) );
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView> () {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				final BaseActivity activity = (BaseActivity) getActivity();
				// Network and parsing run off the UI thread; the returned Bundle replaces the list
				// contents in onPostExecute.
				new AsyncTask<Void, Void, Bundle>() {
					@Override
					protected Bundle doInBackground(Void... params) {
						if (Util.isNetworkConnected(activity)) {
							String newConfig = ConfigurationManager.getInstance(activity).downloadConfiguration();
							DataSourceManager.getInstance(activity).registerNewDataSource(newConfig);
							return ActionManager.getInstance(activity).parseActionArg(activity, newConfig, BlogListFragment.this);
						} else {
							return arguments;
						}
					}
					
					@Override
					protected void onPostExecute(Bundle result) {
						// The refresh indicator is stopped first, even if the fragment has since
						// been detached; the list is redrawn only while an activity is still
						// attached.
						listView.onRefreshComplete();
						if (getActivity() == null) {
							return;
						}
						showSourceList(result);
					}
				}.execute((Void) null);
			}
		});

		showSourceList(arguments);
	}

	private void showSourceList(Bundle arguments) {

		// The adapter is created once and then cleared and refilled on every call, so a refresh
		// replaces rows instead of appending them.
		if (mAdapter == null) {
			mAdapter = new BlogInfoSourceAdapter((BaseActivity) getActivity(),
					R.layout.contents_generic_icon_label_group_info_item, 
					mTextColor, mBgColor, mCustomLists);
			setListAdapter(mAdapter);
		}

		mAdapter.clearAllLinks();
		Bundle ref = ActionManager.getInstance(getActivity()).getCachedArgument(this, arguments);

		int index = 0;
		// Stops at the first missing index, so a gap ends the list: with items 0, 1 and 3 present,
		// only 0 and 1 are shown.
		while (true) {
			String key = JSONConverter.parseArrayKey("items", index++);
			Bundle bundle = ref.getBundle(key);

			if (bundle == null) {
				break;
			}
			mAdapter.addSource(bundle);
		}
		mAdapter.notifyDataSetChanged();

	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!BaseActivity.isSwipeInProgress()) {
			// Subtracts one for the header row the pull-to-refresh list places before the items,
			// so tapped position 1 maps to item key index 0.
			position = position - 1;
			String key = JSONConverter.parseArrayKey("items", position);
			// The cached argument is re-read and tagged with the chosen item's key before being
			// handed to the detail fragment.
			Bundle arguments = ActionManager.getInstance(getActivity()).getCachedArgument(this, null);
			arguments.putString("_target_item", key);
			BlogContentFragment fragment = new BlogContentFragment(false);
			fragment.setArguments(arguments);
			((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}
}
