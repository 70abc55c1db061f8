/*
 * Shows a ranking feed in a pull-to-refresh list. The "data_source" argument names a data source
 * that gives the feed URL. An UpdateTask downloads the feed into the AvexRankingData cache in the
 * background and, on success, the list is rebuilt from that cache through AvexRankingAdapter. An
 * update runs when the activity is created and on every pull, and a running task is cancelled
 * before a new one starts or when the fragment is destroyed. A tapped row's position minus one
 * selects the item whose detail URL is passed to a detail fragment.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * AVEXランキングFragment
 *
 */
public class AvexRankingFragment extends CustomizablePullToRefreshListFragment {
	// データソース
	private DataSourceManager.AvexRankingDataSourceInfo mDataSource;

	// アダプタ
	private AvexRankingAdapter mAdapter = null;

	// リストビュー
	private CustomizablePullToRefreshListView mListView = null;

	// 非同期タスク
	private UpdateTask mUpdateTask;

	// 前景色
	private int mTextColor;

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the name is missing, mDataSource stays null and is still handed to UpdateTask.
		String dataSourceName = getArguments().getString("data_source");
		if (dataSourceName != null) {
			mDataSource = (DataSourceManager.AvexRankingDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
		Bundle config = getArguments();
		// Read before the first update so the adapter built by showList gets this colour; black
		// when the key is absent.
		mTextColor = manager.getColor(config, "text_color", Color.BLACK);

		// プルダウンリストを設定
		PullToRefreshListView listview = getPullToRefreshListView();
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});

		// Initial load; later loads come only from the pull gesture.
		runUpdateTask();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment
	 * #onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = (CustomizablePullToRefreshListView) super.onCreateView(inflater, container, savedInstanceState);
		return mListView;
	}

	// 更新タスクの実行
	private void runUpdateTask() {
		// cancel(false) lets a running download finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so the old result is not shown.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}

		// 更新タスクの新規実行
		mUpdateTask = new UpdateTask(this, mDataSource);
		mUpdateTask.execute((Void) null);
	}

	private void showList() {
		// Reads the items from the cache instance for this feed URL, which UpdateTask has just
		// rebuilt.
		showList(AvexRankingData.getInstance(getActivity(), mDataSource.getFeedUrl()).getItemList());
	}

	private void showList(List<AvexRankingData.RankingItem> records) {
		// The adapter is created once and reused; later calls only swap its list, and
		// notifyDataSetChanged redraws in both cases.
		if (mAdapter == null) {
			mAdapter = new AvexRankingAdapter(getActivity(), records, mTextColor);
			setListAdapter(mAdapter);
		} else {
			mAdapter.setItems(records);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The task is static and gets the fragment explicitly, so it holds that fragment until it
	 * finishes.
	 */
	static private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		private AvexRankingFragment mFragment;
		private DataSourceManager.AvexRankingDataSourceInfo mDataSource;

		UpdateTask(AvexRankingFragment fragment, DataSourceManager.AvexRankingDataSourceInfo dataSource) {
			mFragment = fragment;
			mDataSource = dataSource;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!isCancelled()) {
				// Blocking download and cache rebuild; the Boolean reports whether it succeeded.
				return AvexRankingData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).downloadXmlAndRebuildCache();
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// コンテンツの更新
			if (!isCancelled() && !mFragment.isDetached()) {
				// The pull indicator is stopped only while the task is live and the fragment is
				// attached.
				mFragment.getPullToRefreshListView().onRefreshComplete();
			}
			if (result) {
				// 成功した場合だけ変更を反映
				mFragment.showList();
			}
		}
	}

	/**
	 * リストアイテムがクリックされた時に呼び出されます。
	 * @param l クリックされたListView
	 * @param v クリックされたView
	 * @param position クリックされた位置
	 * @param id 行のID
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Fragementを生成
		AvexRankingData.RankingItem item = (AvexRankingData.RankingItem) mAdapter.getItem(position - 1);
		NewAvexDiscographyDetailFragment fragment = new NewAvexDiscographyDetailFragment();

		Bundle config = getArguments();
		// The fragment's own argument Bundle is extended and handed on, so the detail fragment
		// gets every original setting plus "_detail_url", and this fragment's arguments keep that
		// key too.
		config.putString("_detail_url", item.getDetailUrl());

		fragment.setArguments(config);

		// Activityへ遷移
		((BaseActivity) getActivity()).setContent(fragment);
	}
}
