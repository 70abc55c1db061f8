/*
 * Lists the photo categories of the RSS data source named by the "data_source" argument, under a
 * header row that stands for all categories, and jumps straight to the thumbnails when there is
 * exactly one category. onCreate resolves the data source, builds a PhotoCategoryAdapter,
 * registers a DataSetObserver and starts an update through DataSourceManager. onActivityCreated
 * chooses by the adapter's current count, and pull refresh or an empty first load runs UpdateTask,
 * which calls DataSourceManager.update off the UI thread. While isFirst holds, the observer reacts
 * to each change: one category swaps in a PhotoThumbnailFragment, none hides the list, more
 * attaches the adapter. A row click opens PhotoThumbnailFragment for the clicked category, or for
 * all categories from the header.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoCategoryAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class PhotoCategoryListFragment extends CustomizablePullToRefreshListFragment {

    /**
     * At most one task is kept; runUpdateTask cancels the previous one before starting another.
     */
    private UpdateTask mUpdateTask;
    private PhotoCategoryAdapter _adapter;
    private DataSourceManager.DataSourceInfo _dataSource;
    /**
     * Last known category count, passed on to PhotoThumbnailFragment in the arguments.
     */
    private int _categoryCount;

    /**
     * Cleared only when a single category triggers the redirect; after that the observer and
     * onActivityCreated no longer act on changes.
     */
    boolean isFirst = true;
    boolean isSolo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        String dataSource = arguments.getString("data_source");
        // Without a "data_source" argument or with a non-RSS source, _adapter stays null and
        // onActivityCreated attaches nothing.
        if (dataSource != null) {
            _dataSource = DataSourceManager.getInstance(getActivity()).
                    getDataSourceInfo(dataSource);

            if (_dataSource instanceof DataSourceManager.RssDataSourceInfo) {
                _dataSource.setDataSourceType("Photo");
                _adapter = new PhotoCategoryAdapter(getActivity(), (DataSourceManager.RssDataSourceInfo)_dataSource, arguments);
                // The observer is registered before the update is started, so changes it produces
                // reach onChanged.
                _adapter.registerDataSetObserver(_dataSetObserver);
                // Snapshot of the count at construction; onChanged overwrites it with the cursor's
                // count.
                _categoryCount = _adapter.getCount();
                DataSourceManager.getInstance(getActivity()).
                        updateSafely(getActivity(), _dataSource);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.pull_list_fragment, container, false);

        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) view
                .findViewById(R.id.pull_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                if (! BaseActivity.isSwipeInProgress()) {
                    onListItemClick((ListView)listView.getRefreshableView(), view, position, arg3);
                }
            }

        });
        listView.setOnTouchListener(
                listView.getSwipeTouchListener((BaseActivity)getActivity(),
                        getArguments().getString("__action_name")));

        View header = inflater.inflate(R.layout.contents_photo_category_header, null, false);
        ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
        Bundle arguments = getArguments();

        TextView text = (TextView) header.findViewById(R.id.category_all_text);
        text.setText(MultipleLanguagesManager.getInstance(getActivity()).
                getMessageResource("photo_category_all"));
        text.setGravity(Gravity.CENTER);

        // The arguments' text_color is only the fallback; a configured
        // default_contents_sub_text_color takes precedence.
        int category_text_color = configManager.getColor(arguments, "text_color", Color.BLACK);
        text.setTextColor(configManager.getColor("default_contents_sub_text_color", category_text_color));

        ImageView nextArrow = (ImageView) header.findViewById(R.id.customizable_list_item_next_arrow);
        nextArrow.setVisibility(View.VISIBLE);

        // The header is added as selectable, so tapping it reaches onListItemClick like a category
        // row.
        listView.getRefreshableView().addHeaderView(header, null, true);

        setRootView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PullToRefreshListView listView = getPullToRefreshListView();
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(
            getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
            }

        });

        // Count 0 shows the refreshing state and fetches; more than one attaches the adapter;
        // exactly one redirects on the first pass. A count of one with isFirst already false
        // leaves the list without an adapter.
        if (_adapter != null) {
            if (_adapter.getCount() == 0) {
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            } else if (_adapter.getCount() != 1) {
                setListAdapter(_adapter);
            } else if (_adapter.getCount() == 1 && isFirst){
                setPhotoThumbnailFragment();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
        // onPostExecute, so a dead fragment's list isn't touched.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }

        if (_adapter != null) {
            // Unregistered so onChanged isn't called on this destroyed fragment when the adapter
            // changes later.
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String category = null;
        Bundle args = getArguments();
        args.putInt("ARGS_CATEGORY_COUNT", _categoryCount);
        // Positions 0 and 1 leave category null, meaning all categories; higher positions shift by
        // two, e.g. position 4 maps to getCategoryName(2).
        if (position > 1) {
            category = _adapter.getCategoryName(position - 2);
        }
        PhotoThumbnailFragment fragment =
            PhotoThumbnailFragment.createInstance(category, args);
        ((BaseActivity)getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
    }

    private void runUpdateTask() {
        // cancel(false) doesn't interrupt a running update; it only marks the old task cancelled
        // before the new one starts.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }

        mUpdateTask = new UpdateTask();
        mUpdateTask.execute((Void)null);
    }

    private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... params) {
            // Skips the update if the task was cancelled before it started running.
            if (isCancelled()) {
                return null;
            }

            DataSourceManager.UpdateResult result = DataSourceManager.getInstance(getActivity()).
                    update(getActivity(), _dataSource);
            return result;
        }

        @Override
        protected void onPostExecute(DataSourceManager.UpdateResult result) {
            // Only the refresh indicator is stopped; the returned result isn't inspected, and
            // nothing is touched if the task was cancelled or the fragment detached.
            if (! isCancelled() && ! isDetached()) {
                getPullToRefreshListView().onRefreshComplete();
            }
        }

    }

    private final DataSetObserver _dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            if (isFirst) {
                Cursor cursor = _adapter.getCursor();
                // The count is taken from the adapter's cursor, so it reflects the data after the
                // change.
                _categoryCount = cursor.getCount();
                if ( _categoryCount == 1 ) {
                    isFirst = false;
                    isSolo = true;
                    setPhotoThumbnailFragment();
                } else if ( _categoryCount == 0 ) {
                    PullToRefreshListView listView = getPullToRefreshListView();
                    ListView listref = listView.getRefreshableView();
                    // With no categories the inner list view is hidden entirely.
                    listref.setVisibility(View.GONE);
                } else {
                    isSolo = false;
                    // Made visible again in case an earlier empty pass hid it.
                    getPullToRefreshListView().getRefreshableView().setVisibility(View.VISIBLE);
                    setListAdapter(_adapter);
                }
            }
        }

    };

    /**
     * Shows the thumbnails of category 0 in place of this list, marking the arguments with
     * ARGS_SOLO_CATEGORY and the current category count.
     */
    private void setPhotoThumbnailFragment() {
        String category = _adapter.getCategoryName(0);

        FragmentManager manager = getActivity().getSupportFragmentManager();
        // The top back stack entry is popped before the thumbnail fragment is set as content.
        manager.popBackStack();

        Bundle args = getArguments();
        args.putBoolean("ARGS_SOLO_CATEGORY", true);
        args.putInt("ARGS_CATEGORY_COUNT", _categoryCount);
        PhotoThumbnailFragment fragment =
            PhotoThumbnailFragment.createInstance(category, args);
        ((BaseActivity)getActivity()).setContent(fragment);
    }

}
