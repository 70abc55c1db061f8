/*
 * Shows the categories of one RSS data source in a pull-to-refresh list and opens a content list
 * for the tapped category. onCreate reads the "data_source" argument and builds the category
 * adapter and calls updateSafely only when that key resolves to an RSS source. onActivityCreated
 * binds the adapter and wires pull-to-refresh to a background UpdateTask, starting one at once
 * when the list is still empty. A click reads the adapter's cursor at the row one above the tapped
 * position. It adds that row's category name and displayed text to this fragment's own arguments
 * bundle and hands the bundle to a new InfoContentFragment.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData.CategoryField;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssCategoryAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class InfoCategoryListFragment extends CustomizablePullToRefreshListFragment {

    /**
     * Resolved from the "data_source" argument; it stays null when the key is absent.
     */
    private DataSourceInfo _dataSource;
    /**
     * Set only for an RSS source; when it is null, onActivityCreated binds no adapter and starts
     * no initial refresh.
     */
    private RssCategorySimpleAdapter _adapter;

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 引数を取得
        Bundle argument = getArguments();
        String dataSource = argument.getString("data_source");
        if (dataSource != null) {
            _dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
            if (_dataSource instanceof RssDataSourceInfo) {
                _adapter = createRssCategorySimpleAdapter(getActivity(),(RssDataSourceInfo) _dataSource, argument);
                // データ更新
                DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
            }
        }
    }

    /**
     * Subclasses can override this to supply another category adapter; it receives the full
     * argument bundle so the adapter can read its own configuration.
     */
    protected RssCategorySimpleAdapter createRssCategorySimpleAdapter(Context context,RssDataSourceInfo rssDataSourceInfo,
            Bundle argument) {
        return new CustomRssCategoryAdapter(context, rssDataSourceInfo, argument);
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PullToRefreshListView listView = getPullToRefreshListView();
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                new UpdateTask().execute();
            }
        });
        // Pull-to-refresh is wired even when no adapter exists, so a pull still runs an update.
        if (_adapter != null) {
            setListAdapter(_adapter);

            // カーソルがなければ、リストビューが初回表示時である
            if (_adapter.getCount() == 0) {
                // Shows the refreshing indicator before the task starts; UpdateTask.onPostExecute
                // hides it again.
                getPullToRefreshListView().setRefreshing();
                new UpdateTask().execute();
            }
        }
    }

    /* (非 Javadoc)
     * @see com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// Adapter からカーソルを取得します。
    	Cursor cursor = _adapter.getCursor();
    
    	// Activity のコンポーネントを操作します。
    	onCategoryItemClick(cursor, l, v, position, id);
	}

    /**
     * The cursor is moved to position - 1, so tapped position 1 reads cursor row 0, and position 0
     * makes moveToPosition(-1) return false, so nothing happens. The fragment's own arguments
     * bundle is reused, so the new fragment receives every key passed here plus the two category
     * keys.
     */
    protected void onCategoryItemClick(Cursor cursor, ListView l, View v, int position, long id) {
        InfoContentFragment infoContentFragment = new InfoContentFragment();

        // カーソルの移動、カーソルが取得できなければ終了
        if (cursor.moveToPosition(position - 1)) {
            Bundle arguments = getArguments();

            String category = cursor.getString(cursor.getColumnIndex(CategoryField.name.name()));
            // The display name is taken from the row's view rather than the cursor, so it matches
            // the text the adapter rendered.
            String dispCategory = ((TextView)v.findViewById(R.id.rss_category_name)).getText().toString();
            arguments.putString("_target_category", category);
            arguments.putString("_target_disp_category", dispCategory);

            // フラグメントに引数を設定します。
            infoContentFragment.setArguments(arguments);

            // メインフラグメントを置き換えます。
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setContent(infoContentFragment, BaseActivity.DEFAULT_COMPONENTS);
        }
    }

    /**
     * データ更新を行う非同期処理
     */
    private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {

        /* (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected UpdateResult doInBackground(Void... params) {

            // データ更新
            UpdateResult result = DataSourceManager.getInstance(getActivity()).update(getActivity(),
                    _dataSource);

            return result;
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(UpdateResult result) {
            // Ends the pull-to-refresh indicator whatever the update returned; the result is not
            // inspected.
            getPullToRefreshListView().onRefreshComplete();
        }
    }
}
