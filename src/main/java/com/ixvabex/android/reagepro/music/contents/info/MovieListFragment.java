/*
 * Builds a tabbed screen in which each tab shows a pull-to-refresh list for one configured data
 * source, which may be an RSS feed, an iCalendar feed or a Twitter source. onActivityCreated reads
 * the numbered "items" bundles from the arguments and adds one tab per bundle. Each tab's content
 * factory picks a builder from the data source's type. Each builder wires pull-to-refresh to
 * runUpdateTask and starts an update at once when its adapter is empty. runUpdateTask keeps one
 * AsyncTask per list in mUpdateTasks, and onDestroy cancels every task still held there.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.MovieRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.view.ContentsView;
import com.ixvabex.android.reagepro.music.contents.info.view.RssContentView;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

import java.util.HashMap;
import java.util.Map;

public class MovieListFragment extends CustomizableTabFragment {

    /**
     * The most recent update task of each list. Starting a refresh on a tab cancels that tab's
     * running one.
     */
    private final Map<PullToRefreshListView, UpdateTask> mUpdateTasks =
            new HashMap<PullToRefreshListView, UpdateTask>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must have been set before this runs, because args is dereferenced in the
        // loop condition without a null check.
        Bundle args = getArguments();

        // The loop walks consecutive indexes until no bundle exists for the next key, so idx ends
        // up as the number of tabs. With bundles at indexes 0, 1 and 2, for example, idx stops at
        // 3.
        int idx = 0;
        for (String itemKey = JSONConverter.parseArrayKey("items", idx);
                args.getBundle(itemKey) != null;
                itemKey = JSONConverter.parseArrayKey("items", ++idx)) {
            // Declared final so the content factory below can capture this tab's own
            // configuration, not the last one the loop read.
            final Bundle itemConfig = args.getBundle(itemKey);
            TabIndicatorView tab = new TabIndicatorView(getActivity());
            tab.setConfiguration(itemConfig);
            addTab(tab, new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String s) {
                    View v = null;

                    // A missing "data_source" key, or a source of an unhandled type, still yields
                    // an empty View, because the factory has to return some view for the tab.
                    String dataSourceKey = itemConfig.getString("data_source");
                    if (dataSourceKey != null) {
                        DataSourceManager dsm = DataSourceManager.getInstance(getActivity());
                        DataSourceManager.DataSourceInfo dsi = dsm.getDataSourceInfo(dataSourceKey);
                        if (dsi instanceof DataSourceManager.RssDataSourceInfo) {
                            v = createRssTabContent(getActivity(), dsi, itemConfig);
                        }
                        else if (dsi instanceof DataSourceManager.ICalendarDataSourceInfo) {
                            v = createIcalTabContent(getActivity(), dsi, itemConfig);
                        }
                        else if (dsi instanceof DataSourceManager.TwitterDataSourceInfo) {
                            v = createTwitterTabContent(getActivity(), dsi, itemConfig);
                        }
                        else {
                            v = new View(getActivity());
                        }

                    }
                    else {
                        v = new View(getActivity());
                    }

                    return v;
                }
            });
        }

        // With zero or one item, the tab indicators are hidden. A single item leaves idx at 1, so
        // its list shows without a tab bar.
        if (idx < 2) {
            setTabVisibility(false);
        }
        showTab(0);
    }

    private View createRssTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemInfo) {
        // The builder asks the manager for an update through updateSafely before the adapter reads
        // its data. Pull-to-refresh and the empty-list case go through UpdateTask instead.
        DataSourceManager.getInstance(context).updateSafely(context, info);

        MovieRssAdapter adapter = new MovieRssAdapter(
                context,
                (DataSourceManager.RssDataSourceInfo) info,
                itemInfo,
                20,
                0
        );

        // The anonymous subclass overrides setAdapter so that the adapter is set directly on the
        // inner ListView returned by getRefreshableView.
        final CustomizablePullToRefreshListView listView = new RssContentView(
                context, getArguments(), itemInfo, adapter) {
            @Override
            public void setAdapter(ListAdapter adapter) {
                getRefreshableView().setAdapter(adapter);
            }
        };
        // The list gets equal top and bottom padding, and clipToPadding is turned off, so rows
        // scroll through the padded area and are not cut off at its edge.
        listView.getRefreshableView().setPadding(
                0,
                getResources().getDimensionPixelSize(R.dimen.default_list_vertical_padding),
                0,
                getResources().getDimensionPixelSize(R.dimen.default_list_vertical_padding)
        );
        listView.getRefreshableView().setClipToPadding(false);
        // The divider height is set after the drawable is removed, because setDivider(null) resets
        // the height to zero. Doing it in this order leaves an empty gap of the dimension's size
        // between rows.
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(
                getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask(context, listView, info);
            }
        });


        // When the adapter has no rows yet, the spinner is shown by hand and a fetch starts at
        // once, so the user does not have to pull to get the first data.
        if (adapter.getCount() == 0) {
            listView.setRefreshing();
            runUpdateTask(context, listView, info);
        }

        // Only the RSS list is wrapped, being added into the movie_tab_root container of an
        // inflated layout. The other two builders return their list views as they are.
        final View newsContent = LayoutInflater.from(context).inflate(
                R.layout.movie_tab_fragment, null, false);
        ((ViewGroup)newsContent.findViewById(R.id.movie_tab_root)).addView(listView);

        return newsContent;
    }

    /**
     * This builder follows the same flow as the RSS one, but uses a plain ContentsView with no
     * padding or divider styling and no wrapping layout.
     */
    private View createIcalTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemInfo) {
        DataSourceManager.getInstance(context).updateSafely(context, info);

        CustomICalendarAdapter adapter = new CustomICalendarAdapter(
                context,
                (DataSourceManager.ICalendarDataSourceInfo) info,
                itemInfo);

        final CustomizablePullToRefreshListView listView = new ContentsView(
                context, getArguments(), adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask(context, listView, info);
            }
        });

        if (adapter.getCount() == 0) {
            listView.setRefreshing();
            runUpdateTask(context, listView, info);
        }

        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(false) lets a running doInBackground finish, but it stops onPostExecute from
        // touching a list that belongs to this destroyed fragment.
        for (UpdateTask task : mUpdateTasks.values()) {
            task.cancel(false);
        }
        mUpdateTasks.clear();
    }

    private View createTwitterTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemInfo) {
        DataSourceManager.getInstance(context).updateSafely(context, info);

        CustomTwitterAdapter adapter = new CustomTwitterAdapter(
                context,
                (DataSourceManager.TwitterDataSourceInfo) info,
                itemInfo);

        final CustomizablePullToRefreshListView listView = new ContentsView(
                context, getArguments(), adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask(context, listView, info);
            }
        });

        if (adapter.getCount() == 0) {
            listView.setRefreshing();
            runUpdateTask(context, listView, info);
        }

        return listView;
    }

    /**
     * Starts a fresh update for one list, after first cancelling whichever task that list started
     * before. Every tab's refresh path calls it, both on a pull and when the adapter is empty.
     */
    private void runUpdateTask(
            final Context context, final PullToRefreshListView listView, final DataSourceManager.DataSourceInfo info) {
        // A cancelled task never reaches onPostExecute, so only the list's most recent task calls
        // onRefreshComplete on it.
        UpdateTask previous = mUpdateTasks.get(listView);
        if (previous != null) {
            previous.cancel(false);
        }
        UpdateTask task = new UpdateTask(context, listView, info);
        // The new task replaces the previous entry under the same list key, so the map holds at
        // most one task per list.
        mUpdateTasks.put(listView, task);
        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).disableShareMenu(true);
    }

    /**
     * The class is static, so the task holds only the context, the list and the data source it was
     * given, not a reference to the fragment. The UpdateResult it returns is ignored by
     * onPostExecute.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
        private Context mContext;
        private PullToRefreshListView mListView;
        private DataSourceManager.DataSourceInfo mDataSource;

        UpdateTask(Context context, PullToRefreshListView listView, DataSourceManager.DataSourceInfo dataSource) {
            super();
            mContext = context;
            mListView = listView;
            mDataSource = dataSource;
        }

        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... params) {
            // Cancellation is checked before each step, so a task cancelled early skips the image
            // clearing, the update, or both, and then returns null.
            if (!isCancelled()) {
                if (mDataSource instanceof DataSourceManager.RssDataSourceInfo) {
                    RssData rd = RssData.getInstance(
                            mContext, ((DataSourceManager.RssDataSourceInfo)mDataSource).getFeedUrls());
                    // For RSS sources, the stored images of the feed's URLs are cleared before the
                    // update is fetched.
                    rd.clearAllImage();
                }
            }
            DataSourceManager.UpdateResult result = null;
            if (!isCancelled()) {
                result = DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
            }
            return result;
        }

        @Override
        protected void onPostExecute(DataSourceManager.UpdateResult result) {
            // Stopping the refresh spinner is left to the list's most recent task, because any
            // earlier task was cancelled when the newer one started.
            if (!isCancelled()) {
                mListView.onRefreshComplete();
            }
        }
    }
}
