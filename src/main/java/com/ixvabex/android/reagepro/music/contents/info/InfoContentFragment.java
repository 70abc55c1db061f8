/*
 * Shows the entries of one data source in a pull-to-refresh list. The source can be an RSS feed,
 * optionally limited to a category, an iCalendar source or a Twitter source. A tapped RSS entry
 * opens as a link, a detail screen or a video detail screen. The source key comes either from the
 * arguments or from a nested bundle named by "_target_item", and the source type picks the
 * adapter. For the RSS adapter it also picks a list view that can load more. Refreshes go through
 * runUpdateTask, which cancels any earlier refresh, and load-more requests grow the row limit one
 * LIMIT step at a time, tracked by mPage, mCurrentCount and mHasNext. A finished refresh sets
 * mHasNext back to true.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssData.CategoryField;
import com.ixvabex.android.lib.rss.RssData.Field;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.ICalendarDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.TwitterDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

/**
 * Through the swipe interface, left swipes are ignored and right swipes return to the previous
 * screen.
 */
public class InfoContentFragment extends CustomizablePullToRefreshListFragment implements
        CustomozablePullToRefreshTopSwipeCancelable {

    /**
     * Page size for load-more: the n-th successful load-more asks for LIMIT * (n + 1) rows, so the
     * first one asks for 40.
     */
    protected static final int LIMIT = 20;

    /**
     * Resolved in onCreate; when it is null, or of an unsupported type, _adapter stays null and no
     * list is bound.
     */
    private DataSourceInfo _dataSource;
    private ListAdapter _adapter;
    /**
     * When non-null, the RSS adapter is filtered by this category and onCreateView adds a header
     * row, which shifts every click position by one.
     */
    private String _category;

    private String _dispCategory;
    /**
     * Drawable resource id for the header icon; 0, which getInt returns when the key is absent,
     * leaves the icon unset.
     */
    private int _iconCategoryId;
    /**
     * Cleared when a load-more returns no more rows than mCurrentCount; only a finished UpdateTask
     * sets it back to true.
     */
    private boolean mHasNext = true;
    /**
     * Pages loaded so far; the next load-more requests LIMIT * (mPage + 1) rows.
     */
    private int mPage = 1;
    /**
     * Row count after the last load-more that grew the list. It starts at LIMIT, so a first
     * load-more must return more than 20 rows to count as growth.
     */
    private int mCurrentCount = LIMIT;
    /**
     * The refresh task in flight, if any. runUpdateTask replaces it and onDestroy cancels it.
     */
    private UpdateTask mUpdateTask;

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 引数を取得
        Bundle arguments = getArguments();

        // A non-null "_target_item" names a nested bundle that holds the item configuration;
        // otherwise the arguments themselves are used.
        String targetItemTag = arguments.getString("_target_item");
        _category = arguments.getString("_target_category");
        _dispCategory = arguments.getString("_target_disp_category");
        _iconCategoryId = arguments.getInt("_target_category_icon_id");

        Bundle itemConfig;
        if (targetItemTag != null) {
            itemConfig = arguments.getBundle(targetItemTag);
        } else {
            itemConfig = arguments;
        }

        String dataSource = itemConfig.getString("data_source");
        if (dataSource != null) {
            _dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
            // Each supported source type gets its own adapter and an updateSafely call.
            if (_dataSource instanceof RssDataSourceInfo) {

                // カテゴリが指定されていれば、特化したアダプターを作成
                if (_category != null) {
                    // With a category set, the category-filtered RSS adapter is used.
                    _adapter = createCustomRssAdapter(getActivity(),
                            (RssDataSourceInfo) _dataSource, _category, itemConfig);
                    // データ更新
                    DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(),
                            _dataSource);
                    // 他ならば通常のアダプターを作成
                } else {
                    _adapter = createCustomRssAdapter(getActivity(),
                            (RssDataSourceInfo) _dataSource, itemConfig);
                    // データ更新
                    DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(),
                            _dataSource);
                }
            } else if (_dataSource instanceof ICalendarDataSourceInfo) {
                _adapter = new CustomICalendarAdapter(getActivity(),
                        (ICalendarDataSourceInfo) _dataSource, itemConfig);
                // データ更新
                DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(),
                        _dataSource);
            } else if (_dataSource instanceof TwitterDataSourceInfo) {
                _adapter = new CustomTwitterAdapter(getActivity(),
                        (TwitterDataSourceInfo) _dataSource, itemConfig);
                // データ更新
                DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(),
                        _dataSource);
            }
        }
    }

    /**
     * Cancels the pending refresh so its onPostExecute never touches the list after the fragment
     * is gone. cancel(false) does not interrupt a running doInBackground; that method instead
     * checks isCancelled between its steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    /**
     * Subclasses can override this; the adapter is built from the fragment's activity and its
     * _dataSource and _category fields.
     */
    protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo rssDataSource, String category, Bundle itemConfig) {
        return new CustomRssAdapter(getActivity(),(RssDataSourceInfo) _dataSource, _category, itemConfig);
    }

    protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo rssDataSource, Bundle itemConfig) {
        return new CustomRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, itemConfig);
    }

    /**
     * Only the RSS adapter gets the load-more list view. onActivityCreated casts the list view on
     * the same adapter check, so both tests must stay in step.
     */
    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {

        if (_adapter instanceof CustomRssAdapter) {
            return new CustomizableLoadMorePullToRefreshListView(context);
        } else {
            return new CustomizablePullToRefreshListView(context);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a category, the list gets a header showing the display name, a configured image,
        // colour and an optional icon; without one, the base view is returned unchanged.
        View rootView = null;

        // カテゴリが指定されていれば、ヘッダーを付与して終了
        if (_category != null) {

            // リスト部分を構築
            CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) super
                    .onCreateView(inflater, container, savedInstanceState);
            rootView = listView;

            // Inflated without a parent. It is later added to the inner ListView as an
            // unselectable header, which takes one list position before the adapter rows.
            View headerView = inflater.inflate(R.layout.contents_info_header, null, false);

            // 設定値管理クラス
            ConfigurationManager confMgr = ConfigurationManager.getInstance(getActivity());

            // クリエイタブルヘッダー画像をカスタマイズ
            Bundle arguments = getArguments();
            CustomizableBabelView header_image = ((CustomizableBabelView) headerView.findViewById(R.id.contents_info_header));
            // The header image is configured from the whole arguments bundle, not from the item
            // configuration.
            header_image.setConfiguration(arguments);

            // テキストビューに値設定
            TextView textView = ((TextView) headerView.findViewById(R.id.contents_info_header_text));
            textView.setText(_dispCategory);

            // テキストビューの色をカスタマイズ
            int color = confMgr.getColor(arguments, "text_color", Color.BLACK);
            // The first lookup's result is passed as the fallback of the second, so
            // "contents_photo_category_all_text_color" takes precedence over "text_color", and
            // black is the last fallback.
            color = confMgr.getColor(arguments, "contents_photo_category_all_text_color", color);
            textView.setTextColor(color);

            // アイコン画像を設定
            if (_iconCategoryId > 0) {
                ImageView imageView = (ImageView) headerView.findViewById(R.id.contents_info_header_icon);
                imageView.setImageResource(_iconCategoryId);
            }

            // ヘッダービューを付与します。
            listView.getRefreshableView().addHeaderView(headerView, null, false);
        } else {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return rootView;
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PullToRefreshListView listView = getPullToRefreshListView();
        // Pulls go through runUpdateTask, so a refresh already running is cancelled before the new
        // one starts.
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                runUpdateTask();
            }
        });
        if (_adapter instanceof CustomRssAdapter) {
            // This cast holds only because onCreateCustomizablePullToRefreshListView made the
            // load-more view for the same adapter type.
            final CustomizableLoadMorePullToRefreshListView listViewLoadable = (CustomizableLoadMorePullToRefreshListView) listView;
            listViewLoadable.setOnLoadMoreListener(new OnLoadMoreListener() {

                @Override
                public void onLoadMore() {

                    // Once the source is exhausted, the listener only reports completion so the
                    // footer leaves its loading state.
                    if (mHasNext) {
                        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

                            @Override
                            protected Cursor doInBackground(Void... params) {
                                // Runs off the main thread. It re-queries from offset 0 with the
                                // limit grown by one page (mPage 1 asks for 40 rows), so the whole
                                // list is replaced, not appended to.
                                Cursor curcur =  ((CustomRssAdapter) _adapter).newCursor(_category, LIMIT * (mPage + 1), 0);
                                return curcur;
                            }

                            @Override
                            protected void onPostExecute(Cursor cursor) {
                                ((CustomRssAdapter) _adapter).changeCursor(cursor);
                                int count = cursor.getCount();
                                // No growth in row count means the source is exhausted. For
                                // example, a request for 40 that returns 33 sets mCurrentCount to
                                // 33 and mPage to 2. A following request for 60 that again returns
                                // 33 stops further loading until a refresh completes.
                                if (count <= mCurrentCount) {
                                    mHasNext = false;
                                } else {
                                    mCurrentCount = count;
                                    mPage = mPage + 1;
                                }
                                listViewLoadable.onLoadMoreComplete();
                            }

                            @Override
                            protected void onCancelled() {
                                // Cancellation also ends the loading state, so the footer does not
                                // stay in progress.
                                listViewLoadable.onLoadMoreComplete();
                            }
                        };
                        // Load-more tasks are not kept in a field, so neither onDestroy nor
                        // runUpdateTask cancels them.
                        task.execute();
                    } else {
                        listViewLoadable.onLoadMoreComplete();
                    }

                }
            });
        }
        // An empty adapter is taken as a first display: the indicator is shown and a refresh
        // starts.
        if (_adapter != null) {
            setListAdapter(_adapter);
            // カーソルがなければ、リストビューが初回表示時である可能性あり
            if (_adapter.getCount() == 0) {
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            }
        }

        // Registers this fragment as the child fragment; onResume repeats this on every return to
        // the screen.
        InfoContentFragment.this.setChildFragment(InfoContentFragment.this);
    }

    /**
     * Cancels and drops any earlier refresh before starting a new one, so only one UpdateTask is
     * tracked. A cancelled task skips any update step it has not yet reached, and its
     * onPostExecute does not run.
     */
    private void runUpdateTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();
        mUpdateTask.execute();
    }

    /* (非 Javadoc)
     * @see com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    	// Subtracts the category header when present, then one more leading row. With a header,
    	// position 2 reads adapter item 0. The load-more footer row comes after the adapter items.
    	int pos = position - (_category != null ? 1 : 0) - 1;
        // A tap on the load-more footer, or on any row past the last adapter item, is ignored.
        if (pos >= _adapter.getCount()) {
            return;
        }
        // The adapter returns its cursor already moved to row pos.
        Cursor cursor = (Cursor) _adapter.getItem(pos);

        // Subclasses can take over the click; the default handling below runs only when
        // onRssItemClicked returns false.
        if (onRssItemClicked(l, v, cursor)) {
            // 処理完了(特殊な処理を行っている)
            return;
        }

        Bundle arguments = getArguments();

        // Same item-configuration lookup as in onCreate, except that a missing nested bundle falls
        // back to the arguments here.
        String targetItemTag = arguments.getString("_target_item");
        Bundle itemConfig = null;
        if (targetItemTag != null) {
            itemConfig = arguments.getBundle(targetItemTag);
        }
        if (itemConfig == null) {
            itemConfig = arguments;
        }

        // "rss_item_view" selects the action and defaults to "link". Any other value, or "link" or
        // "description" with an empty field, leaves the click without effect.
        String rssItemView = null;
        if (itemConfig.getString("rss_item_view") == null) {
            // デフォルト値設定
            rssItemView = "link";
        } else {
            rssItemView = itemConfig.getString("rss_item_view");
        }

        long rssItemId = cursor.getLong(cursor.getColumnIndex(Field._id.name()));
        String title = cursor.getString(cursor.getColumnIndex(Field.title.name()));
        // Both texts come from the row's views, so they carry what the adapter displayed rather
        // than raw cursor values.
        String title_override = ((TextView) v.findViewById(R.id.rss_title)).getText().toString();
        String custom_label = ((TextView)v.findViewById(R.id.custom_list_label)).getText().toString();
        String link = cursor.getString(cursor.getColumnIndex(Field.link.name()));
        String description = cursor.getString(cursor.getColumnIndex(Field.description.name()));
        byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(Field.thumbnail.name()));
        long pubDate = cursor.getLong(cursor.getColumnIndex(Field.pubDate.name()));

        // リンク表示
        if (rssItemView.equals("link") && link != null && link.length() > 0) {
            // Opens the link with the activity's current title text and records a page view for
            // the link.
            Util.handleUrlOpen(getActivity(), link, ((BaseActivity) getActivity()).getTitleText());
            Tracker.getSession().trackPageView(link, "RSS_Android");

            // 詳細表示、データが適切に取得できた場合のみ画面遷移を行う
        } else if (rssItemView.equals("description")
                && description != null && description.length() > 0) {

            // This fragment's own arguments bundle is written to and passed on, so the next screen
            // also receives every key it already holds.
            arguments.putString("_url", link);
            arguments.putString("_title", title);
            arguments.putString("_title_override", title_override);
            arguments.putString("_custom_label", custom_label);
            arguments.putString("_description", description);
            arguments.putLong("_pubDate", pubDate);

            // フラグメントを新規作成します。
            InfoDetailFragment fragment = new InfoDetailFragment();

            // フラグメントに引数を設定します。
            fragment.setArguments(arguments);

            // メインフラグメントを置き換えます。
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);

        } else if (rssItemView.equals("youtube")) {
        	// Category names are appended with no separator, so categories "Live" and "News"
        	// become "LiveNews".
        	StringBuffer categories = new StringBuffer("");
        	
        	// RSSのカテゴリを取り出し
        	String dataSourceKey = itemConfig.getString("data_source");
            // The category lookup uses the data source of this list.
            DataSourceInfo dataSourceInfo = DataSourceManager.getInstance(getActivity())
                    .getDataSourceInfo(dataSourceKey);
            if (dataSourceInfo instanceof RssDataSourceInfo) {
                // Queries the feed data for this source's feed URLs for the categories linked to
                // the tapped item's _id.
                RssData rssData = RssData.getInstance(getActivity(),
                		((RssDataSourceInfo) dataSourceInfo).getFeedUrls());
                Cursor categoryCursor = rssData.selectCategoryForItem(rssItemId);
                try {
	    	        // moveToFirst returns false on an empty cursor, so the loop is skipped;
	    	        // otherwise every row is visited by index.
	    	        if (categoryCursor.moveToFirst()) {
	    	            for(int i = 0; i < categoryCursor.getCount(); i++) {
	    	                categoryCursor.moveToPosition(i);
	    	                String category = categoryCursor.getString(categoryCursor.getColumnIndex(CategoryField.name.name()));
	    	                categories.append(category);
	    	            }
	    	        }
                } finally {
                    // Closed in finally so the cursor is released even when reading a column
                    // throws.
                    categoryCursor.close();
                }
            }
            
        	// The video screen opens even when no category was found; "_category" is then an empty
        	// string.
        	YoutubeDetailLinkFragment fragment = new YoutubeDetailLinkFragment();

            arguments.putString("_url", link);
            arguments.putString("_title", title);
            // The thumbnail is optional. Without it the key is removed.
            if (thumbnail != null) {
                arguments.putByteArray("_thumbnail", thumbnail);
            } else {
                arguments.remove("_thumbnail");
            }
            arguments.putString("_description", description);
            arguments.putLong("_pubDate", pubDate);
            arguments.putString("_category", categories.toString());

            // フラグメントに引数を設定します。
            fragment.setArguments(arguments);

            // メインフラグメントを置き換えます。
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
        }
    }

    /**
     * リストアイテムがクリックされたとき。 特殊処理が必要な場合のみ、このハンドラを実装して処理を上書きすること
     *
     * @param l
     * @param v
     * @param cursor
     *            position行目のCursor
     * @return 特殊処理を行う場合はtrue
     */
    protected boolean onRssItemClicked(AdapterView<?> l, View v, Cursor cursor) {
        // The default does no special handling, so the built-in click actions always run.
        return false;
    }

    /**
     * 同じコンテンツをフラグメント外へpopしようとすると時、同じアクションできるのでtrue
     */
    @Override
    public boolean isFireActionOnSameAction() {
        return true;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Registration is repeated here because onActivityCreated runs only when the view is
    	// created, not on every resume.
    	InfoContentFragment.this.setChildFragment(InfoContentFragment.this);
    }

    @Override
    public void swipeLeftOverride() {
        // 何もしない
    }

    @Override
    public void swipeRightOverride() {
        BaseActivity activity = (BaseActivity)getActivity();
        // The activity pops back to the previous screen.
        activity.performSwipeRightPopBack();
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
            // Cancellation is checked before each step, so a task cancelled by runUpdateTask or
            // onDestroy returns null without clearing images or updating.
            UpdateResult result = null;
            if (this.isCancelled()) {
                return result;
            }
            if (_dataSource instanceof RssDataSourceInfo) {
                // For RSS sources, clearAllImage is called on the feed's data before the update
                // runs.
                RssData.getInstance(getActivity(),((RssDataSourceInfo) _dataSource).getFeedUrls()).clearAllImage();
            }
            if (this.isCancelled()) {
                return result;
            }
            // データ更新
            result = DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
            return result;
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(UpdateResult result) {
            // Returns early when the task was cancelled or the fragment is detached, leaving the
            // list view untouched.
            if (this.isCancelled() || isDetached()) {
                return;
            }
            // The adapter re-queries its rows with the limit it last used, so only mHasNext is
            // set back.
            mHasNext = true;
            // Ends the pull-to-refresh indicator that was shown when the refresh started.
            getPullToRefreshListView().onRefreshComplete();
        }
    }
}
