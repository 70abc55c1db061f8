/*
 * Shows paged search results for the keyword in its arguments, in a pull-to-refresh list with a
 * load-more footer and a header line giving the total number of hits. Pulling to refresh, or the
 * first display with an empty adapter, runs UpdateTask, which queries offset 0 and swaps in a new
 * SearchAdapter. Reaching the end of the list runs a load-more task that queries the next offset
 * and appends to the current adapter. mPage, mHasNext and mCurrentCount carry the paging state
 * between these tasks. Tapping a row opens that product's detail page in the hosting
 * SearchActivity.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.SearchActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.garvebex.SPA000414.R;

public class SearchFragment extends CustomizablePullToRefreshListFragment {
    public static final String ARG_KEY_KEYWORD = "_keyword";
    /**
     * Page size for every query; load-more offsets are multiples of it.
     */
    public static final int LIMIT = 20;
    private String mKeyword;
    private boolean mHasNext = true; // 次ページの存在有無
    private int mPage = 1; // ページ位置(1始まり)
    /**
     * Paging continues while a page returns as many items as this; a shorter page is the last.
     */
    private int mCurrentCount = LIMIT;
    /**
     * Holds only the refresh task, so that a new refresh or onDestroy can cancel it. Load-more
     * tasks are not kept.
     */
    private UpdateTask mUpdateTask;
    private SearchAdapter mAdapter;
    /**
     * The latest successful result from either a refresh or a load-more. onCreateView reads its
     * total count to rebuild the header text when the view is recreated.
     */
    private SearchAdapter.SearchResult mResult;
    private TextView mListHeader;
    private int mTextColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present. The same Bundle also configures the adapter, the header
        // and, later, the detail fragment.
        Bundle args = getArguments();
        mKeyword = args.getString(ARG_KEY_KEYWORD); // 検索キーワード
        // Row text defaults to white, while the header text set in onCreateView falls back to
        // black.
        mTextColor = ConfigurationManager.getInstance(getActivity()).getColor(args, "text_color", Color.WHITE);

        // Init adapter
        mAdapter = new SearchAdapter(getActivity(), args, mTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast relies on onCreateCustomizablePullToRefreshListView, which creates the
        // load-more subclass of this view type.
        CustomizablePullToRefreshListView view = (CustomizablePullToRefreshListView) super.onCreateView(inflater, container, savedInstanceState);
        View listHeader = inflater.inflate(R.layout.contents_photo_category_header, null, false);

        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        Bundle args = getArguments();
        CustomizableBabelView babel = (CustomizableBabelView) listHeader.findViewById(R.id.category_all_frame);
        babel.setConfiguration(args);

        mListHeader = (TextView) listHeader.findViewById(R.id.category_all_text);
        // After the view is rebuilt, mResult still holds the last total, so the header is not left
        // blank; before the first response it stays empty.
        if (mResult != null) {
            mListHeader.setText(String.format("%sの検索結果 (%d件)", mKeyword, mResult.getTotalCount()));
        } else {
            mListHeader.setText("");
        }

        int textColor = cm.getColor(args, "text_color", Color.BLACK);
        // The header colour is taken from its own key, then from "text_color", then black.
        mListHeader.setTextColor(cm.getColor(args, "contents_photo_category_all_text_color", textColor));
        listHeader.setBackground(cm.getDrawable(args, "contents_photo_category_all_background"));

        mListHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable menu click
            }
        });

        // Not selectable, so a tap on it is no item click; header rows still count in
        // onListItemClick positions.
        view.getRefreshableView().addHeaderView(listHeader, null, false);

        ((CustomizableActivity) getActivity()).disableSocialShare();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on the same override as onCreateView to make this cast valid.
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
                // Once a short page has set mHasNext to false, further load-more calls finish at
                // once without a query; only a refresh sets it back to true.
                if (mHasNext) {
                    new AsyncTask<Void, Void, SearchAdapter.SearchResult>() {
                        @Override
                        protected SearchAdapter.SearchResult doInBackground(Void... params) {
                            // Pages count from 1 and page 1 was fetched at offset 0, so mPage *
                            // LIMIT is the next unread offset: with mPage 1 this asks for offset
                            // 20, and with mPage 2 for offset 40.
                            return mAdapter.query(mKeyword, LIMIT, mPage * LIMIT);
                        }

                        @Override
                        protected void onPostExecute(SearchAdapter.SearchResult result) {
                            if (!result.isError()) {
                                mResult = result;
                                mAdapter.mergeResult(mResult);

                                int count = result.getItemsCount();
                                // A page shorter than the last full page ends paging. For example,
                                // a load-more that returns 20 items is not below 20, so
                                // mCurrentCount stays 20 and mPage becomes 2; if the next returns
                                // 7, then 7 < 20 sets mHasNext to false.
                                if (count < mCurrentCount) {
                                    // 次ページなし
                                    mHasNext = false;
                                } else {
                                    mCurrentCount = count;
                                    mPage++;
                                }

                                // The footer is released after success, after an error and on
                                // cancel, so the list can ask for more again.
                                listView.onLoadMoreComplete();
                            } else {
                                // エラー処理：トーストなど
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "検索中にエラーが発生しました。", Toast.LENGTH_SHORT).show();
                                }
                                // Runs even when the fragment has no activity and the toast was
                                // skipped.
                                listView.onLoadMoreComplete();
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            listView.onLoadMoreComplete();
                        }
                    }.execute((Void) null);
                } else {
                    listView.onLoadMoreComplete();
                }
            }
        });

        if (mAdapter != null) {
            setListAdapter(mAdapter);

            // ここで更新情報を取得
            if (mAdapter.getCount() == 0) {
                // setRefreshing shows the indicator, and the query itself is started by the
                // explicit runUpdateTask call that follows.
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update title area
        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        // The header fragment may be absent; the title is then left unchanged.
        if (header != null) {
            header.setTitleText("検索結果");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUpdateTask != null) {
            // cancel(false) lets a running query finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the result does not reach the destroyed fragment.
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ListViewがHeaderViewを含むので-2しておく
        // The load-more footer row comes after the adapter items.
        if (position - 2 >= mAdapter.getCount()) {
            return;
        }
        SearchAdapter.SearchResultItem item = (SearchAdapter.SearchResultItem) mAdapter.getItem(position - 2);

        NewAvexDiscographyDetailFragment f = new NewAvexDiscographyDetailFragment();
        Bundle args = getArguments();
        // Writes the detail URL into this fragment's own argument Bundle and then hands that
        // Bundle to the detail fragment, so all the other configuration keys go along with it.
        args.putString("_detail_url", item.getDetailUrl());
        f.setArguments(args);
        ((SearchActivity) getActivity()).setContent(f);
    }

    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        // onCreateView and onActivityCreated both cast to this type, so they must change together
        // with it.
        return new CustomizableLoadMorePullToRefreshListView(context);
    }

    /**
     * Cancels any refresh still in flight before starting a new one, so only the newest UpdateTask
     * applies its result. A cancelled task's query may still finish, but its onPostExecute is
     * skipped.
     */
    private void runUpdateTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();
        mUpdateTask.execute((Void) null);
    }

    private class UpdateTask extends AsyncTask<Void, Void, SearchAdapter.SearchResult> {
        @Override
        protected SearchAdapter.SearchResult doInBackground(Void... voids) {
            if (!isCancelled()) {
                // The first page is requested at offset 0.
                return mAdapter.query(mKeyword, LIMIT, 0);
            }
            // Returned only when the task was cancelled. AsyncTask does not call onPostExecute for
            // a cancelled task, so the result seen there is non-null.
            return null;
        }

        @Override
        protected void onPostExecute(SearchAdapter.SearchResult result) {
            if (!isCancelled() && !SearchFragment.this.isDetached()) {
                // Stops the refresh indicator after both success and error; a cancelled or
                // detached task leaves it as it is.
                getPullToRefreshListView().onRefreshComplete();

                if (!result.isError()) {
                    mResult = result;
                    // A refresh lists the first page again, from a new adapter.
                    mAdapter = new SearchAdapter(getActivity(), getArguments(), mTextColor);
                    setListAdapter(mAdapter);
                    // The next load-more after a refresh uses offset 20, right after the first
                    // page.
                    mPage = 1;
                    mHasNext = true;
                    mAdapter.mergeResult(mResult);
                    // タイトル名更新
                    mListHeader.setText(String.format("%sの検索結果 (%d件)", mKeyword, result.getTotalCount()));
                } else {
                    // エラー処理：トーストなど
                    Toast.makeText(getActivity(), "検索中にエラーが発生しました。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
