/*
 * List fragment built on a CustomizablePullToRefreshListView, which subclasses can replace by
 * overriding the factory method. Item clicks reach onListItemClick only when no swipe is in
 * progress, and a swipe touch listener is added when the host is a BaseActivity. The last created
 * list view is also kept in a static field. onDestroyView clears it only if it still belongs to
 * this instance. The adapter can be set before or after the view exists.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class CustomizablePullToRefreshListFragment extends CustomizableFragment {
    /**
     * Assigned in onActivityCreated, so it is null before then.
     */
    private CustomizablePullToRefreshListView mListView;

    /**
     * Static, so it holds the list view of the most recently created instance, shared by all
     * instances, until that view is destroyed.
     */
    private static CustomizablePullToRefreshListView mListViewListner;

    private ListAdapter mListAdapter;
    private Fragment mChildFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TODO: リソースからinflate使用に
        CustomizablePullToRefreshListView listView = onCreateCustomizablePullToRefreshListView(inflater.getContext());
        // The same id is used by onActivityCreated to find the view again.
        listView.setId(getListViewId());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // スワイプ中でなければクリックを処理する
                if (!BaseActivity.isSwipeInProgress()) {
                    // The refreshable view is the inner ListView passed to subclasses.
                    onListItemClick((ListView) mListView.getRefreshableView(), view, position, id);
                }
            }
        });
        // enable swipe gesture on PullToRefreshListView
        // タッチリスナーを設定する必要がある
        // Requires the fragment to have arguments. A modal host (SearchActivity) has no actions to
        // swipe to, so only a BaseActivity gets the swipe listener.
        final String actionName = getArguments().getString("__action_name");
        if (getActivity() instanceof BaseActivity) {
            listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity) getActivity(), actionName));
        }

        //プルダウンリストのインスタンスを保持
        mListViewListner = listView;

        // Registers the list for cleanup in CustomizableFragment.onDestroy.
        setRootView(listView);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (CustomizablePullToRefreshListView)getView().findViewById(getListViewId());
        // Configures the list from the fragment arguments.
        mListView.setConfiguration(getArguments());

        // Attaches an adapter that was set before the view existed.
        if (mListAdapter != null) {
            mListView.setAdapter(mListAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the static field only if it still holds this instance's view, so a newer
        // instance's view is not dropped.
        if (mListViewListner == mListView) {
            mListViewListner = null;
        }
        super.onDestroyView();
    }

    public void setListAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle clicks.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Returns null until onActivityCreated has run.
     */
    public final PullToRefreshListView getPullToRefreshListView() {
        return mListView;
    }

    /**
     * オーバーライドしてPullToRefreshを置き換える
     * @param context
     * @return
     */
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        return new CustomizablePullToRefreshListView(context);
    }

    private int getListViewId() {
        return R.id.pull_listview;
    }

    /**
     * 子フラグメントを設定
     * @param childFragment
     */
    public void setChildFragment(Fragment childFragment) {
        // mListView must already exist; calling this before onActivityCreated throws
        // NullPointerException.
        mChildFragment = childFragment;
        //プルダウンリストの可否判断ようフラグを渡す
        mListView.setCancellableFragment(mChildFragment);
    }

}
