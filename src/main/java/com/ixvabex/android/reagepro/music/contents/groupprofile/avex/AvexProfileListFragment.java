/*
 * Shows a paged, pull-to-refresh list of group profile items read from a cached feed, with an
 * optional header whose web view renders one group's description as HTML and can expand or
 * collapse. onCreate reads the data source and group code from the arguments. onActivityCreated
 * fills the list from the cache and, for the top-level list, starts UpdateTask, which downloads
 * the feed, rebuilds the cache and then shows the list again. Reaching the end of the list
 * triggers loadMore, which re-reads a larger slice of the cache and stops paging once the slice no
 * longer grows. A non-null group code marks a nested list, and tapping an item opens either
 * another list or a detail fragment. The web view is first placed in the activity's content frame
 * and is moved into the header frame by modifyWebView once a page finishes loading.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.AvexGroupProfileDataSourceInfo;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData.AvexGroupProfileItem;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

@SuppressLint("NewApi")
public class AvexProfileListFragment extends CustomizablePullToRefreshListFragment implements
        CustomozablePullToRefreshTopSwipeCancelable {

    /**
     * Argument keys for a nested list's group code and display name. onCreate reads them and
     * removes them from the bundle, and onListItemClick writes them back into that same bundle for
     * the next fragment.
     */
    public static final String ARG_KEY_GROUP_CODE = "_group_code";
    public static final String ARG_KEY_GROUP_NAME = "_group_name";

    /**
     * Page size. The first showList asks for LIMIT items, and each loadMore asks for (mPage + 1) *
     * LIMIT, so the second request is for 40 items and the third for 60.
     */
    static final protected int LIMIT = 20;

    /**
     * Set in onAttach only when the context is an Activity. Every data, configuration and resource
     * lookup here uses it as its context.
     */
    private Activity mActivity = null;
    private AvexGroupProfileDataSourceInfo mDataSource;
    /**
     * The group whose description the header shows. showList takes it from the first item when the
     * header is in use, and UpdateTask sets it to the single group of a one-group feed.
     */
    private AvexGroupProfileData.AvexGroupProfileItem mGroupDetails;
    private AvexGroupProfileAdapter mAdapter = null;
    private int mTextColor, mBgColor;
    private CheckedTextView mCheckedTextView;
    private WebView mWebView;
    private FrameLayout mFrameLayout = null;
    /**
     * Pixel height the header frame animates to: the web view's content height times its scale,
     * measured in modifyWebView.
     */
    private int mWebViewHeight;
    private UpdateTask mUpdateTask;
    private String mCurrentGroupCode = null;
    private String mCurrentGroupName = null;
    private CustomListStyle[] mCustomLists;
    /**
     * Paging state. mHasNext turns false once a load-more returns no new rows, mPage counts the
     * pages loaded, and mCurrentCount holds the size of the last result shown. UpdateTask resets
     * all three after a refresh.
     */
    private boolean mHasNext = true;
    private int mPage = 1;
    private int mCurrentCount = LIMIT;

    /**
     * Pending load-more task, cancelled in onDestroyView.
     */
    private AsyncTask<Void, Void, List<AvexGroupProfileItem>> loadMoreAsync;


    private View mViewHeader = null;
    private CustomizablePullToRefreshListView mListView = null;

    /**
     * True once UpdateTask has added the header to a top-level list. It shifts the click position
     * offset, and it makes showList take the first item as the group.
     */
    private boolean mIsHeaderAdded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        String dataSourceId = arg.getString("data_source");
        mCurrentGroupCode = arg.getString(AvexProfileListFragment.ARG_KEY_GROUP_CODE);
        mCurrentGroupName = arg.getString(AvexProfileListFragment.ARG_KEY_GROUP_NAME);
        // The same bundle object is later handed to child fragments, so removing the keys here
        // means a detail fragment opened from this level gets no group code or name.
        arg.remove(AvexProfileListFragment.ARG_KEY_GROUP_CODE);
        arg.remove(AvexProfileListFragment.ARG_KEY_GROUP_NAME);

        // mDataSource stays null when there is no data_source argument. The cast expects the
        // registered info for that id to be a group profile source.
        if (dataSourceId != null)
            mDataSource =
                    (AvexGroupProfileDataSourceInfo) DataSourceManager.getInstance(mActivity).getDataSourceInfo(
                            dataSourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A newly inflated list starts without the header, so the flag is reset to match it.
        mIsHeaderAdded = false;
        View view = inflater.inflate(R.layout.pull_load_more_list_fragment, container, false);


        mListView = (CustomizablePullToRefreshListView) view.findViewById(R.id.pull_listview);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a swipe is in progress, so a swipe that ends over a row
                // does not also open that row.
                if (BaseActivity.isSwipeInProgress() == false) {
                    onListItemClick(((CustomizablePullToRefreshListView)mListView).getRefreshableView(), view, position, id);
                }
            }
        });
        mListView.setOnTouchListener(mListView.getSwipeTouchListener((BaseActivity) mActivity, getArguments().getString("__action_name")));

        mViewHeader = inflater.inflate(R.layout.contents_profile_group_header, null, false);
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(mActivity);
        Bundle arg = getArguments();
        mCheckedTextView = (CheckedTextView) mViewHeader.findViewById(R.id.group_text);
        mCheckedTextView.setText(mCurrentGroupName);
        // The text_color argument is only the fallback passed for the configured subtitle color
        // that is applied below.
        int textColor =
                configurationManager.getColor(arg, "text_color",
                        Color.BLACK);
        mCheckedTextView.setTextColor(configurationManager.getColor("default_contents_subtitle_text_color", textColor));
        mCheckedTextView.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", Color.WHITE));

        // Checked means the description is expanded. onPageFinished unchecks it and collapses the
        // frame for nested lists and for groups without content.
        mCheckedTextView.setChecked(true);
        mViewHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseActivity.isSwipeInProgress() == false) {
                    if (mGroupDetails.hasContent() && mGroupDetails.hasContent()) {

                        // bEnable is the new state. Collapsing first runs initWebView, which moves
                        // the web view out to the activity's frame. animateGroupDescription then
                        // calls modifyWebView, which moves it back into the header with a divider
                        // and measures it again before the frame shrinks.
                        boolean bEnable = !mCheckedTextView.isChecked();

                        if (!bEnable) {
                            initWebView();
                        }

                        mCheckedTextView.setChecked(bEnable);
                        animateGroupDescription(bEnable);
                    }
                }
            }
        });

        // A nested list shows the header from the start. A top-level list gets the header only
        // from UpdateTask, and only when the feed has exactly one group.
        if (isSecondList()) {
            mListView.getRefreshableView().addHeaderView(mViewHeader, null, true);
        }

        mFrameLayout = (FrameLayout) mViewHeader.findViewById(R.id.frame_layout);
        mFrameLayout.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", Color.WHITE));

        // Placed after the header is inflated, because initWebView does nothing while mViewHeader
        // is null.
        initWebView();

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(mActivity);
        Bundle arg = getArguments();

        mTextColor =
                configurationManager.getColor("default_contents_sub_text_color",
                        Color.BLACK);
        mBgColor =
                configurationManager.getColor(
                        "default_contents_text_background_color", Color.WHITE);
        // The parsed custom list styles are passed to the adapter when it is created in showList.
        mCustomLists = ConfigurationManager.parseCustomLists(mActivity, arg);

        PullToRefreshListView listView = getPullToRefreshListView();
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(
                getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

        // A pull-down always goes through runUpdateTask, which cancels any refresh still pending
        // before it starts a new one.
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
            }
        });

        final CustomizableLoadMorePullToRefreshListView listViewLoadable =
                (CustomizableLoadMorePullToRefreshListView) listView;

        // At the end of the list a load starts only while mHasNext holds. Otherwise the footer is
        // completed at once, so it does not keep spinning.
        listViewLoadable.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (mHasNext)
                    loadMore();
                else
                    listViewLoadable.onLoadMoreComplete();
            }
        });


        // The list is first filled from whatever the cache already holds. An empty result shows
        // the refresh indicator, and a top-level list always starts UpdateTask as well.
        showList();
        if (!isSecondList() || mAdapter.getCount() == 0) {
            if (mAdapter.getCount() == 0)
                getPullToRefreshListView().setRefreshing();

            if (!isSecondList())
                runUpdateTask();
        }

        if (isSecondList()) {
            // Nested lists register themselves with setChildFragment here and again in onResume.
            setChildFragment(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSecondList()) {
            setChildFragment(this);
        }
    }
    @Override
    public void onDestroyView() {
        if (loadMoreAsync != null) {
            // cancel(false) does not interrupt a read that is already running. AsyncTask then
            // calls onCancelled instead of onPostExecute, so the result never reaches the list.
            loadMoreAsync.cancel(false);
            loadMoreAsync = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The refresh task is cancelled only here, not in onDestroyView. A refresh that finishes
        // after the view is rebuilt works on the views the fragment holds at that time.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    /**
     * A left swipe has no effect on this screen.
     */
    @Override
    public void swipeLeftOverride() {

    }

    @Override
    public void swipeRightOverride() {
        ((BaseActivity) mActivity).performSwipeRightPopBack();
    }

    /**
     * Returning the load-more subclass is what makes the casts to
     * CustomizableLoadMorePullToRefreshListView in onActivityCreated and loadMore hold.
     */
    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        return new CustomizableLoadMorePullToRefreshListView(context);
    }

    /**
     * Takes the header's web view out of its parent, adds it at index 0 of the activity's root
     * content frame (behind the other children), and configures it. Every link is passed to
     * Util.handleUrlOpen and tracked, and because shouldOverrideUrlLoading returns true the web
     * view itself never navigates away.
     */
    private void initWebView() {
        if(mViewHeader != null) {
            mWebView = (WebView) mViewHeader.findViewById(R.id.webview);
            FrameLayout fl = (FrameLayout) mWebView.getParent();
            fl.removeView(mWebView);

            fl = (FrameLayout) mActivity.findViewById(android.R.id.content);
            fl.addView(mWebView, 0);

            // A colour value of 0 is fully transparent, so the header frame's configured
            // background shows through.
            mWebView.setBackgroundColor(0);

            // Only on API levels 14 and 15, the web view is drawn in a software layer.
            if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            }

            // Together these let the page use its own viewport width and be zoomed out to fit the
            // view's width.
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Util.handleUrlOpen(mActivity, url, ((BaseActivity) mActivity).getTitleText());
                    Tracker.getSession().trackPageView(url, "webview");
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // After each load, modifyWebView moves the view into the header and measures
                    // its height. A nested list, or a group without content, then starts collapsed
                    // at zero height.
                    mFrameLayout.requestLayout();

                    modifyWebView();

                    if (isSecondList() || !mGroupDetails.hasContent()) {
                        mFrameLayout.getLayoutParams().height = 0;
                        mCheckedTextView.setChecked(false);
                    }
                }
            });
        }
    }

    /**
     * On its first call, moves the web view into the header frame and adds a one-pixel divider at
     * the top, inset by the content margins. Later calls only make the view visible and measure it
     * again. For example, a content height of 300 at scale 2.0 gives mWebViewHeight 600.
     */
    private void modifyWebView() {
        if (mWebView.getParent() != mFrameLayout) {
            FrameLayout parent = (FrameLayout) mWebView.getParent();
            parent.removeView(mWebView);

            mFrameLayout.addView(mWebView);

            View divider = new View(mActivity);
            divider.setBackgroundColor(ConfigurationManager.getInstance(mActivity).getColor("default_contents_base_background_color", Color.WHITE));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The margins are read only while the fragment is added, because getResources throws
            // when the fragment is not attached.
            if (isAdded()) {
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.content_fragment_left);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.content_fragment_right);
            }

            divider.setLayoutParams(params);

            mFrameLayout.addView(divider);
        }

        mWebView.setVisibility(View.VISIBLE);
        mWebViewHeight = (int)(mWebView.getContentHeight() * mWebView.getScale());
    }

    /**
     * Opening grows the frame from 0 to mWebViewHeight, and closing shrinks it back to 0, over the
     * platform's medium animation time. With a height of 600 and an interpolated time of 0.25, the
     * frame is 150 pixels while opening and 450 while closing.
     */
    protected void animateGroupDescription(final boolean toOpen) {

        modifyWebView();

        if (toOpen) {
            Animation a = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    mFrameLayout.getLayoutParams().height =
                            (int) (mWebViewHeight * interpolatedTime);
                    mFrameLayout.requestLayout();
                }
            };
            a.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            mFrameLayout.startAnimation(a);
        } else {
            Animation a = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    mFrameLayout.getLayoutParams().height =
                            (int) (mWebViewHeight - (mWebViewHeight * interpolatedTime));
                    mFrameLayout.requestLayout();
                }
            };
            a.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            mFrameLayout.startAnimation(a);
        }
    }

    /**
     * Re-reads the cache from offset 0 for one page more than has been shown, and replaces the
     * adapter contents with the whole result. After the first page, mCurrentCount is 20 and 40
     * items are requested. A result of 35 sets mCurrentCount to 35 and mPage to 2. A later result
     * of 35 again is not larger, so paging stops and the list is left unchanged.
     */
    private void loadMore() {

        loadMoreAsync = new AsyncTask<Void, Void, List<AvexGroupProfileItem>>() {
            @Override
            protected List<AvexGroupProfileItem> doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                AvexGroupProfileData agpData = AvexGroupProfileData.getInstance(mActivity,
                        mDataSource.getFeedUrl());

                List<AvexGroupProfileItem> lst = agpData.getItemList(mCurrentGroupCode, (mPage + 1) * LIMIT, 0);
                return lst;
            }

            @Override
            protected void onPostExecute(List<AvexGroupProfileItem> result) {
                // A null result means the task was cancelled before the read.
                if (isCancelled() || result == null) {
                    return;
                }

                int count = result.size();
                if (count <= mCurrentCount) {
                    mHasNext = false;
                } else {
                    mCurrentCount = count;
                    mPage++;
                }

                // Only a result that grew is shown. The footer is completed either way.
                if (mHasNext) {
                    showList(result);
                }
                ((CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView()).onLoadMoreComplete();

            }

        };

        loadMoreAsync.execute();
    }


    /**
     * Only one refresh runs at a time. Cancelling the earlier task keeps its stale result from
     * resetting the list after the newer one does.
     */
    private void runUpdateTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }

        mUpdateTask = new UpdateTask(this, mDataSource);
        mUpdateTask.execute((Void) null);
    }

    /**
     * Shows the first LIMIT items from offset 0 of the cached data for the current group code,
     * which is null in a top-level list.
     */
    private void showList() {
        AvexGroupProfileData agpData = AvexGroupProfileData.getInstance(mActivity, mDataSource.getFeedUrl());

        showList(agpData.getItemList(mCurrentGroupCode, LIMIT, 0));
    }

    /**
     * Hides the web view until a page finishes loading. When the header is in use, the first item
     * is taken out of the passed list, so that list must hold at least one item. That item becomes
     * the header group, and its description is rendered. The adapter is created once and
     * afterwards only gets new items.
     */
    private void showList(List<AvexGroupProfileItem> items) {

        mWebView.setVisibility(View.GONE);

        if (isSecondList() || mIsHeaderAdded) {
            mGroupDetails = items.remove(0);
            reload();
        }

        if (mAdapter != null) {
            mAdapter.setItems(items);
        } else if (mAdapter == null) {
            mAdapter = new AvexGroupProfileAdapter(mActivity, items, mTextColor, mBgColor, mCustomLists);
            setListAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (BaseActivity.isSwipeInProgress())
            return;

        // Two rows always sit above the adapter items, or three once the group header is in the
        // list, so this offset maps a list position back to an adapter index. With the header,
        // position 3 becomes item 1. The load-more footer row comes after the items.
        int index = position - ((isSecondList() || mIsHeaderAdded)?2:1);
        if (index >= mAdapter.getCount()) {
            return;
        }
        AvexGroupProfileItem item = (AvexGroupProfileItem) mAdapter.getItem(index);

        // The name passed on is the text displayed in the tapped row.
        String name = ((TextView) v.findViewById(R.id.text)).getText().toString();

        AvexGroupProfileData agpData = AvexGroupProfileData.getInstance(mActivity,
                mDataSource.getFeedUrl());

        // A group opens another list when it has items of its own or has no content. In a nested
        // list, a group with content opens its detail instead. Items that are not groups always
        // open the detail.
        if (item.isGroup() && (agpData.getGroupItemCount(item.getCode()) != 0 || !item.hasContent())
                && (!isSecondList() || !item.hasContent())) {
            AvexProfileListFragment f = new AvexProfileListFragment();
            // The next fragment receives this fragment's own argument bundle, with the group code
            // and name overwritten.
            Bundle arg = getArguments();
            arg.putString(AvexProfileListFragment.ARG_KEY_GROUP_CODE, item.getCode());
            arg.putString(AvexProfileListFragment.ARG_KEY_GROUP_NAME, name);
            f.setArguments(arg);

            ((BaseActivity) mActivity).setContent(f, 3);
        } else {
            AvexGroupProfileDetailFragment f = new AvexGroupProfileDetailFragment();
            Bundle arg = getArguments();
            arg.putString("_name", name);
            arg.putString("_content", item.getContent());
            f.setArguments(arg);
            ((BaseActivity) mActivity).setContent(f, 3);
        }
    }

    /**
     * A group code is present only in lists opened from another list.
     */
    private boolean isSecondList() {
        return mCurrentGroupCode != null;
    }

    @Override public boolean isFireActionOnSameAction() {
        return mCurrentGroupCode != null;
    }

    /**
     * Wraps the group's content in an article element, fills the HTML template with it in the
     * configured subtitle color, and loads the result with about:blank as the base URL. When the
     * group has no content, the header loses its indicator drawable and its click handling: the
     * whole header in a top-level list, or only the text view in a nested one.
     */
    private void reload() {
        int baseColor = ConfigurationManager.getInstance(mActivity).getColor("default_contents_subtitle_text_color", Color.WHITE);

        StringBuffer description = new StringBuffer();
        description.append(String.format("<article>%s</article>", mGroupDetails.getContent()));

        String html = createHtmlSource(description.toString(), baseColor);

        mWebView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);

        if (!mGroupDetails.hasContent()) {
            mCheckedTextView.setCompoundDrawables(null, null, null, null);
            mWebView.setVisibility(View.GONE);

            if (!isSecondList()) {
                mViewHeader.setOnClickListener(null);
                mViewHeader.setClickable(false);
            } else {
                mCheckedTextView.setOnClickListener(null);
                mCheckedTextView.setClickable(false);
            }
        }
    }

    /**
     * Alpha is dropped from the colour: 0xFF336699 becomes "#336699". String.replace changes every
     * occurrence. Because the description is inserted first, any ${color} text inside the content
     * is replaced too.
     */
    private String createHtmlSource(String content, int mBaseColor) {
        String template = getHtmlTemplate();
        String colorStr = String.format("#%02X%02X%02X",
                Color.red(mBaseColor), Color.green(mBaseColor), Color.blue(mBaseColor));
        return template.replace("${description}", content).replace("${color}", colorStr);
    }

    /**
     * Reads the raw template, looked up by name, as UTF-8 line by line, ending each line with a
     * newline. A read error is logged and yields an empty string, which leaves the web view
     * without a description.
     */
    private String getHtmlTemplate() {
        InputStream in = null;
        try {
            int resId = getResources().getIdentifier("web_view_profile_list_template", "raw",mActivity.getPackageName());
            in = getResources().openRawResource(resId);

            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String s;

            while ((s = r.readLine()) != null) {
                sb.append(s);
                sb.append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e("AvexGroupProfileDetailFragment", "error while reading html template.", e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
            }
        }
        return "";
    }

    /**
     * Downloads the feed and rebuilds the shared cache in the background. Back on the main thread,
     * it ends the pull indicator, sets up the header when the feed has a single group, and redraws
     * the list from the rebuilt cache.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private AvexProfileListFragment mFragment;
        private AvexGroupProfileDataSourceInfo mDataSource;

        UpdateTask(AvexProfileListFragment f, AvexGroupProfileDataSourceInfo mDataSource) {
            mFragment = f;
            this.mDataSource = mDataSource;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(isCancelled()) {
                return false;
            }
            if (mFragment == null || mDataSource == null) {
                return false;
            }

            // Returns false when cancelled or when the fragment or data source is missing.
            // Otherwise it returns the result of rebuilding the cache.
            return AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).downloadXmlAndRebuildCache();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The refresh indicator is closed unless the task was cancelled or the fragment is
            // detached.
            if (!isCancelled() && !mFragment.isDetached()) {
                mFragment.getPullToRefreshListView().onRefreshComplete();
            }

            // When the download fails, the list keeps its old rows and paging state.
            if (result) {

                int groupCount = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getGroupCount();
                int itemCount = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getItemCount();

                // A feed with exactly one group and more than one item shows that group as a fixed
                // header above the list. mIsHeaderAdded ensures the header is added to the list
                // view only once, while the header is made unclickable on every successful
                // refresh.
                if(groupCount == 1 && itemCount>1) {
                    List<AvexGroupProfileItem> groups = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getGroupList();
                    if(!mFragment.mIsHeaderAdded) {
                        CheckedTextView group = (CheckedTextView) mFragment.mViewHeader.findViewById(R.id.group_text);
                        group.setText(groups.get(0).getName());

                        mFragment.mGroupDetails = groups.get(0);
                        ((ListView) mFragment.mListView.getRefreshableView()).addHeaderView(mFragment.mViewHeader, null, true);
                        mFragment.mIsHeaderAdded = true;


                        // Removing the compound drawables hides the expand indicator, since this
                        // header cannot be toggled.
                        mFragment.mCheckedTextView.setCompoundDrawables(null, null, null, null);
                    }
                    mFragment.mViewHeader.setOnClickListener(null);
                    mFragment.mViewHeader.setClickable(false);

                }

                // showList shows the first page again, so paging starts over.
                mFragment.mHasNext = true;
                mFragment.mPage = 1;
                mFragment.mCurrentCount = LIMIT;
                mFragment.showList();
            }
        }
    }
}
