/*
 * Shows a pull-to-refresh list of news sources taken from the fragment arguments and opens a
 * NewsContentFragment for the tapped row. showSourceList reads items stored under indexed "items"
 * keys until the first missing index and refills a single adapter. A pull re-downloads the
 * configuration when the network is up, registers it, and rebuilds the argument Bundle through
 * ActionManager. Offline, it redisplays the original arguments. onActivityCreated must run before
 * any display, because it reads the colors and custom lists the adapter is built with.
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
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsInfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class NewsListFragment extends CustomizablePullToRefreshListFragment {
    /**
     * Parsed in onActivityCreated and passed to the adapter when it is first created.
     */
    private ConfigurationManager.CustomListStyle[] mCustomLists;
    private NewsInfoSourceAdapter mAdapter;
    /**
     * Set in onActivityCreated before the first showSourceList, which passes them to the adapter
     * constructor.
     */
    private int mTextColor;
    private int mBgColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The list screen has neither share menu nor submenu.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.disableShareMenu(true);
        activity.disableSubMenu(true);

        View rootView = inflater.inflate(R.layout.pull_list_fragment, container, false);

        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) rootView.findViewById(R.id.pull_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Taps during a swipe are dropped; others go to onListItemClick with the inner
                // ListView.
                if (!BaseActivity.isSwipeInProgress()) {
                    onListItemClick((ListView) listView.getRefreshableView(), v, position, id);
                }
            }
        });

        // スワイプ操作の設定
        listView.setOnTouchListener(listView.getSwipeTouchListener(
            (BaseActivity) getActivity(), getArguments().getString("__action_name")));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        final Bundle arguments = getArguments();
        mTextColor = config.getColor("default_contents_sub_text_color", Color.BLACK);
        mBgColor = config.getColor("default_contents_text_background_color", Color.WHITE);
        mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);

        final PullToRefreshListView listView = getPullToRefreshListView();
        // setDivider(null) also zeroes the divider height, so the height must be set afterwards to
        // keep the gap without a drawn line.
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                final BaseActivity activity = (BaseActivity) getActivity();
                new AsyncTask<Void, Void, Bundle>() {
                    @Override
                    protected Bundle doInBackground(Void... params) {
                        // Starts from the original arguments so an offline refresh redisplays the
                        // current list.
                        Bundle cachedBundle = arguments;

                        if (Util.isNetworkConnected(activity)) {
                            // JSONデータのダウンロード
                            String json = ConfigurationManager.getInstance(activity).downloadConfiguration();
                            DataSourceManager.getInstance(activity).registerNewDataSource(json);
                            cachedBundle = ActionManager.getInstance(activity)
                               .parseActionArg(activity, json, NewsListFragment.this);
                        }

                        return cachedBundle;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        // The refresh indicator is stopped before the detach check, so it always
                        // finishes.
                        listView.onRefreshComplete();
                        // The fragment may have been detached while the task ran.
                        if (getActivity() == null) {
                            return;
                        }
                        showSourceList(result);
                    }
                }.execute((Void) null);
            }
        });

        // The first display uses the arguments directly, with no network access.
        showSourceList(arguments);
    }

    private void showSourceList(Bundle arguments) {
        // The adapter is created once and then reused across refreshes, being cleared and refilled
        // each time.
        if (mAdapter == null) {
            mAdapter = new NewsInfoSourceAdapter((BaseActivity) getActivity(),
                  R.layout.contents_generic_icon_label_group_info_item, mTextColor, mBgColor, mCustomLists);
         setListAdapter(mAdapter);
        }

        mAdapter.clearAllLinks();

        Bundle latestArgument = ActionManager.getInstance(getActivity()).getCachedArgument(this, arguments);

        // Stops at the first missing index: items at 0, 1 and 2 give three rows, but a gap at 1
        // leaves only row 0.
        for (int i = 0; ; ++i) {
            String key = JSONConverter.parseArrayKey("items", i);
            Bundle item = latestArgument.getBundle(key);
            if (item == null) {
                break;
            }
            // Each item is tagged with the list's action name.
            item.putString("__action_name", latestArgument.getString("__action_name"));
            mAdapter.addSource(item);
        }

        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!BaseActivity.isSwipeInProgress()) {
            // The row position is shifted by one: position 3 selects items index 2.
            String targetKey = JSONConverter.parseArrayKey("items", position-1);
            // Uses ActionManager's cached arguments for this fragment, so a refreshed list opens
            // the refreshed data.
            Bundle newArguments = ActionManager.getInstance(getActivity()).getCachedArgument(this, null);
            newArguments.putString("_target_item", targetKey);

            NewsContentFragment newsContentFragment = new NewsContentFragment(false);
            newsContentFragment.setArguments(newArguments);
            ((BaseActivity) getActivity()).setContent(newsContentFragment, BaseActivity.DEFAULT_COMPONENTS);
        }
    }
}
