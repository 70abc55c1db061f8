/*
 * Shows a pull-to-refresh list of goods from the data source named by the "data_source" argument,
 * loads more rows through a load-more footer, and opens a detail screen when a row is tapped.
 * onCreate builds the adapter only when that source is an Avex goods 2 source. onActivityCreated
 * wires the refresh and load-more listeners, installs the adapter, and starts an update at once if
 * the adapter has no rows. A pull runs UpdateTask, which calls DataSourceManager.update in the
 * background. A load-more asks the adapter for a larger cursor and swaps it in, tracking progress
 * in mHasNext, mPage and mCurrentCount, which UpdateTask also resets.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2Adapter;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.garvebex.SPA000414.R;

/**
 * グッズFragment実装クラス。
 */
public class Goods2Fragment extends CustomizablePullToRefreshListFragment {

	/**
	 * Also passed to the adapter's constructor as the size of the first page.
	 */
	public static final int LIMIT = 20;	// 一度に読み込む件数
	private boolean mHasNext = true;	// まだ読み込むものがあるかどうか
	private int mPage = 1;
	/**
	 * Number of rows in the cursor now shown. It starts at LIMIT to match the first page the
	 * adapter is built with, and each new cursor's count is compared with it to decide whether
	 * more rows arrived.
	 */
	private int mCurrentCount = LIMIT;

    /**
     * At most one update task is referenced: runUpdateTask cancels the old one before starting a
     * new one, and onDestroy cancels it.
     */
    private UpdateTask mUpdateTask;

    private DataSourceManager.DataSourceInfo _dataSource;
    private CustomGoods2Adapter _adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

        //ダミーヘッダーの追加
        View header = inflater.inflate(R.layout.contents_dummy_header, null, false);
        // The dummy header is added as a list header, so it takes a list position before the first
        // goods row.
        CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView)view.findViewById(R.id.pull_listview);
        listView.getRefreshableView().addHeaderView(header);

		//メニュー操作の可否
		((BaseActivity)getActivity()).disableShareMenu(true);
		((BaseActivity)getActivity()).disableSubMenu(true);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		String dataSourceNameStr = args.getString("data_source");
		if (null != dataSourceNameStr) {
			// If the name is missing or the source is another type, _adapter stays null and
			// onActivityCreated sets no list adapter.
			_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceNameStr);
			if (_dataSource instanceof DataSourceManager.AvexGoods2DataSourceInfo) {
				_adapter = new CustomGoods2Adapter(
						getActivity(),
						AvexGoods2Data.getInstance(getActivity()),
						args,
						Goods2Fragment.LIMIT,
						0,
						this);
			}
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

		//リストビューの背景の設定
		final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView();
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		// The divider is drawn in the base background color, so rows look separated by gaps of
		// background.
		listView.getRefreshableView().setDivider(new ColorDrawable(config.getColor("default_contents_base_background_color", Color.WHITE)));
		listView.getRefreshableView().setSelector(R.drawable.list_item_selector_clear);
		//プルリフレッシュのリスナーを設定
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});
		//「続きを読み込み」のリスナーを設定
		listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Once a load-more brings no new rows, later requests only close the footer
				// without querying.
				if (mHasNext) {
					new AsyncTask<Void, Void, Cursor>() {

						@Override
						protected Cursor doInBackground(Void... params) {
							// Asks for everything from offset 0 up to one page past the current
							// page: with mPage 1 and LIMIT 20 this requests 40 rows.
							return _adapter.newCursor((mPage + 1) * LIMIT, 0);
						}

						@Override
						protected void onPostExecute(Cursor result) {
							_adapter.changeCursor(result);

							int count = result.getCount();
							// gotがCurrentより以下の場合、次のページは存在しない
							if (count <= mCurrentCount) {
								mHasNext = false;
							} else {
								mCurrentCount = count;
								mPage++;
							}

							// ロードが完了したら呼び出してください
							listView.onLoadMoreComplete();
						}

						@Override
						protected void onCancelled() {
							// The footer is closed on cancel too, so it does not stay in its
							// loading state.
							listView.onLoadMoreComplete();
						}

					}.execute((Void) null);
				} else {
					listView.onLoadMoreComplete();
				}
			}
		});
		if (null != _adapter) {
            setListAdapter(_adapter);
            // An empty adapter means the local database holds no rows yet, so the refresh
            // indicator is shown and a download starts immediately.
            if (_adapter.getCount() == 0) {
                // DBが空の場合、データの更新
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mUpdateTask) {
            // cancel(false) lets a running doInBackground finish, and UpdateTask's onPostExecute
            // checks isCancelled before touching the list.
            mUpdateTask.cancel(false);
            mUpdateTask = null;

        }
    }

    /**
     * 更新タスク。
     */
    private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... params) {
            // The returned UpdateResult is not examined in onPostExecute, which only ends the
            // refresh.
            return isCancelled() ? null : DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
        }

        @Override
        protected void onPostExecute(DataSourceManager.UpdateResult result) {
            if (!isCancelled() && !isDetached()) {
                // After a refresh, load-more is allowed to query again.
                mHasNext = true;
                getPullToRefreshListView().onRefreshComplete();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The load-more footer row comes after the adapter items.
        if (position - 2 >= _adapter.getCount()) {
            return;
        }
        // List positions include two rows before adapter row 0, so position 2 maps to row 0.
        Cursor c = (Cursor)_adapter.getItem(position - 2);
        // Moves the cursor to the tapped row so the column reads below come from that row.
        c.moveToPosition(position - 2);
        String groupCD = c.getString(c.getColumnIndex("group_cd"));
        String groupName = c.getString(c.getColumnIndex("group_name"));
        String prodName = ((TextView)v.findViewById(R.id.goods_title)).getText().toString();

        // The share name, share link and group name are written into this fragment's own arguments
        // bundle, and the same bundle is then handed to the detail fragment.
        Bundle args = getArguments();
        args.putString("_share_name", prodName);
        String link = c.getString(c.getColumnIndex("link"));
        args.putString("_share_link", link);
        args.putString("_group_name", groupName);

        Goods2DetailFragment newFragment = new Goods2DetailFragment(groupCD, prodName, _dataSource, args);
        newFragment.setArguments(args);
        ((BaseActivity)getActivity()).setContent(
							newFragment,
							BaseActivity.DEFAULT_COMPONENTS,
							3
				);
    }

    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        //背景colorの設定
        CustomizablePullToRefreshListView pullToRefreshListView = new CustomizableLoadMorePullToRefreshListView(context);
        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        pullToRefreshListView.setBackgroundColor(config.getColor("default_contents_base_background_color", Color.WHITE));
        return pullToRefreshListView;
    }

    /**
     * Cancelling before starting keeps only the newest update able to end the refresh indicator.
     */
    private void runUpdateTask() {
        if (null != mUpdateTask) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();
        mUpdateTask.execute((Void)null);
    }
}
