/*
 * Shows a pull-to-refresh list of links built from the fragment's argument Bundle, where each link
 * is a nested Bundle stored under the key JSONConverter.parseArrayKey("items", index).
 * onCreateView inflates the list and wires row clicks and the swipe touch listener;
 * onActivityCreated reads colors and custom list styles, installs the refresh listener and fills
 * the list from the arguments. A pull refresh downloads the configuration in the background when
 * the network is connected, re-parses this fragment's action argument and passes the result to
 * showLinkList, which rebuilds the adapter's contents. When the fragment was opened from the menu
 * and holds exactly one link, onResume opens that link's URL at once and records a page view.
 */
package com.ixvabex.android.reagepro.music.contents.link;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class LinkFragment extends CustomizablePullToRefreshListFragment {

    /**
     * Text and background colors are read once in onActivityCreated and handed to the adapter when
     * it is first created, so later changes here don't reach an existing adapter.
     */
    private int mTextColor;
    private int mBgColor;
    private ConfigurationManager.CustomListStyle[] mCustomLists;

    /**
     * Created lazily by the first showLinkList call and reused by every refresh.
     */
    private LinkItemAdapter mAdapter = null;

    /**
     * Set from the arguments in onCreateView and cleared in onResume after the single-link
     * auto-open, so that open happens once.
     */
    private boolean isFromMenu = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.pull_list_fragment, container, false);
        Bundle args = getArguments();
        // Bundle.getBoolean yields false when the key is missing; removing the key right after
        // reading means a view recreated from the same arguments reads false and doesn't auto-open
        // the link again.
        isFromMenu = args.getBoolean("from_menu");
        args.remove("from_menu");

        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) view
                .findViewById(R.id.pull_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Clicks are dropped while BaseActivity reports a swipe in progress, so a swipe
                // gesture doesn't also open a link.
                if (! BaseActivity.isSwipeInProgress()) {
                    onListItemClick((ListView)listView.getRefreshableView(), view, position, arg3);
                }
            }

        });
        listView.setOnTouchListener(
                listView.getSwipeTouchListener((BaseActivity)getActivity(),
                        getArguments().getString("__action_name")));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());

        final Bundle arguments = getArguments();

        mTextColor = configManager.getColor("default_contents_sub_text_color", Color.BLACK);
        mBgColor = configManager.getColor("default_contents_text_background_color", Color.WHITE);

        mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);

        final PullToRefreshListView listView = getPullToRefreshListView();
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(
            getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // The activity is captured on the UI thread before the background work starts,
                // because getActivity may return null by the time doInBackground runs.
                final BaseActivity activity = (BaseActivity) getActivity();
                new AsyncTask<Void, Void, Bundle>() {

                    @Override
                    protected Bundle doInBackground(Void... params) {
                        // Without a connection the original arguments are returned, so
                        // onPostExecute redraws the existing items instead of clearing the list.
                        if (Util.isNetworkConnected(activity)) {
                            String config = ConfigurationManager.getInstance(activity).
                                    downloadConfiguration();
                            return ActionManager.getInstance(activity).parseActionArg(activity, config,
                                    LinkFragment.this);
                        }
                        return arguments;
                    }

                    @Override
                    protected void onPostExecute(Bundle parsedArg) {
                        // The pull indicator is stopped first so it ends even when the fragment
                        // has been detached; showLinkList needs an activity, hence the null check
                        // after it.
                        listView.onRefreshComplete();
                        if (getActivity() == null) {
                            return;
                        }
                        showLinkList(parsedArg);
                    }

                }.execute((Void) null);
            }

        });

        // The initial fill uses the arguments as given, without any network access.
        showLinkList(arguments);
    }

    private void showLinkList(Bundle arguments) {
        if (mAdapter == null) {
            mAdapter = new LinkItemAdapter((BaseActivity) getActivity(),
                R.layout.contents_generic_icon_label_group_info_item,
                mTextColor, mBgColor, mCustomLists);
            setListAdapter(mAdapter);
        }

        // The adapter is emptied before re-adding so a refresh replaces the rows instead of
        // appending duplicates.
        mAdapter.clearAllLinks();

        // Items are read from the Bundle that ActionManager returns for this fragment and the
        // given arguments, not from the arguments directly.
        Bundle args = ActionManager.getInstance(getActivity()).getCachedArgument(this, arguments);
        // Walks indexes 0, 1, 2 and stops at the first missing key; e.g. items at 0 and 1 give two
        // links and stop at 2, and a gap ends the list early.
        for (int index = 0;; index++) {
            String key = JSONConverter.parseArrayKey("items", index);
            Bundle item = args.getBundle(key);
            if (item == null) {
                break;
            }

            mAdapter.addLink(item);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URL comes from the adapter's first entry, which onActivityCreated has already filled
        // because it runs before onResume.
        if (isOneLink() && isFromMenu) {
            // Cleared before opening so returning to this fragment later doesn't open the link
            // again.
            isFromMenu = false;

            List<LinkItemAdapter.LinkInfo> linkInfo = mAdapter.getLinkInfo();
            Util.handleUrlOpen(getActivity(), linkInfo.get(0).url,
                    ((BaseActivity)getActivity()).getTitleText());
            Tracker.getSession().trackPageView(linkInfo.get(0).url, "Link_Android");
        }
    }

    /*
     * リンク要素(items)が1つだけかチェック
     */
    private boolean isOneLink() {
        // Returns at the first missing index: true only when that index is 1, i.e. exactly one
        // item. No items stop at index 0 and two items stop at 2, both returning false.
        Bundle args = getArguments();
        for (int index = 0;; index++) {
            String key = JSONConverter.parseArrayKey("items", index);
            Bundle item = args.getBundle(key);
            if (item == null) {
                if (index == 1) {
                    return true;
                }

                return false;
            }
        }
    }

}
