/*
 * Lists goods from a configured data source in a pull-to-refresh list that grows in pages of LIMIT
 * rows. onCreate builds the cursor adapter only for a goods data source, and onActivityCreated
 * attaches it and starts a full update when it has no rows. Pulling down reruns UpdateTask.
 * Reaching the end requeries the adapter with a larger row limit until a query brings back no new
 * rows. Tapping a row opens GoodsDetailFragment for that product, handing over this fragment's
 * arguments.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoodsAdapter;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.garvebex.SPA000414.R;

public class GoodsFragment extends CustomizablePullToRefreshListFragment {

	/**
	 * Used both as the adapter's initial row limit and as the size by which each load-more grows
	 * it.
	 */
	public static final int LIMIT = 20;

	private DataSourceManager.DataSourceInfo _dataSource;
	private CustomGoodsAdapter _adapter;
	private UpdateTask mUpdateTask;
	/**
	 * mPage counts pages shown and mCurrentCount counts rows shown; the adapter starts with LIMIT
	 * rows. A completed refresh sets mHasNext back to true.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	private int mCurrentCount = LIMIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle argument = getArguments();

		// Without a data_source argument, or with a source of another type, _adapter stays null
		// and onActivityCreated attaches no adapter.
		String dataSource = argument.getString("data_source");
		if (dataSource != null) {
			_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
			if (_dataSource instanceof DataSourceManager.AvexGoodsDataSourceInfo) {
				_adapter = new CustomGoodsAdapter(getActivity(), AvexGoodsData
						.getInstance(getActivity()), argument, LIMIT, 0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});
		listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Once a query has returned no new rows, further load-more calls only end the
				// footer spinner, until a refresh sets mHasNext back to true.
				if( mHasNext ) {
					new AsyncTask<Void, Void, Cursor>() {
						@Override
						protected Cursor doInBackground(Void... params) {
							// The query asks for every row up to the next page rather than only
							// the new page. For example, with mPage 1 it asks for 40 rows, with
							// mPage 2 for 60 rows.
							return _adapter.newCursor(LIMIT * (mPage + 1), 0);
						}
						@Override
						protected void onPostExecute(Cursor result) {
							_adapter.changeCursor(result);
							int numLoaded = result.getCount();
							// Example: with 20 rows shown, a 40-row query that returns 35 sets the
							// count to 35 and mPage to 2. If the next 60-row query also returns
							// 35, paging stops.
							if( numLoaded <= mCurrentCount ) {
								mHasNext = false;
							} else {
								mCurrentCount = numLoaded;
								mPage++;
							}
							listView.onLoadMoreComplete();
						}
						@Override
						protected void onCancelled() {
							// Ends the footer spinner even when the query is cancelled, so the
							// list does not stay in the loading state.
							listView.onLoadMoreComplete();
						}
					}.execute((Void)null);
				} else {
					listView.onLoadMoreComplete();
				}
			}
		});
		if (_adapter != null) {
			setListAdapter(_adapter);

			// An empty adapter on first display triggers a full update, with the refresh indicator
			// shown as if the user had pulled.
			if (_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if( mUpdateTask != null ) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The minus one skips a header row that comes before the adapter items. The title and
		// label are read from the row as shown, so the detail view matches the list. The load-more
		// footer row comes after the adapter items.
		if (position - 1 >= _adapter.getCount()) {
			return;
		}
		Cursor cursor = (Cursor) _adapter.getItem(position - 1);
		cursor.moveToPosition(position - 1);
		String nameOverride = ((TextView)v.findViewById(R.id.goods_title)).getText().toString();
		String customLabel = ((TextView)v.findViewById(R.id.custom_list_label)).getText().toString();
		// The product id is read from the row's _id column. This fragment's arguments become the
		// detail screen's configuration bundle.
		GoodsDetailFragment detailFragment = GoodsDetailFragment.newInstance(getArguments(), cursor
				.getLong(cursor.getColumnIndex(GoodsData.ProductField._id.getName())), nameOverride, customLabel);
		((BaseActivity) getActivity()).setContent(detailFragment, this);
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
		return new CustomizableLoadMorePullToRefreshListView(context);
	}

	private void runUpdateTask() {
		// cancel(false) does not stop a running update, but it keeps that update's onPostExecute
		// from running. Only the newest task ends the refresh.
		if( mUpdateTask != null ) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute(new Void[] {null});
	}

	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			DataSourceManager.UpdateResult result = null;
			// Both the image clear and the data-source update run on the worker thread. A task
			// cancelled before it starts does neither and returns null.
			if( !isCancelled() ) {
				AvexGoodsData.getInstance(getActivity()).clearAllImage();
				result = DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
			}
			return result;
		}
		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// The UpdateResult is not inspected. Success and failure both end the refresh
			// indicator in the same way.
			if( !isCancelled() && !isDetached() ) {
				mHasNext = true;
				getPullToRefreshListView().onRefreshComplete();
			}
		}
	}

}
