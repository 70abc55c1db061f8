/*
 * Shows a pull-to-refresh album list for a data source named in the arguments, backed by a cursor
 * adapter built from that source's feed URL. Pull-to-refresh runs a single tracked UpdateTask,
 * which calls DataSourceManager.update and then ends the refresh indicator. Load-more replaces the
 * adapter's cursor with one built for a larger count, growing by LIMIT each time, until a fetch
 * brings no extra rows. Tapping a row opens NewAvexDiscographyDetailFragment with a detail URL
 * built from the album code.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.garvebex.SPA000414.R;

public class NewAvexDiscographyAlbumFragment extends CustomizablePullToRefreshListFragment
{
	//===========================================================
	// Constants
	//===========================================================

	public static final String ARG_KEY_DATA_SOUECE = "_data_source";
	/**
	 * LIMIT is the page size. It sets the initial adapter size and the step by which each
	 * load-more grows the fetch.
	 */
	public static final int LIMIT = 20;

	//===========================================================
	// Fields
	//===========================================================

	private String mDataSourceName;
	private DataSourceManager.AvexMusicDataSourceInfo mDataSource;

	private NewAvexDiscographyAlbumsAdapter mAdapter = null;
	/**
	 * mHasNext gates load-more. mPage counts the pages shown, and mCurrentCount is the row count
	 * of the latest cursor. mCurrentCount starts at LIMIT, so the first load-more must return more
	 * than 20 rows to count as progress.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	private int mCurrentCount = LIMIT;

	/**
	 * At most one update task is kept. runUpdateTask cancels the previous one before starting
	 * another.
	 */
	private UpdateTask mUpdateTask;

	//===========================================================
	// Methods
	//===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        final Bundle args = getArguments();
        mDataSourceName = args.getString(ARG_KEY_DATA_SOUECE);
        // Without a data source name, mDataSource and mAdapter stay null and no update is started.
        if(mDataSourceName != null) {
            DataSourceManager dm = DataSourceManager.getInstance(getActivity());
            // The cast requires the named source to be an AvexMusicDataSourceInfo, or it throws
            // ClassCastException.
            mDataSource =
                    (DataSourceManager.AvexMusicDataSourceInfo) dm
                            .getDataSourceInfo(mDataSourceName);

            mAdapter =
                    new NewAvexDiscographyAlbumsAdapter(this,
                            R.layout.contents_avex_new_discography_album_list_item,
                            mDataSource.getFeedUrl(), -1L,
                            255, null, LIMIT, 0);

            runUpdateTask();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final CustomizableLoadMorePullToRefreshListView listView =
				(CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mHasNext = true;
				runUpdateTask();
			}
		});

		listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (mHasNext)
				{
					new AsyncTask<Void, Void, Cursor>() {
						@Override
						protected Cursor doInBackground(Void... params) {
							// The third argument grows by one page per successful load, for
							// example 40 while mPage is 1 and 60 once mPage is 2.
							return mAdapter.newCursorWithFeedUrl(mDataSource.getFeedUrl(),
									255, (mPage + 1) * LIMIT, 0);
						}

						@Override
						protected void onPostExecute(Cursor c) {
							mAdapter.changeCursor(c);
							int count = c.getCount();
							// No new rows means the end. mHasNext is set back to true only by a
							// pull-to-refresh, so load-more stays off until then.
							if (count <= mCurrentCount)
							{
								mHasNext = false;
							}
							else
							{
								// Example: if 40 rows come back while mCurrentCount is 20,
								// mCurrentCount becomes 40 and mPage becomes 2, so the next
								// request uses 60.
								mCurrentCount = count;
								mPage++;
							}
							// The footer is released on every outcome, including the cancelled
							// path below, so it never stays stuck in its loading state.
							listView.onLoadMoreComplete();
						}
						
						@Override
						protected void onCancelled ()
						{
							listView.onLoadMoreComplete();
						}
						
					}.execute((Void) null);

					// Returning here leaves onLoadMoreComplete to the task's callbacks. Only the
					// no-more-pages case completes right away.
					return;
				}
				listView.onLoadMoreComplete();
			}
		});
		
		if (mAdapter != null)
		{
			setListAdapter(mAdapter);
			// An empty adapter shows the refresh indicator and restarts the update, which cancels
			// the one begun in onCreate.
			if (mAdapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mUpdateTask != null)
		{
			// cancel(false) does not interrupt an update already running. It only keeps
			// onPostExecute from running against the destroyed fragment.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list has a pull-to-refresh header at position 0. The load-more footer row comes
		// after the adapter items.
		if (position - 1 >= mAdapter.getCount()) {
			return;
		}
		Cursor cursor = (Cursor) mAdapter.getItem(position - 1);
		String code =
				cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.code.getName()));

		NewAvexDiscographyDetailFragment detailFragment = new NewAvexDiscographyDetailFragment();
		Bundle args = getArguments();
		// getArguments() is this fragment's own Bundle, so the detail URL is written into it too.
		// The same Bundle, still holding _data_source and any other keys, becomes the detail
		// fragment's arguments.
		args.putString("_detail_url", mDataSource.getDetailFeedUrl(getActivity(), code));
		detailFragment.setArguments(args);
		
		((BaseActivity) getActivity()).setContent(detailFragment);
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context)
	{
		// onActivityCreated casts the list view to this load-more type, so this factory must keep
		// returning it.
		return new CustomizableLoadMorePullToRefreshListView(context);
	}

	private void runUpdateTask() {
		if (mUpdateTask != null)
		{
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void) null);
	}

	//===========================================================
	// InnerClasses
	//===========================================================

	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			// A task cancelled before it starts skips the update. Once update has begun, it runs
			// to the end.
			if (isCancelled()) { return null; }
			return DataSourceManager.getInstance(getActivity()).update(
					getActivity(),
					mDataSource);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// The refresh indicator is only ended for a live, attached fragment. The update result
			// itself is not read here.
			if (!isCancelled() && !isDetached())
			{
				getPullToRefreshListView().onRefreshComplete();
			}
		}
	}

}
